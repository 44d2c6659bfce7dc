// Stand-in for the Cosmic platform's OperationServiceImpl: runs an operation on records of the in-memory store (save, saveafteraudit, submit, unsubmit, audit, delete) with the platform's status checks, then what the host set as the operation's plugins; a new versioned record is its own business object (boid = id) and its current version.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;

public class OperationServiceImpl {

    private static final Map<String, BiConsumer<List<DynamicObject>, OperateOption>> PLUGINS = new ConcurrentHashMap<>();

    /**
     * Sets what the operation plugins of an entity's operation do once the operation has stored its records, as the
     * entity's form metadata registers them; null takes them away (host use).
     */
    public static void setPlugin(String entity, String operationKey, BiConsumer<List<DynamicObject>, OperateOption> plugin) {
        if (plugin == null) {
            PLUGINS.remove(entity + "/" + operationKey);
        } else {
            PLUGINS.put(entity + "/" + operationKey, plugin);
        }
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> done = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject object = dataEntities[i];
            String error = run(operationKey, object);
            if (error == null) {
                result.getSuccessPkIds().add(object.getPkValue());
                done.add(object);
            } else {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(object.getPkValue(), error, i));
            }
        }
        if (!done.isEmpty() && PLUGINS.containsKey(done.get(0).getDataEntityType().getName() + "/" + operationKey)) {
            PLUGINS.get(done.get(0).getDataEntityType().getName() + "/" + operationKey).accept(done, option);
        }
        return result;
    }

    private static String run(String operationKey, DynamicObject object) {
        String status = object.getDataEntityType().getProperty("status") == null ? null : object.getString("status");
        switch (operationKey) {
            case "save":
                break;
            case "saveafteraudit":
                if (!"C".equals(status)) {
                    return "数据不是已审核状态，不能审核后保存。";
                }
                break;
            case "submit":
                if (!"A".equals(status)) {
                    return "数据不是暂存状态，不能提交。";
                }
                object.set("status", "B");
                break;
            case "unsubmit":
            case "audit":
                if (!"B".equals(status)) {
                    return "数据不是已提交状态，不能" + ("audit".equals(operationKey) ? "审核。" : "撤销。");
                }
                object.set("status", "audit".equals(operationKey) ? "C" : "A");
                break;
            case "delete":
                DataStore.delete(object.getDataEntityType().getName(), Collections.singleton(object.getPkValue()));
                return null;
            default:
                return "没有操作" + operationKey;
        }
        if (object.getLong("id") == 0L) {
            object.set("id", DataStore.nextId());
        }
        if (object.getDataEntityType().getProperty("boid") != null && object.getLong("boid") == 0L) {
            object.set("boid", object.getPkValue());
            if (object.getDataEntityType().getProperty("iscurrentversion") != null) {
                object.set("iscurrentversion", Boolean.TRUE);
            }
        }
        DataStore.save(object);
        return null;
    }
}
