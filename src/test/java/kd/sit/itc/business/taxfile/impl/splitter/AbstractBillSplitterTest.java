/*
 * Runs AbstractBillSplitter.doSplitBills on two tax file bills and checks which bills fail and
 * which sub-info objects are left in the operation context. The bills are registered in the
 * context by id first, so each generated sub-info is stored under its bill id. A sub-entity with
 * no rows on any bill gets no map at all.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Seeds;
import kd.bos.host.Values;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

class AbstractBillSplitterTest {

    @Test
    void billsAreSplitIntoSubInfosAndABillWithAnUnknownCardFails() {
        // Bill 1 (file 800) carries employment, bank card 6222 and contact rows. Bill 2 (file 810)
        // carries only card 9999, which matches no perbankcard of person 502.
        Seeds.load("{'hrpi_person': [{'id': 502, 'number': 'P2'}],"
                + "'bd_bebank': [{'id': 60, 'province': 61}],"
                + "'hrpi_perbankcard': [{'id': 700, 'person': 502, 'bankcardnum': '6222', 'bankdeposit': 60, 'sourcevid': 1700,"
                + " 'status': 'C', 'enable': '1', 'isdelete': '0', 'iscurrentversion': true}],"
                + "'itc_taxcontact': [{'id': 45, 'boid': 45, 'taxfile': 800, 'status': 'C', 'iscurrentversion': true, 'taxpayernum': 'T0', 'phone': '1'}],"
                + "'itc_taxfilebill': [{'id': 1, 'boid': 800, 'number': 'F2', 'person': 502,"
                + "   'itc_employment': [{'emptype': 21}], 'itc_bankcard': [{'bankcardnum': '6222'}], 'itc_taxcontact': [{'phone': '139'}]},"
                + " {'id': 2, 'boid': 810, 'number': 'F3', 'person': 502, 'itc_bankcard': [{'bankcardnum': '9999'}]}]}");
        List<DynamicObject> bills = Arrays.asList(DataStore.load("itc_taxfilebill", 1L), DataStore.load("itc_taxfilebill", 2L));
        TaxFileOpContext context = new TaxFileOpContext(OperateOption.create());
        context.addExtraInfo(bills.toArray(new DynamicObject[0]), bill -> bill.getLong("id"));

        BatchResult<DynamicObject> result = AbstractBillSplitter.doSplitBills(bills, context);

        assertEquals(Arrays.asList(bills.get(0)), result.getSuccessResult());
        assertEquals(bills.get(1), result.getFailResultOriginal().get(0).getData());
        // The failure message quotes the person number and the card number that didn't match.
        assertEquals("个税人员“P2”银行账号为“9999”的银行卡不存在或不可用。", result.getFailResultOriginal().get(0).getMessage());
        DynamicObject employment = context.getInfo("itc_employment").get(1L);
        assertEquals(21L, employment.getLong("emptype.id"));
        // The employment row gives no end date, so bsled is filled with 2999-12-31.
        assertEquals(Values.toDate("2999-12-31"), employment.getDate("bsled"));
        assertEquals(800L, employment.getLong("taxfile.id"));
        Map<Long, DynamicObject> cards = context.getInfo("itc_bankcard");
        assertEquals(700L, cards.get(1L).getLong("perbankcard.id"));
        // The card is resolved by number to perbankcard 700. Its version comes from sourcevid
        // 1700, and its province comes from deposit bank 60's province 61.
        assertEquals(1700L, cards.get(1L).getLong("perbankcardvid.id"));
        assertEquals(61L, cards.get(1L).getLong("province.id"));
        DynamicObject contact = context.getInfo("itc_taxcontact").get(1L);
        // File 800 already has contact 45, so the bill's phone 139 is applied onto that record and
        // the existing taxpayernum T0 is kept.
        assertEquals(45L, contact.getLong("id"));
        assertEquals("139", contact.getString("phone"));
        assertEquals("T0", contact.getString("taxpayernum"));
        assertNull(context.getInfo("itc_investor"));
    }
}
