// Stand-in for the Cosmic platform's QSConditionRow: one condition of a join, its right item "entity.field".
package kd.bos.entity.mulentities;

public class QSConditionRow {

    private final String rightItem;

    public QSConditionRow(String rightItem) {
        this.rightItem = rightItem;
    }

    public Object getRightItem() {
        return rightItem;
    }
}
