// Stand-in for the SIT base's NetTaxAlgo: the net-tax formula of a tax category (sitbs_nettaxalgo).
package kd.sit.sitbp.common.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class NetTaxAlgo {

    private final long taxCategoryId;

    private final String expression;

    public NetTaxAlgo(DynamicObject data) {
        this.taxCategoryId = data.getLong("taxcategory.id");
        this.expression = data.getString("expression");
    }

    public long getTaxCategoryId() {
        return taxCategoryId;
    }

    public String getExpression() {
        return expression;
    }
}
