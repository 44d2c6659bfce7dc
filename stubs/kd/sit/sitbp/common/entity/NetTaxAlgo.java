// Stand-in for the SIT base's NetTaxAlgo: the net-tax formula of a tax category (sitbs_nettaxalgo).
package kd.sit.sitbp.common.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class NetTaxAlgo {

    private final String expression;

    public NetTaxAlgo(DynamicObject data) {
        this.expression = data.getString("expression");
    }

    public String getExpression() {
        return expression;
    }
}
