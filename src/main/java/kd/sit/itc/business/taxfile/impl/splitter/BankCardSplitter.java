/*
 * Handles the bank card sub-table. Before values are copied, it checks each bill's card number
 * against the person's bank card records that are current, enabled, not deleted and in status C.
 * It rejects a bill when there is no match or more than one match. When exactly one card matches,
 * it links that card as perbankcard, and after copying it derives the card's version id and
 * province from it.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

public class BankCardSplitter extends TaxFileBillAbstractSplitter {

    @Override
    protected String getEntityCode() {
        return "itc_bankcard";
    }

    @Override
    protected List<DynamicObject> validateBillValue(List<DynamicObject> existEntityBills, Map<Long, DynamicObject> extractFromBillMap, BatchResult batchResult) {
        // With no bills carrying this sub-table, nothing is queried.
        if(CollectionUtils.isEmpty(existEntityBills)){
            return existEntityBills;
        }
        // Collecting person ids into a set lets a single query fetch the cards of every person.
        Set<Long> personIds = existEntityBills.stream().map(obj -> obj.getLong("person.id")).collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_perbankcard");
        String fields = "person,person.id,person.number,id,bankcardnum,status,enable,boid,bankdeposit.province.id,sourcevid";
        QFilter filter = new QFilter ("person", "in", personIds);
        filter.and("iscurrentversion", "=", "1");
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("isdelete", "!=", "1");
        DynamicObject[] query = serviceHelper.query(fields, new QFilter[]{filter});
        // Groups the fetched cards by person id so each bill can look up only its own person's
        // cards.
        Map<Long, List<DynamicObject>> personBankCardMap = Maps.newHashMapWithExpectedSize(personIds.size());
        if(query != null && query.length != 0){
            for (DynamicObject bankCard : query) {
                long personId = bankCard.getLong("person.id");
                List<DynamicObject> cards = personBankCardMap.computeIfAbsent(personId, k1 -> Lists.newArrayListWithCapacity(6));
                cards.add(bankCard);
            }
        }
        List<DynamicObject> successBills = Lists.newArrayListWithCapacity(existEntityBills.size());
        for (DynamicObject bill : existEntityBills) {
            Object key = linkKeyFromBill(bill);
            // Each bill in existEntityBills is expected to have a sub-table object under its link
            // key.
            DynamicObject subEntityDyn = extractFromBillMap.get(key);
            String bankCardNum = subEntityDyn.getString("bankcardnum");
            long personId = bill.getLong("person.id");
            List<DynamicObject> bankCards = personBankCardMap.get(personId);
            // A person with no usable card at all fails with the same message as a person whose
            // number matches no card.
            if(CollectionUtils.isEmpty(bankCards)){
                batchResult.addFailItem(bill, MessageFormat.format(ResManager.loadKDString("个税人员“{0}”银行账号为“{1}”的银行卡不存在或不可用。", "BankCardSplitter_0", "sit-itc-business", new Object[0]), bill.getString("person.number"), bankCardNum));
                continue;
            }
            List<DynamicObject> importBankCards = Lists.newArrayListWithCapacity(bankCards.size());
            for (DynamicObject bankCard : bankCards) {
                // Only an exact card number match counts.
                if(StringUtils.equals(bankCardNum, bankCard.getString("bankcardnum"))){
                    importBankCards.add(bankCard);
                }
            }
            if(CollectionUtils.isEmpty(importBankCards)){
                batchResult.addFailItem(bill, MessageFormat.format(ResManager.loadKDString("个税人员“{0}”银行账号为“{1}”的银行卡不存在或不可用。", "BankCardSplitter_0", "sit-itc-business", new Object[0]), bill.getString("person.number"), bankCardNum));
                continue;
            }
            // Two usable cards with the same number make the choice ambiguous, so the bill fails;
            // only a single match passes.
            if(importBankCards.size() > 1){
                batchResult.addFailItem(bill, MessageFormat.format(ResManager.loadKDString("个税人员“{0}”存在多张银行账号为“{1}”的银行卡。", "BankCardSplitter_1", "sit-itc-business", new Object[0]), bill.getString("person.number"), bankCardNum));
                continue;
            }
            DynamicObject bankCard = importBankCards.get(0);
            // Setting perbankcard here is what setValue later reads through to get the version id
            // and province.
            subEntityDyn.set("perbankcard", bankCard);
            successBills.add(bill);
        }
        return successBills;
    }

    @Override
    protected Map<String, String> getImportFields() {
        Map<String, String> importFields = super.getImportFields();
        // The card number is not copied as a plain field; the card is linked through perbankcard
        // instead.
        importFields.remove("bankcardnum");
        return importFields;
    }

    @Override
    protected void setValue(DynamicObject extraValue, DynamicObject localValue, Map<String, String> importFields, Set<String> nullFieldSet, TaxFileOpContext taxFileOpContext) {
        super.setValue(extraValue, localValue, importFields, nullFieldSet, taxFileOpContext);
        // Both reads go through localValue's perbankcard, so they must run after super.setValue
        // has copied the fields.
        localValue.set("perbankcardvid", localValue.getLong("perbankcard.sourcevid"));
        localValue.set("province", localValue.getLong("perbankcard.bankdeposit.province.id"));
    }
}
