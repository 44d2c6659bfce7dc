// Stand-in for the Cosmic platform's ImportBillData: one record read from an import file, its rows in the file and the field mapping it was read with.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;

    private final int startIndex;

    private int endIndex;

    private final ImportEntityMapping entityMapping;

    public ImportBillData(JSONObject data, int startIndex, int endIndex, ImportEntityMapping entityMapping) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.entityMapping = entityMapping;
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getDataIndex() {
        return startIndex;
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }
}
