/*
 * Copies tax contact fields with the same blank-value rule as the base setValue. When the local
 * record was loaded from the database and its person's credential type is the identity card type,
 * it never overwrites idnumber, idtype or taxpayernum. Newly created records may receive every
 * field.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.enums.CredentialsTypeEnum;
import kd.sit.sitbp.common.model.TaxFileOpContext;

/**
 * description: 申报联络员
 */
public class TaxContactSplitter extends TaxFileBillAbstractSplitter {

    /**
     * Compared with local field codes, which are the values of importFields, not with the bill
     * field codes.
     */
    private final Set<String> dynamicForbidUpdateFields = Sets.newHashSet("idnumber", "idtype", "taxpayernum");

    @Override
    protected String getEntityCode() {
        return "itc_taxcontact";
    }

    @Override
    protected void setValue(DynamicObject extraValue, DynamicObject localValue, Map<String, String> importFields, Set<String> nullFieldSet, TaxFileOpContext taxFileOpContext) {
        boolean isUpdate = true;
        // An object not loaded from the database is new, so its identity fields may still be set.
        if(!localValue.getDataEntityState().getFromDatabase()){
            isUpdate = false;
        }
        if(CollectionUtils.isEmpty(nullFieldSet)){
            nullFieldSet = new HashSet<>(0);
        }
        for (Map.Entry<String, String> fieldEntry : importFields.entrySet()) {
            String fieldCode = fieldEntry.getValue();
            // Because of short-circuit evaluation, the person lookup runs only for existing
            // records, and it is repeated for each field.
            if (isUpdate && isIdentityCard(taxFileOpContext, localValue) && dynamicForbidUpdateFields.contains(fieldCode)) {
                continue;
            }
            String billFieldCode = fieldEntry.getKey();
            if(!nullFieldSet.contains(billFieldCode) && StringUtils.isEmpty(extraValue.getString(billFieldCode))){
                continue;
            }
            localValue.set(fieldCode, extraValue.get(billFieldCode));
        }
    }

    private boolean isIdentityCard(TaxFileOpContext taxFileOpContext, DynamicObject localValue) {
        boolean isIdentityCard = false;
        // Persons are looked up by the local record's taxfile id; a missing map or a missing
        // person yields false, so every field stays writable.
        Map<Long, DynamicObject> personDyns = taxFileOpContext.getInfo("iit_person");
        if (!CollectionUtils.isEmpty(personDyns)) {
            DynamicObject person = personDyns.get(localValue.getLong("taxfile.id"));
            if (person != null) {
                isIdentityCard = person.getLong("credentialstype.id") == CredentialsTypeEnum.IDENTITY_1010.getId();
            }
        }
        return isIdentityCard;
    }
}
