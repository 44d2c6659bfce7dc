/*
 * Marks each info-change record as changed when any tracked value's new id differs from its last
 * declared id, and logs the verdict for each tax file. Records are updated in place; nothing is
 * returned.
 */
package kd.sit.itc.business.taxtask;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.itc.common.model.changetypemodel.InfoChangeDo;
import kd.sit.itc.common.model.changetypemodel.OldNewValue;

/**
 * 判断纳税档案各信息的本次版本与上次申报版本相比是否发生了关键业务信息变动
 */
public class KeyBizInfoChangedHelper {

    private static final Log LOGGER = LogFactory.getLog(KeyBizInfoChangedHelper.class);

    private KeyBizInfoChangedHelper() {
    }

    public static void judgeKeyBizInfoChanged(List<InfoChangeDo> infoChangeDos) {
        for (InfoChangeDo infoChangeDo : infoChangeDos) {
            // Starts as unchanged, so a record whose data is null or empty is set to false.
            boolean changed = false;
            Map<String, OldNewValue> data = infoChangeDo.getData();
            if (data != null) {
                for (OldNewValue value : data.values()) {
                    // Objects.equals treats two nulls as equal, so null to null is no change while
                    // null to 5 is a change.
                    if (!Objects.equals(value.getLastId(), value.getNewId())) {
                        changed = true;
                        break;
                    }
                }
            }
            infoChangeDo.setInfoChange(changed);
            LOGGER.info("judgeKeyBizInfoChanged taxFileBoId is {}, infoChange is {}", infoChangeDo.getTaxFileBoId(), changed);
        }
    }
}
