/*
 * Exercises the static helpers of TaxFileServiceHelper: gathering sub-info for a tax file, person
 * certificates, clearing sub-infos, reading employment history, and form-side checks. Each test
 * first seeds an in-memory store through Seeds.load. It then reads results back through DataStore,
 * the operation context or the form view. The shared HR and FILES fragments end with a comma, so
 * they can be joined inside one braced seed document ahead of the test's own tables.
 */
package kd.sit.itc.business.taxfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.DataStore;
import kd.bos.host.Seeds;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

class TaxFileServiceHelperTest {

    /**
     * Person 502 has one employee record (600) and two primary position records. Record 610 has
     * businessstatus '2' and starts in 2020; record 611 has businessstatus '1' and starts in 2023.
     * The tests expect 611 to be the one chosen. Person 503 has no employee or position record.
     */
    static final String HR = "'hrpi_person': [{'id': 502, 'number': 'P2', 'personindexid': 77, 'iscurrentversion': true},"
            + " {'id': 503, 'number': 'P3', 'personindexid': 78, 'iscurrentversion': true}],"
            + "'hrpi_employee': [{'id': 600, 'person': 502, 'empnumber': 'E2', 'iscurrentversion': true, 'datastatus': '1', 'islatestrecord': true}],"
            + "'hrpi_empposorgrel': [{'id': 610, 'person': 502, 'employee': 600, 'businessstatus': '2', 'startdate': '2020-01-01',"
            + " 'iscurrentversion': true, 'datastatus': '1', 'isprimary': true, 'sourcevid': 1610},"
            + " {'id': 611, 'person': 502, 'employee': 600, 'businessstatus': '1', 'startdate': '2023-01-01',"
            + " 'iscurrentversion': true, 'datastatus': '1', 'isprimary': true, 'sourcevid': 1611}],";

    /**
     * Files 800 and 810 share tax unit 300 and tax region 1000001 but belong to persons 502 and
     * 503. File 800 has taxstatus '1' and a pernontsprop reference 5; file 810 has taxstatus '0'.
     */
    static final String FILES = "'itc_taxfile': [{'id': 800, 'boid': 800, 'number': 'F2', 'person': 502, 'taxunit': 300, 'taxregion': 1000001,"
            + " 'status': 'C', 'taxstatus': '1', 'iscurrentversion': true, 'pernontsprop': 5},"
            + " {'id': 810, 'boid': 810, 'number': 'F3', 'person': 503, 'taxunit': 300, 'taxregion': 1000001,"
            + " 'status': 'C', 'taxstatus': '0', 'iscurrentversion': true}],";

    @Test
    void gatherExtraInfoTakesBankCardFromInputAndEmploymentFromHr() {
        Seeds.load("{" + HR + FILES + "'hrpi_perbankcard': [{'id': 700, 'person': 502, 'username': 'u'}]}");
        DynamicObject file = DataStore.load("itc_taxfile", 800L);
        OperateOption option = OperateOption.create();
        // The outerInfo key is built from file 800's person, tax region and tax unit in that order
        // (502_1000001_300), and the bank card 700 it names is expected to land on file 800.
        option.setVariableValue("outerInfo", "{'502_1000001_300': {'bankcard': {'perbankcard': 700}}}");
        TaxFileOpContext context = new TaxFileOpContext(option);

        BatchResult<DynamicObject> result = TaxFileServiceHelper.gatherExtraInfo(Collections.singletonList(file), context);

        assertEquals(Collections.singletonList(file), result.getSuccessResult());
        // Employment is taken from the HR records, not from the input. Record 611 is picked over
        // 610, and empposorgrel takes 611's sourcevid 1611.
        assertEquals(611L, file.getLong("employment.id"));
        assertEquals(1611L, file.getLong("empposorgrel.id"));
        // The generated bank card sub-info is kept in the context under the tax file id 800. It
        // has status C and a back reference to the file.
        DynamicObject card = context.getInfo("itc_bankcard").get(800L);
        assertEquals(700L, card.getLong("perbankcard.id"));
        assertEquals("C", card.getString("status"));
        assertEquals(800L, card.getLong("taxfile.id"));
    }

