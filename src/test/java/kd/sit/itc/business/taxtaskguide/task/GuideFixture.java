package kd.sit.itc.business.taxtaskguide.task;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.form.IFormView;
import kd.sit.itc.business.TaxTaskFixture;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * Test helper: the tax task of TaxTaskFixture with the tax data of both people in category 1010 (7011 of file 5011,
 * 7021 of file 5021), each from one payroll record (9011, 9031) of payroll task 951, at a given business status.
 * A step done carries its operation record (result 1); a step not done the record of its undoing operation (result 0).
 */
public final class GuideFixture {

    /**
     * Done records 991 to 998 have result 1. Undo records 981 to 988 have the matching 20x0 types
     * and result 0.
     */
    private static final String RECORDS = "'itc_taxtaskrecord': [{'id': 991, 'optype': '1010', 'result': '1'}, {'id': 993, 'optype': '1030', 'result': '1'},"
            + " {'id': 994, 'optype': '1040', 'result': '1'}, {'id': 995, 'optype': '1050', 'result': '1'}, {'id': 996, 'optype': '1060', 'result': '1'},"
            + " {'id': 997, 'optype': '1070', 'result': '1'}, {'id': 998, 'optype': '1080', 'result': '1'}, {'id': 981, 'optype': '2010', 'result': '0'},"
            + " {'id': 983, 'optype': '2030', 'result': '0'}, {'id': 984, 'optype': '2040', 'result': '0'}, {'id': 985, 'optype': '2050', 'result': '0'},"
            + " {'id': 986, 'optype': '2060', 'result': '0'}, {'id': 987, 'optype': '2070', 'result': '0'}, {'id': 988, 'optype': '2080', 'result': '0'}]";

    /**
     * Status reached, record field, record done, record not done; raw data have no export and end records.
     */
    private static final String[][] RECORD_OF_STATUS = {{"10", "refoprecord", "991", "981"}, {"30", "lockoprecord", "993", "983"},
            {"40", "importoprecord", "994", "984"}, {"50", "feedbackoprecord", "995", "985"}, {"60", "reportoprecord", "996", "986"},
            {"70", "confirmoprecord", "997", "987"}, {"30", "exportoprecord", "993", "983"}, {"80", "endoprecord", "998", "988"}};

    private GuideFixture() {
    }

    private static String records(String bizStatus, boolean raw) {
        StringBuilder records = new StringBuilder();
        for (String[] record : RECORD_OF_STATUS) {
            // Raw rows leave out the export and end record fields. The check is a substring test
            // on the joined names, and of these fields only those two match.
            if (!raw || !"exportoprecord,endoprecord".contains(record[1])) {
                // Statuses are compared as text, which orders them right only while all are two
                // digits. For "60": 991, 993, 994, 995, 996, then 987, 993 (export), 988.
                records.append(", '").append(record[1]).append("': ").append(bizStatus.compareTo(record[0]) >= 0 ? record[2] : record[3]);
            }
        }
        return records.toString();
    }

    public static String row(long id, long basic, long taxFile, long person, long taxData, String bizStatus, String items) {
        // 0 marks a tax data row. Any other value marks a payroll record linked to that tax data.
        boolean raw = taxData != 0;
        return "{'id': " + id + ", 'taxdatabasic': " + basic + ", 'taxtask': 11, 'yearmonth': 202403, 'taxcategory': 1010, 'taxfile': " + taxFile
                + ", 'taxperson': " + person + ", 'employment': 91, 'taxunit': 21, 'status': 'C', 'bizstatus': '" + bizStatus + "'"
                + (raw ? ", 'taxdata': " + taxData : "")
                + records(bizStatus, raw) + ", 'entryentity': [" + items + "]}";
    }

    public static String items(long entryId, String income, String tax) {
        // Entry ids are the row id with 1 or 2 appended: 7011 gives 70111 and 70112. The value and
        // calculated value start out equal.
        return "{'id': " + entryId + "1, 'taxitem': 81, 'entryyearmonth': 202403, 'itemvalue': '" + income + "', 'calvalue': '" + income + "'},"
                + " {'id': " + entryId + "2, 'taxitem': 82, 'entryyearmonth': 202403, 'itemvalue': '" + tax + "', 'calvalue': '" + tax + "'}";
    }

    /**
     * Seeds 7011 (张三, income 1000, tax 30) and 7021 (李四, income 2000, tax 130) at their statuses with their payroll
     * records of the source status given, and what the test adds (a JSON object, or empty).
     */
    public static void seed(String status7011, String status7021, String srcStatus, String extra) {
        // An empty extra is passed on as "{}".
        TaxTaskFixture.seed("{" + RECORDS + ", 'hsas_calpayrolltask': [{'id': 951, 'number': 'PAY01'}],"
                + "'itc_taxdatabasic': [{'id': 701, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'taxunit': 21, 'taxperson': 301, 'status': 'C', 'calstatus': '1', 'declarestatus': '1', 'preparestatus': '1'},"
                + " {'id': 702, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5021, 'taxunit': 21, 'taxperson': 302, 'status': 'C', 'calstatus': '1', 'declarestatus': '0', 'preparestatus': '1'}],"
                + "'itc_taxrawdatabasic': [{'id': 901, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'status': 'C', 'calstatus': '1', 'srcstatus': '" + srcStatus + "', 'rawcaltask': 951, 'rawdatakey': 'K901'},"
                + " {'id': 903, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5021, 'status': 'C', 'calstatus': '1', 'srcstatus': '" + srcStatus + "', 'rawcaltask': 951, 'rawdatakey': 'K903'}],"
                + "'itc_taxdata': [" + row(7011, 701, 5011, 301, 0, status7011, items(7011, "1000", "30")) + ", "
                + row(7021, 702, 5021, 302, 0, status7021, items(7021, "2000", "130")) + "],"
                + "'itc_taxrawdata': [" + row(9011, 901, 5011, 301, 7011, status7011, items(9011, "1000", "30")) + ", "
                + row(9031, 903, 5021, 302, 7021, status7021, items(9031, "2000", "130")) + "]}", extra.isEmpty() ? "{}" : extra);
    }

    /**
     * Runs a wizard task over the ids as the app's form does, in the caller's thread.
     */
    public static <T> BatchResult<T> run(AssignMultiThreadTask<T> task, List<?> ids) {
        task.addData(500, ids);
        return MultiThreadTaskExecutor.execute(task, false, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
                SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
    }

    /**
     * The sorted ids the task left in the page cache for the form under a result status (200 done, 500 failed).
     */
    public static List<Long> ids(IFormView view, int status) {
        // A status with no ids gives an empty list. The ids are sorted so assertions don't depend
        // on their order.
        JSONArray ids = JSON.parseObject(view.getPageCache().get("dataOfPrevRequest")).getJSONObject("statusIdMap").getJSONArray(String.valueOf(status));
        return ids == null ? Collections.emptyList() : ids.toJavaList(Long.class).stream().sorted().collect(Collectors.toList());
    }

    /**
     * The message the task left in the page cache for a failed id.
     */
    public static String message(IFormView view, long id) {
        // Null when the id has no message.
        return JSON.parseObject(view.getPageCache().get("dataOfPrevRequest")).getJSONObject("idMsgMap").getString(String.valueOf(id));
    }

    public static IFormView view() {
        return new IFormView("taxtaskguide");
    }
}
