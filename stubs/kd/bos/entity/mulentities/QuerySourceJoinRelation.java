// Stand-in for the Cosmic platform's QuerySourceJoinRelation: a join of a query entity, from an entity, with its conditions.
package kd.bos.entity.mulentities;

import java.util.List;

public class QuerySourceJoinRelation {

    private final String entityNumber;

    private final List<QSConditionRow> condition;

    public QuerySourceJoinRelation(String entityNumber, List<QSConditionRow> condition) {
        this.entityNumber = entityNumber;
        this.condition = condition;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<QSConditionRow> getCondition() {
        return condition;
    }
}