    @Test
    void certificatesAreAppliedForNormalFilesAndReleasedForStoppedOnes() {
        // Country 1000001, the files' tax region, is linked to app 12. Basic records 30 and 31
        // point at files 800 and 810 for the basic-record check further down.
        Seeds.load("{" + HR + FILES + "'sitbs_countryapp': [{'id': 1, 'country': 1000001, 'app': 12}],"
                + "'itc_taxdatabasic': [{'id': 30, 'taxfile': 800}, {'id': 31, 'taxfile': 810}]}");
        TaxFileServiceHelper.applyPersonCert(Collections.singletonList(810L));
        assertEquals(Boolean.TRUE, TaxFileServiceHelper.verifyCertForTaxFile(Collections.singletonList(810L)).get("success"));

        // After recalculation over both files, the direct check fails and reports personindexid
        // 78. That is the index of person 503, whose file 810 has taxstatus '0', which fits the
        // test's name that stopped files release their certificate.
        TaxFileServiceHelper.calEffectingTaxFileCertByTaxFileId(Arrays.asList(800L, 810L));

        Map<String, Object> verified = TaxFileServiceHelper.verifyCertForTaxFile(Arrays.asList(800L, 810L));
        assertEquals(Boolean.FALSE, verified.get("success"));
        assertEquals(Collections.singletonList(78L), verified.get("data"));
        // Called with false and basic ids 30 and 31, the check through the basic records is
        // expected to succeed even though the direct check above fails.
        Map<String, Object> fromBasic = TaxFileServiceHelper.verifyCertForTaxFileFromBasic(new BillList(), false, Arrays.asList(30L, 31L));
        assertEquals(Boolean.TRUE, fromBasic.get("success"));
    }

    @Test
    void deleteSubInfoRemovesDraftsAbandonsOthersAndRespectsReferences() {
        // Each sub-info of file 800 covers one branch. Investor 40 is in status A. Bank card 41 is
        // referenced by basic 30 with srcrefnum '0'. Special info 42 is referenced by basic 31
        // with srcrefnum '1'. Overseas person 43 belongs to a file whose pernontsprop 5 has
        // nationality 1000001, named 中国.
        Seeds.load("{" + FILES + "'itc_investor': [{'id': 40, 'boid': 40, 'taxfile': 800, 'status': 'A'}],"
                + "'itc_bankcard': [{'id': 41, 'boid': 41, 'taxfile': 800, 'status': 'C'}],"
                + "'itc_specialinfo': [{'id': 42, 'boid': 42, 'taxfile': 800, 'status': 'C'}],"
                + "'itc_overseasperson': [{'id': 43, 'boid': 43, 'taxfile': 800, 'status': 'C'}],"
                + "'hrpi_pernontsprop': [{'id': 5, 'nationality': 1000001}], 'bd_country': [{'id': 1000001, 'name': '中国'}],"
                + "'itc_taxdatabasic': [{'id': 30, 'bankcard': 41, 'status': 'C', 'srcrefnum': '0', 'declarestatus': '0'},"
                + " {'id': 31, 'specialinfo': 42, 'status': 'C', 'srcrefnum': '1', 'declarestatus': '0'}]}");

        // A sub-info in status A is removed outright, so loading it returns null.
        assertTrue(TaxFileServiceHelper.deleteTaxFileSubInfo(800L, "itc_investor", "投资").isSuccess());
        assertNull(DataStore.load("itc_investor", 40L));

        // A bank card in status C is kept but set to status E, and basic record 30 loses its
        // reference, which then reads back as 0.
        assertTrue(TaxFileServiceHelper.deleteTaxFileSubInfo(800L, "itc_bankcard", "银行卡").isSuccess());
        assertEquals("E", DataStore.load("itc_bankcard", 41L).getString("status"));
        assertEquals(0L, DataStore.load("itc_taxdatabasic", 30L).getLong("bankcard.id"));

        // Basic record 31 references the special info with srcrefnum '1', so clearing is refused
        // with a message and the status stays C.
        BaseResult<?> used = TaxFileServiceHelper.deleteTaxFileSubInfo(800L, "itc_specialinfo", "特殊信息");
        assertEquals("特殊信息已被个税任务引用，不能清空。", used.getMessage());
        assertEquals("C", DataStore.load("itc_specialinfo", 42L).getString("status"));

        // Overseas data can't be cleared because the file's nationality resolves to the country
        // 中国, and the message quotes that country's name.
        assertEquals("国籍（地区）是中国，不能清空境外人员信息。",
                TaxFileServiceHelper.deleteTaxFileSubInfo(800L, "itc_overseasperson", "境外").getMessage());
    }

