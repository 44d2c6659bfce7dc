/*
 * Seeds the tax task tests. A fixed base of one tax period, tax unit and tax group, two
 * categories, two tax items, two people, one employment record, two tax files and one task is
 * merged with the records each test passes, then loaded through Seeds. The class also loads a task
 * entity by id, builds a guide step case on the category tab, and polls a condition for work the
 * listeners finish in the background.
 */
package kd.sit.itc.business;

import java.util.function.BooleanSupplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Seeds;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

/**
 * Test helper: the tax task of 2024-03 (task 11, tax unit 21, category 1010 of group 41) with two people
 * (files 5011 boid 501 and 5021 boid 502), seeded together with what a test adds.
 */
public final class TaxTaskFixture {

    /**
     * Both tax files are stored with iscurrentversion false and status C. The task carries one
     * unit entry for unit 21 and one category entry for 1010 with taxdatanum 0. Extra records are
     * appended after these, so reusing one of these ids seeds two records with that id.
     */
    private static final String BASE = "{'sitbs_taxperiod': [{'id': 31, 'perioddate': '2024-03-01', 'startdate': '2024-03-01', 'enddate': '2024-03-31'}],"
            + "'hbss_taxunit': [{'id': 21, 'number': 'U1', 'name': '总部'}],"
            + "'sitbs_taxgroup': [{'id': 41, 'name': '综合所得', 'taxpayertype': 61}],"
            + "'sitbs_taxcategory': [{'id': 1010, 'number': 'C1010', 'name': '正常工资薪金', 'group': 41, 'taxpayertype': 61},"
            + " {'id': 1020, 'number': 'C1020', 'name': '劳务报酬', 'group': 41, 'taxpayertype': 61}],"
            + "'sitbs_taxitem': [{'id': 81, 'name': '收入额', 'country': 1000001, 'datatype': 1010, 'caltaxtype': 1010, 'taxcategories': [{'id': 811, 'fbasedataid': 1010}]},"
            + " {'id': 82, 'name': '应纳税额', 'country': 1000001, 'datatype': 1010, 'caltaxtype': 1020, 'taxcategories': [{'id': 821, 'fbasedataid': 1010}]}],"
            + "'hrpi_person': [{'id': 301, 'number': 'P001', 'name': '张三'}, {'id': 302, 'number': 'P002', 'name': '李四'}],"
            + "'itc_employment': [{'id': 91, 'taxpayertype': 61}],"
            + "'itc_taxfile': ["
            + " {'id': 5011, 'boid': 501, 'number': 'F001', 'person': 301, 'personversion': 301, 'taxunit': 21, 'org': 100,"
            + "  'taxstatus': '1', 'status': 'C', 'datastatus': '1', 'iscurrentversion': false, 'bsed': '2024-01-01', 'bsled': '2999-12-31'},"
            + " {'id': 5021, 'boid': 502, 'number': 'F002', 'person': 302, 'personversion': 302, 'taxunit': 21, 'org': 100,"
            + "  'taxstatus': '1', 'status': 'C', 'datastatus': '1', 'iscurrentversion': false, 'bsed': '2023-01-01', 'bsled': '2999-12-31'}],"
            + "'itc_taxtask': [{'id': 11, 'number': 'T202403', 'taxperiod': 31, 'taxtasktype': '1', 'taskstatus': '0', 'endstatus': '0',"
            + " 'isneeddeclare': false, 'taxenddate': '2024-04-15', 'taxtaskunitentry': [{'id': 111, 'taxunit': 21, 'declarestatus': '0'}],"
            + " 'taxtaskcatgentry': [{'id': 112, 'taxcategory': 1010, 'taxdatanum': 0}]}]}";

    private TaxTaskFixture() {
    }

    /**
     * Empties the store and seeds the base data with the test's records added, in order (single quotes stand for double quotes).
     */
    public static void seed(String... extras) {
        // Every apostrophe becomes a double quote before parsing, so no seeded value may contain a
        // literal apostrophe.
        JSONObject data = JSON.parseObject(BASE.replace('\'', '"'));
        for (String extra : extras) {
            JSONObject more = JSON.parseObject(extra.replace('\'', '"'));
            // For an entity already in the base, the extra records are appended to its array; a
            // new entity key is added whole. Extras merge left to right, so one extra itc_taxfile
            // record leaves three tax files.
            for (String entity : more.keySet()) {
                if (data.containsKey(entity)) {
                    data.getJSONArray(entity).addAll(more.getJSONArray(entity));
                } else {
                    data.put(entity, more.get(entity));
                }
            }
        }
        // Seeds.load clears the store first, so each call discards everything seeded by earlier
        // calls.
        Seeds.load(data.toJSONString());
    }

    public static TaxTaskEntity task(long taxTaskId) {
        return TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId).getData();
    }

    public static TaxTaskGuideStepCaseInfo step(String stepCode) {
        TaxTaskGuideStepCaseInfo stepCaseInfo = new TaxTaskGuideStepCaseInfo();
        stepCaseInfo.setStepCode(stepCode);
        stepCaseInfo.setTabType("ct");
        // 1010 is the id of the only category in the task's category entry.
        stepCaseInfo.setTabValue(1010L);
        return stepCaseInfo;
    }

    /**
     * Waits up to ten seconds for what the listeners do in the background.
     */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        // This makes at most 100 checks, 100 ms apart. The final check after the loop still
        // reports a result that arrived during the last sleep, and a timeout returns false instead
        // of throwing.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }
}
