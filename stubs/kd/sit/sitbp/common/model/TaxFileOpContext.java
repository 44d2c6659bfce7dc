// Stand-in for the SIT base's TaxFileOpContext: what an operation on tax files carries, its option variables and the records gathered per entity.
package kd.sit.sitbp.common.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class TaxFileOpContext {

    private final OperateOption option;

    private final Map<String, Map<Long, DynamicObject>> extraInfo = new HashMap<>();

    public TaxFileOpContext(OperateOption option) {
        this.option = option;
    }

    public String getOptionPara(String name) {
        return option == null ? null : option.getVariableValue(name);
    }

    public Map<String, Map<Long, DynamicObject>> getExtraInfo() {
        return extraInfo;
    }

    /**
     * The records of an entity gathered so far, null when none was added.
     */
    public Map<Long, DynamicObject> getInfo(String entity) {
        return extraInfo.get(entity);
    }

    public void addExtraInfo(String entity, Map<Long, DynamicObject> info) {
        Map<Long, DynamicObject> known = extraInfo.putIfAbsent(entity, info);
        if (known != null && known != info) {
            known.putAll(info);
        }
    }

    public void addExtraInfo(DynamicObject[] objects, Function<DynamicObject, Long> key) {
        for (DynamicObject object : objects) {
            extraInfo.computeIfAbsent(object.getDataEntityType().getName(), name -> new HashMap<>()).put(key.apply(object), object);
        }
    }
}
