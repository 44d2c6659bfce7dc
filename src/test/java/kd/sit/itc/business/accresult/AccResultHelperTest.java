/*
 * Tests the accumulation result helper against a seeded store. It covers instance numbers checked
 * against an accumulator's period, the end date and currency derived from them, adjustments
 * rounded into the result value, checks on adjustment entries, tax file and accumulator screening
 * under org permissions, and finding used results and deleting their details. Every test starts
 * from the same seed, and the permitted orgs that one test narrows are reset after each test.
 */
package kd.sit.itc.business.accresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.DataStore;
import kd.bos.host.Seeds;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.BaseResult;

class AccResultHelperTest {

    private final HRBaseServiceHelper accResults = new HRBaseServiceHelper("itc_accresult");

    @BeforeEach
    void seed() {
        // Accumulator 31 (YEAR) has period type 1, starting month 1, day 1, in country 1000001.
        // Accumulator 32 (QUARTER) has period type 2, starting month 2, day 31, in country
        // 1000002. Files 42 to 45 each differ from file 41 in one field: taxstatus, region, org
        // and status. Result 51 has one entry and details with taxdataid 5 and 6; result 52 has
        // none and one detail with taxdataid 0.
        Seeds.load("{'bd_currency': [{'id': 1, 'number': 'CNY', 'amtprecision': 2}],"
                + "'sitbs_accumulator': ["
                + " {'id': 31, 'number': 'YEAR', 'periodtype': '1', 'startmonthval': 1, 'startday': 1, 'datatype': 1010, 'dataround': 1010, 'country': 1000001},"
                + " {'id': 32, 'number': 'QUARTER', 'periodtype': '2', 'startmonthval': 2, 'startday': 31, 'datatype': 1020, 'dataprecision': 1020, 'dataround': 1030, 'country': 1000002}],"
                + "'itc_taxfile': ["
                + " {'id': 41, 'status': 'C', 'enable': '1', 'iscurrentversion': true, 'taxstatus': '1', 'taxregion': 1000001, 'org': 100},"
                + " {'id': 42, 'status': 'C', 'enable': '1', 'iscurrentversion': true, 'taxstatus': '0', 'taxregion': 1000001, 'org': 100},"
                + " {'id': 43, 'status': 'C', 'enable': '1', 'iscurrentversion': true, 'taxstatus': '1', 'taxregion': 1000002, 'org': 100},"
                + " {'id': 44, 'status': 'C', 'enable': '1', 'iscurrentversion': true, 'taxstatus': '1', 'taxregion': 1000001, 'org': 200},"
                + " {'id': 45, 'status': 'B', 'enable': '1', 'iscurrentversion': true, 'taxstatus': '1', 'taxregion': 1000001, 'org': 100}],"
                + "'itc_accresult': ["
                + " {'id': 51, 'taxfile': 41, 'accumulator': 31, 'instancenum': 202301, 'currency': 1, 'resultvalue': 10,"
                + "  'accresultentry': [{'id': 511, 'changevalue': 2, 'changereason': 'old'}]},"
                + " {'id': 52, 'taxfile': 44, 'accumulator': 31, 'instancenum': 202301, 'currency': 1, 'resultvalue': 3}],"
                + "'itc_accdetail': [{'id': 61, 'accresult': 51, 'taxdataid': 5}, {'id': 62, 'accresult': 51, 'taxdataid': 6},"
                + " {'id': 63, 'accresult': 52, 'taxdataid': 0}]}");
    }

    @AfterEach
    void allOrgs() {
        // Null restores the unrestricted org scope that the first assertion of
        // taxFileMustBeNormalChineseAndPermitted expects; without this reset, a later test would
        // see only org 100.
        SITPermissionServiceHelper.setPermOrgs(null);
    }

    private DynamicObject newResult(long accumulator, int instanceNum) {
        DynamicObject result = accResults.generateEmptyDynamicObject();
        result.set("accumulator", accumulator);
        result.set("instancenum", instanceNum);
        return result;
    }

