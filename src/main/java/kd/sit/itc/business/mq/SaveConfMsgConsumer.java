/*
 * Consumes a message that lists data subject ids and, for each of two fixed application ids,
 * overwrites the matching privacy fields with anonymous rule results. onMessage checks the body
 * and then calls onMessageForOneApp for each application. That method fetches privacy relations
 * from the hrcs service and computes one value per relation by calling the rule's handleclass
 * through reflection. It groups the target fields by entity number, person field and field type,
 * then loads, overwrites and saves the matching records and reports completion back to hrcs.
 */
package kd.sit.itc.business.mq;

import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class SaveConfMsgConsumer implements MessageConsumer {

    private final static Log logger = LogFactory.getLog(SaveConfMsgConsumer.class);

    /**
     * 匹配的应用id列表，个税
     */
    private final static List<String> BIZAPPIDS = new ArrayList<>();

    static {
        // Each message is applied once per id added here, in insertion order.
        BIZAPPIDS.add("17/+CT1QBPNP");
        BIZAPPIDS.add("2AXKDRPJUQ77");
    }

    @Override
    public void onMessage(Object msg, String msgId, boolean resend, MessageAcker acker) {
        try {
            // The body is cast to a raw Map. A message of any other type throws
            // ClassCastException, which the catch below turns into a discard.
            Map body = (Map) msg;
            logger.info("SaveConfMsgConsumer.body:{}", body.toString());
            String bizAppId = (String) body.get("bizAppId");
            String dataSubjectIdType = (String) body.get("dataSubjectIdType");
            List dataSubjectIds = (List) body.get("dataSubjectIds");
            // A message missing bizAppId, dataSubjectIdType or ids returns before the acker is
            // called. bizAppId is read only for this check, because processing uses the fixed
            // list.
            if (StringUtils.isEmpty(bizAppId) || StringUtils.isEmpty(dataSubjectIdType) || CollectionUtils.isEmpty(dataSubjectIds)) {
                return;
            }
            RequestContext rc = RequestContext.get();
            logger.info("SaveConfMsgConsumer.TenantId:{},AccountId:{}", rc.getTenantId(), rc.getAccountId());
            logger.info("SaveConfMsgConsumer.msgId:{}", msgId);
            logger.info("SaveConfMsgConsumer.resend:{}", resend);

            // 逐个应用处理
            for (String bizApp : BIZAPPIDS) {
                // An exception in one application skips the remaining applications and the ack,
                // because it propagates to the outer catch.
                onMessageForOneApp(bizApp, dataSubjectIdType, dataSubjectIds);
            }

            // The ack comes only after every application has finished, including its saves.
            acker.ack(msgId);
        } catch (Throwable throwable) {
            // Because Throwable is caught, errors as well as exceptions lead to a discard plus a
            // log entry rather than an ack.
            acker.discard(msgId);
            logger.error("SaveConfMsgConsumer_Exception：", throwable);
        }
    }

    /**
     * 按单个应用的隐私保存配置，将匹配数据的隐私字段替换为匿名规则结果
     */
    private void onMessageForOneApp(String bizAppId, String dataSubjectIdType, List dataSubjectIds) {
        // 获取映射关系，key:数据实体编码,人员字段,人员字段类型
        DynamicObject[] privacyObjects = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPrivacyService", "getPrivacyRelation", new Object[] {bizAppId, dataSubjectIdType});
        // When there are no relations for this application and id type, nothing is changed and no
        // completion status is set.
        if (privacyObjects == null || privacyObjects.length == 0) {
            logger.info("No_Related_Privacy_Save_Config");
            return;
        }

        // The key is entityNumber,personField,personFieldType, and each value maps a privacy field
        // to its replacement value.
        Map<String, Map<String, Object>> ormMap = new HashMap<>(16);
        // 以隐私数据为单位获取需要修改的值及其存放位置
        for (DynamicObject priObj : privacyObjects) {
            DynamicObject anonymousRuleDy = priObj.getDynamicObject("anonymousid");
            String params = anonymousRuleDy.getString("params");
            String handleclass = anonymousRuleDy.getString("handleclass");
            // The rule value is computed once per relation and shared by all of its entries.
            // invoke returns null on any reflection failure, and that null is then written as the
            // field value.
            Object result = invoke(handleclass, "getPrivacyRuleResult", params, null);

            DynamicObjectCollection entrys = priObj.getDynamicObjectCollection("entityentry");
            if (CollectionUtils.isEmpty(entrys)) {
                continue;
            }
            for (DynamicObject entry : entrys) {
                DynamicObject privacyDyEntity = entry.getDynamicObject("entity");
                String privacyField = entry.getString("privacyfield");
                String personField = entry.getString("personfield");
                String personFieldType = entry.getString("personfieldtype");
                // Incomplete entries are skipped rather than failing the whole relation.
                if (Objects.isNull(privacyDyEntity) || StringUtils.isEmpty(privacyField) || StringUtils.isEmpty(personField) || StringUtils.isEmpty(personFieldType)) {
                    continue;
                }
                String key = getMapKey(privacyDyEntity.getString("number"), personField, personFieldType);
                // getOrDefault returns a fresh map for a new key, which is then put back, so a key
                // seen twice gathers fields. For example, the same key with field a from one
                // relation and b from another gives {a: r1, b: r2}, while a repeated field keeps
                // the later value.
                Map<String, Object> fieldMap = ormMap.getOrDefault(key, Maps.newHashMapWithExpectedSize(16));
                fieldMap.put(privacyField, result);
                ormMap.put(key, fieldMap);
            }
        }
        logger.info("ormMap:{}", ormMap.toString());
        // 以数据实体为单位获取数据进行修改
        for (Map.Entry<String, Map<String, Object>> ormEntry : ormMap.entrySet()) {
            // The key is split back on commas, so a comma inside any of its three parts would
            // shift these indexes.
            String[] split = ormEntry.getKey().split(",");
            HRBaseServiceHelper dataHelper = new HRBaseServiceHelper(split[0]);
            String field = split[1];
            // For a taxfile person field the filter goes through the person on the tax file. For
            // example, key x,taxfile,y filters on taxfile.person in the ids.
            if ("taxfile".equals(split[1])) { // 个税档案字段需按其人员过滤
                field = field + ".person";
            }
            // idTransformation returns the ids unchanged whatever the two id types are, so records
            // are matched on the ids exactly as sent.
            List personIds = idTransformation(dataSubjectIds, dataSubjectIdType, split[2]);
            QFilter dataFilter = new QFilter(field, "in", personIds);
            // All rows matching one key are loaded and later saved in a single batch.
            DynamicObject[] handleObjects = dataHelper.loadDynamicObjectArray(new QFilter[] {dataFilter});
            logger.info("handleObjects' length is {}", handleObjects.length);
            // 修改数据：根据每条隐私数据修改数据实体单一字段
            for (DynamicObject handleObject : handleObjects) {
                // 逐个替换实体中需要处理的字段
                for (Map.Entry<String, Object> fieldMap : ormEntry.getValue().entrySet()) {
                    String privacyField = fieldMap.getKey();
                    Object result = fieldMap.getValue();
                    // 判断字段是否是日期时间类型
                    if (handleObject.getDataEntityType().getProperties().get(privacyField) instanceof DateTimeProp) {
                        try {
                            Date date = result == null ? null : HRDateTimeUtils.parseDate(result.toString());
                            handleObject.set(privacyField, date);
                        } catch (ParseException exc) {
                            logger.error("setField error:field={},value={}", privacyField, result);
                        }
                    } else if (handleObject.get(privacyField) instanceof OrmLocaleValue) {
                        OrmLocaleValue multiValue = (OrmLocaleValue) handleObject.get(privacyField);
                        for (Map.Entry<String, String> entry : multiValue.entrySet()) {
                            multiValue.put(entry.getKey(), result == null ? null : result.toString());
                        }
                        handleObject.set(privacyField, multiValue);
                    } else {
                        // All other fields take the raw result object, including null.
                        handleObject.set(privacyField, result);
                    }
                }
            }
            // Saving happens once per entity key, so keys saved earlier stay saved if a later key
            // throws.
            dataHelper.save(handleObjects);
        }
        // 设置任务状态为已完成
        Object[] pk = (Object[]) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPrivacyService", "setExecStatueCompletedBatch",
                new Object[] {bizAppId, dataSubjectIdType, dataSubjectIds, new Date()});
        // The returned primary keys are compared by count with the input ids: an equal count means
        // full success, a smaller non-zero count is partial, and null or empty is failure. Every
        // case only logs.
        if (null != pk && pk.length == dataSubjectIds.size()) {
            logger.info("setExecStatueCompleted_success!");
        } else if (null != pk && 0 != pk.length) {
            logger.error("setExecStatueCompleted_Partial_success!hrcs_retaineddueperson_pk:{}", Arrays.toString(pk));
        } else {
            logger.error("setExecStatueCompleted_fail!");
        }
    }

    /**
     * Both branches return the input list, so the id types never change the ids used.
     */
    private List idTransformation(List dataSubjectIds, String dataSubjectIdType, String personFieldIdType) {
        if (dataSubjectIdType.equals(personFieldIdType)) {
            return dataSubjectIds;
        }
        return dataSubjectIds;
    }

    /**
     * Loads the class by name and creates it through its no-arg constructor on each call, then
     * calls methodName(String, Object). Every listed reflection failure, including exceptions
     * thrown by the target wrapped as InvocationTargetException, is logged and yields null. A null
     * class name throws NullPointerException, which is not caught here.
     */
    protected static Object invoke(String clazzName, String methodName, String params, Object data) {
        String errMsg = "SaveConfMsgConsumer invoke Class error :";
        try {
            Class clazz = Class.forName(clazzName);
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod(methodName, String.class, Object.class);
            return method.invoke(instance, params, data);
        } catch (ClassNotFoundException e) {
            logger.error("{} ClassNotFoundException: {}", errMsg, e);
        } catch (InstantiationException e) {
            logger.error("{} InstantiationException: {}", errMsg, e);
        } catch (IllegalAccessException e) {
            logger.error("{} IllegalAccessException: {}", errMsg, e);
        } catch (NoSuchMethodException e) {
            logger.error("{} NoSuchMethodException: {}", errMsg, e);
        } catch (SecurityException e) {
            logger.error("{} SecurityException: {}", errMsg, e);
        } catch (IllegalArgumentException e) {
            logger.error("{} IllegalArgumentException: {}", errMsg, e);
        } catch (InvocationTargetException e) {
            logger.error("{} InvocationTargetException: {}", errMsg, e);
        }
        return null;
    }

    /**
     * Joins three values with commas in a fixed locale. For example, (a, b, c) gives a,b,c, and a
     * null value appears as the text null.
     */
    private String getMapKey(Object... args) {
        return String.format(Locale.ROOT, "%s,%s,%s", args);
    }

}
