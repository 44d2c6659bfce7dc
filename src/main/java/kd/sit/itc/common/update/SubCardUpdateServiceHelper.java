/*
 * Turns each row of a data set into parameter arrays. Every row gets an update array, and each row
 * not in draft status also gets a new version id and an insert array for a history row. Both lists
 * are appended to, never cleared, and reading uses up the data set.
 */
package kd.sit.itc.common.update;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.sit.sitbp.common.enums.DataStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * 子卡片（投资者、联系信息、银行卡）补全版本字段：原数据成为业务对象及当前版本，另生成一个历史版本 V0001；暂存数据只成为草稿业务对象
 */
public class SubCardUpdateServiceHelper {

    /**
     * Status value treated as draft; a draft row gets no history row and a source version id of 0.
     */
    private static final String DRAFT_STATUS = "A";

    /**
     * 读完数据集，生成更新参数（fboid,fiscurrentversion,fdatastatus,fsourcevid,fhisversion,fismodify,fchangedescription,fstatus,fid）
     * 和历史版本的插入参数（columns 各列，再接 fid,fstatus,fmasterid,fboid,fiscurrentversion,fdatastatus,fsourcevid,fchangedescription,fhisversion,fismodify）
     */
    public static void geneInsertParams(DataSet dataSet, List<Object[]> updateParams, List<Object[]> insertParams,
                                        String tableName, String columns) {
        // Names are trimmed before lookup, so "fid, fname" works the same as "fid,fname".
        String[] columnNames = columns.split(",");
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long fid = row.getLong("fid");
            String status = row.getString("fstatus");
            String changeDescription = row.getString("fchangedescription");
            if (DRAFT_STATUS.equals(status)) {
                updateParams.add(new Object[]{fid, YesOrNoEnum.YES.getCode(), DataStatusEnum.DRAFT.getCode(), 0L, " ",
                        YesOrNoEnum.NO.getCode(), changeDescription, status, fid});
                continue;
            }
            // The new id becomes both the history row's fid and fmasterid and the current row's
            // fsourcevid, which links the two.
            long vid = DB.genLongId(tableName);
            updateParams.add(new Object[]{fid, YesOrNoEnum.YES.getCode(), DataStatusEnum.EFFECTING.getCode(), vid, " ",
                    YesOrNoEnum.NO.getCode(), changeDescription, status, fid});
            // Example: columns "fid,fname" give 12 slots, with 0 and 1 taken from the row and 2 to
            // 11 from the version block.
            Object[] insert = new Object[columnNames.length + 10];
            for (int i = 0; i < columnNames.length; i++) {
                insert[i] = row.get(columnNames[i].trim());
            }
            Object[] version = {vid, status, vid, fid, YesOrNoEnum.NO.getCode(), DataStatusEnum.EFFECTING.getCode(), 0L,
                    changeDescription, "V0001", YesOrNoEnum.NO.getCode()};
            System.arraycopy(version, 0, insert, columnNames.length, version.length);
            insertParams.add(insert);
        }
    }
}