    private static String text(java.util.Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    @Test
    void instanceNumberMustFitTheAccumulatorPeriod() {
        // For YEAR, 202301 passes and sets startdate to day 1 of month 1 at midnight. 202302 fails
        // because month 2 differs from start month 1, and 196912 is rejected as malformed.
        DynamicObject year = newResult(31, 202301);
        assertTrue(AccResultHelper.checkInstanceNum(year).isSuccess());
        assertEquals("2023-01-01 00:00:00", text(year.getDate("startdate")));
        assertEquals("累加开始日期与所选累加器的开始月值不同。", AccResultHelper.checkInstanceNum(newResult(31, 202302)).getMessage());
        assertEquals("累加实例号的格式有误。", AccResultHelper.checkInstanceNum(newResult(31, 196912)).getMessage());

        // For QUARTER, the allowed months are the start month 2 plus steps of three: 2, 5, 8 and
        // 11. 202305 passes with startdate on day 31 of month 5, and 202306 fails.
        DynamicObject quarter = newResult(32, 202305);
        assertTrue(AccResultHelper.checkInstanceNum(quarter).isSuccess());
        assertEquals("2023-05-31 00:00:00", text(quarter.getDate("startdate")));
        assertEquals("累加开始日期对应的月份必须在[2, 5, 8, 11]中。", AccResultHelper.checkInstanceNum(newResult(32, 202306)).getMessage());
    }

    @Test
    void endDateAndCurrencyFollowThePeriodAndDataType() {
        DynamicObject currency = AccResultHelper.getCurrency(1L);
        DynamicObject year = newResult(31, 202301);
        AccResultHelper.checkInstanceNum(year);
        AccResultHelper.setEndDateAndCurrency(year, currency);
        // The end is one period after the start, minus one second. Day 1 of month 1 plus a year,
        // minus a second, gives 23:59:59 on the last day of 2023.
        assertEquals("2023-12-31 23:59:59", text(year.getDate("enddate")));
        assertEquals(1L, year.getLong("currency.id"));

        DynamicObject quarter = newResult(32, 202305);
        quarter.set("currency", 1L);
        AccResultHelper.checkInstanceNum(quarter);
        AccResultHelper.setEndDateAndCurrency(quarter, currency);
        // Day 31 of month 5 plus three months is day 31 of month 8, and one second less gives
        // 23:59:59 on day 30. The currency that was set to 1 is cleared for this data type 1020
        // accumulator, while the data type 1010 YEAR result keeps it.
        assertEquals("2023-08-30 23:59:59", text(quarter.getDate("enddate")));
        assertNull(quarter.get("currency"));
    }

    @Test
    void newAdjustmentsAreRoundedAndAdded() {
        // Result 51 already holds entry 511 with value 2, and the expected total shows it is not
        // added again. The new 1.234 rounds to 1.23, and 10.005 plus 1.23 is 11.235, which becomes
        // 11.24 at two places, matching the currency's amtprecision.
        DynamicObject result = accResults.loadSingle(51L);
        result.set("resultvalue", new BigDecimal("10.005"));
        DynamicObject added = result.getDynamicObjectCollection("accresultentry").addNew();
        added.set("changevalue", new BigDecimal("1.234"));
        AccResultHelper.updateChangeValueAndCalculateResultValue(result);
        assertEquals(new BigDecimal("11.24"), result.getBigDecimal("resultvalue"));
        assertEquals(new BigDecimal("1.23"), added.getBigDecimal("changevalue"));

        // With no entries, 7.29 becomes 7.2: one decimal place, with the 9 dropped rather than
        // rounded up to 7.3.
        DynamicObject number = newResult(32, 202305);
        number.set("resultvalue", new BigDecimal("7.29"));
        AccResultHelper.updateChangeValueAndCalculateResultValue(number);
        assertEquals(new BigDecimal("7.2"), number.getBigDecimal("resultvalue"));
    }

    @Test
    void adjustmentEntriesAreChecked() {
        DynamicObject fresh = newResult(31, 202301);
        // A new result is set to unchanged ("0") with datasource "1" and, having no entries,
        // passes the update-mode check.
        AccResultHelper.setOtherValue(fresh);
        assertEquals("0", fresh.getString("ischanged"));
        assertEquals("1", fresh.getString("datasource"));
        assertTrue(AccResultHelper.checkEntry(fresh, true).isSuccess());

        DynamicObject loaded = accResults.loadSingle(51L);
        AccResultHelper.setOtherValue(loaded);
        assertEquals("1", loaded.getString("ischanged"));
        // Stored entry 511 has both a value and a reason, yet update mode still reports the empty
        // message, so stored entries do not satisfy it. With the flag false, the same result
        // passes.
        assertEquals("导入更新数据时，调整值和调整原因不能为空。", AccResultHelper.checkEntry(loaded, true).getMessage());
        assertTrue(AccResultHelper.checkEntry(loaded, false).isSuccess());
        // An added entry with a reason but no value fails the zero-value rule instead.
        loaded.getDynamicObjectCollection("accresultentry").addNew().set("changereason", "why");
        assertEquals("调整记录中，调整值不能为0或调整原因不能为空。", AccResultHelper.checkEntry(loaded, true).getMessage());

        // Result 52 has no entries at all and also fails in update mode.
        DynamicObject empty = accResults.loadSingle(52L);
        assertFalse(AccResultHelper.checkEntry(empty, true).isSuccess());
    }

    @Test
    void taxFileMustBeNormalChineseAndPermitted() {
        // With no org restriction, the argument "1" yields 41, 42 and 44. File 43 (region 1000002)
        // and file 45 (status B) are left out, while 42 stays despite taxstatus 0 and 44 stays
        // despite org 200.
        assertEquals(new HashSet<>(Arrays.asList(41L, 42L, 44L)), AccResultHelper.getTaxFileBoIdSetWithPermissionInAccResult("1"));
        SITPermissionServiceHelper.setPermOrgs(Collections.singletonList(100L));
        Set<Long> permitted = AccResultHelper.getTaxFileBoIdSetWithPermissionInAccResult("1");
        assertEquals(new HashSet<>(Arrays.asList(41L, 42L)), permitted);

        DynamicObject result = newResult(31, 202301);
        result.set("taxfile", 41L);
        assertTrue(AccResultHelper.checkTaxFile(result, permitted).isSuccess());
        result.set("taxfile", 42L);
        // checkTaxFile rejects 42 for its taxstatus and 43 for its region. It rejects 44,
        // otherwise valid, only because 44 is missing from the permitted set.
        assertEquals("请填写档案状态为已审核且算税状态为正常算税的人员个税档案编号。", AccResultHelper.checkTaxFile(result, permitted).getMessage());
        result.set("taxfile", 43L);
        assertEquals("个税档案的个税管理属地必须是中国。", AccResultHelper.checkTaxFile(result, permitted).getMessage());
        result.set("taxfile", 44L);
        BaseResult<String> denied = AccResultHelper.checkTaxFile(result, permitted);
        assertEquals("该档案不在当前用户的权限范围内，无法导入。", denied.getMessage());
    }

    @Test
    void accumulatorMustBeChinese() {
        assertTrue(AccResultHelper.checkAccumulator(newResult(31, 202301)).isSuccess());
        assertFalse(AccResultHelper.checkAccumulator(newResult(32, 202305)).isSuccess());
    }

    @Test
    void usedResultsAreFoundAndTheirDetailsDeleted() {
        // Only 51 is reported as used; its details carry taxdataid 5 and 6, while the one detail
        // of 52 has 0. Deleting by result id then removes 61 and 62 and leaves 63, which belongs
        // to result 52.
        assertEquals(Collections.singleton(51L), AccResultHelper.getUsedAccResultByIds(Arrays.asList(51L, 52L)));
        AccResultHelper.deleteAccDetailByAccResultIds(Collections.singleton(51L));
        assertNull(DataStore.load("itc_accdetail", 61L));
        assertNull(DataStore.load("itc_accdetail", 62L));
        assertEquals(52L, DataStore.load("itc_accdetail", 63L).getLong("accresult.id"));

        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(51L);
        assertTrue(AccResultHelper.checkSingleTaxStatus(selected));
    }

    @Test
    void importPluginGivesItsKeysAndType() {
        AccResultBatchImportPlugin plugin = new AccResultBatchImportPlugin();
        assertEquals("taxfile,accumulator,instancenum", plugin.getDefaultKeyFields());
        assertEquals("overridenew", plugin.getDefaultImportType());
    }
}