    @Test
    void employmentHistoryIsReadByNumberAndTheEffectiveRecordWins() {
        Seeds.load("{" + HR + "}");
        // Positions are grouped by employee number (empnumber E2), not by person number. The
        // latest-record pick again lands on 611.
        Map<String, List<DynamicObject>> byNumber = TaxFileServiceHelper.getEmpposorgrelByPersonNumber(Collections.singleton("E2"));
        assertEquals(611L, TaxFileServiceHelper.getLastEmpPosorgrel(byNumber.get("E2")).getLong("id"));
        // Lookup by person id also returns 611 as its first element.
        DynamicObject[] ofPerson = TaxFileServiceHelper.getExperiencesByPersonId(502L);
        assertEquals(611L, ofPerson[0].getLong("id"));
        // Person numbers map to person ids, here P2 to 502.
        assertEquals(502L, TaxFileServiceHelper.getPersonIdOrPIDsByNumber(Collections.singleton("P2")).get("P2"));
    }

    @Test
    void formHelpersCheckDivisionsAndReportTheLockHolder() {
        // Contact 45 has a registered-residence province (regpermres 9) but no habitual-residence
        // one. Row 7 of bos_user supplies the lock holder's name.
        Seeds.load("{'itc_taxcontact': [{'id': 45, 'boid': 45, 'taxfile': 800, 'status': 'C', 'iscurrentversion': true, 'regpermres': 9}],"
                + "'itc_taxfile': [{'id': 800, 'boid': 800}], 'bos_user': [{'id': 7, 'name': '张三'}]}");
        IFormView view = new IFormView("page1");
        view.getModel().setDataEntity(DataStore.load("itc_taxcontact", 45L));
        // A city field passes when its province field is filled. Otherwise it fails, and the view
        // shows a prompt naming the missing province.
        assertTrue(TaxFileServiceHelper.validateAdmindivisionIsEmpty("regpermrescity", view));
        assertFalse(TaxFileServiceHelper.validateAdmindivisionIsEmpty("habitrescity", view));
        assertEquals("请先选择经常居住地（省）。", view.getLastMessage());

        ListShowParameter parameter = new ListShowParameter();
        // Opening the city picker shows bd_admindivision filtered to enabled level-2 entries under
        // province 9 and country 1000001.
        TaxFileServiceHelper.openAdmindivision(new BeforeF7SelectEvent(parameter), view, "regpermrescity");
        assertEquals("bd_admindivision", ((ListShowParameter) view.getLastForm()).getBillFormId());
        assertEquals("level = 2 and (enable = 1) and (parent.id = 9) and (country.id = 1000001)",
                parameter.getListFilterParameter().getFilter().toString());

        RequestContext user = new RequestContext();
        user.setCurrUserId(7L);
        // The lock is requested while user 7 is current, and the request context is reset to null
        // before the lock is read back.
        RequestContext.set(user);
        MutexServiceHelper.request("itc_taxcontact", "45", "modify");
        RequestContext.set(null);
        // muTextLock finds the lock through file 800's contact 45, and the notification names the
        // holder with the user name seeded for id 7.
        TaxFileServiceHelper.showMutexNotification(view, TaxFileServiceHelper.muTextLock(800L, "itc_taxcontact").getData());
        assertEquals("张三正在编辑该记录，当前无法进行修改。", view.getLastMessage());
    }
}
