/*
 * Fallback DataSync that reports the DEFAULT_DATASYNC code, matches no business code and returns
 * null from both handleData forms. Callers that get it from BaseDataSync must therefore handle
 * null results.
 */
package kd.sit.itc.business.datasync;

import java.util.Map;

/**
 * DataSync的默认实现，将它的实例保存到{@link BaseDataSync}中
 * <p>都不能算是实现，所有方法都是空的，相当于什么都没做</p>
 */
public class DefaultDataSyncImpl extends BaseDataSync {
    private static final String BUSINESS_CODE = "DEFAULT_DATASYNC";

    /**
     * If this class is initialized before BaseDataSync, the superclass registry block runs while
     * this field is still null.
     */
    public static final DefaultDataSyncImpl DEFAULT = new DefaultDataSyncImpl();

    @Override
    public String getBusinessCode() {
        return BUSINESS_CODE;
    }

    @Override
    public boolean match(String businessCode) {
        return false;
    }

    /**
     * 空实现，始终返回null
     */
    @Override
    public Map<String, Object> handleData(Map<String, Object> params) {
        return null;
    }

    /**
     * 空实现，始终返回null
     */
    @Override
    public Map<String, Object> handleData(Map<String, Object> commonDataMap, Map<String, Object> taskDataMap) {
        return null;
    }
}
