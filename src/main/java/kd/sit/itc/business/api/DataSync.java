package kd.sit.itc.business.api;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public interface DataSync {
    /**
     * Shared logger for implementations. Interface fields are implicitly public static final, so
     * every implementation logs under the DataSync category.
     */
    Log LOGGER = LogFactory.getLog(DataSync.class);

    /**
     * 数据同步的业务标识
     */
    String getBusinessCode();

    /**
     * 匹配业务标识
     */
    boolean match(String businessCode);

    /**
     * 进行公式计算及处理数据, 返回需要回写前端的数据
     * @param keyValues 前端传的数据
     * @return 前端需要回写的数据
     */
    Map<String, Object> handleData(Map<String, Object> keyValues);

    /**
     * 进行公式计算及处理数据, 返回需要回写前端的数据
     * @param updateForm 本次更改的form
     * @param baseDatas 本次数据及保存之前的所有数据
     * @return 前端需要回写的数据
     */
    Map<String, Object> handleData(Map<String, Object> updateForm,
                                        Map<String, Object> baseDatas);


}
