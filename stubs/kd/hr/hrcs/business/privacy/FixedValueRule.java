// Stand-in for an anonymising rule class of the hrcs app: the anonymised value is the "value" of the rule's params ({"value": "..."}).
package kd.hr.hrcs.business.privacy;

import com.alibaba.fastjson.JSON;

public class FixedValueRule {

    public Object getPrivacyRuleResult(String params, Object data) {
        return params == null || params.trim().isEmpty() ? null : JSON.parseObject(params).getString("value");
    }
}
