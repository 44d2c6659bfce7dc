// Stand-in for the SIT base's DataBatch: the data one queryData call of a multi-thread task produced, handed to handleData.
package kd.sit.sitbp.common.api;

import java.util.List;

public class DataBatch<T> {

    private final String dataKey;

    private final int batchIndex;

    private int startIndex;

    private final List<T> dataList;

    public DataBatch(String dataKey, int batchIndex, int startIndex, List<T> dataList) {
        this.dataKey = dataKey;
        this.batchIndex = batchIndex;
        this.startIndex = startIndex;
        this.dataList = dataList;
    }

    public String getDataKey() {
        return dataKey;
    }

    public int getBatchIndex() {
        return batchIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public List<T> getDataList() {
        return dataList;
    }
}
