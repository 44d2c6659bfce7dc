/*
 * Pairs the last declared id with the new id for one named value.
 */
package kd.sit.itc.common.model.changetypemodel;

/**
 * 档案信息版本：本次版本与上次申报版本
 */
public class OldNewValue {

    private String key;

    private Long newId;

    private Long lastId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getNewId() {
        return newId;
    }

    public void setNewId(Long newId) {
        this.newId = newId;
    }

    public Long getLastId() {
        return lastId;
    }

    public void setLastId(Long lastId) {
        this.lastId = lastId;
    }

    @Override
    public String toString() {
        // Prints the last id before the new one, so key bank, last 5, new 7 gives "bank:5->7"; a
        // missing id prints as null.
        return key + ":" + lastId + "->" + newId;
    }
}
