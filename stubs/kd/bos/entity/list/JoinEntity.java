// Stand-in for the Cosmic platform's JoinEntity: an entity joined into a query entity.
package kd.bos.entity.list;

public class JoinEntity {

    private final String entityName;

    public JoinEntity(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
