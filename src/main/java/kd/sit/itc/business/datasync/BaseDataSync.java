/*
 * Keeps a static registry of every DataSync implementation found by ServiceLoader, keyed by
 * business code, then adds the default implementation, and serves lookups by code.
 */
package kd.sit.itc.business.datasync;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.dataentity.utils.StringUtils;
import kd.sit.itc.business.api.DataSync;

/**
 * 通过{@link ServiceLoader}查找所有实现了{@link DataSync}接口的服务，并按业务编码保存其实例。
 * <p>
 * 简单的理解就是，ServiceLoader可以查找继承或者实现自同一个父类或者接口的所有实现类，并且得到实例。
 */
public abstract class BaseDataSync implements DataSync {
    private static final Map<String, DataSync> SERVICE_MAP = new HashMap<>(16);

    static {
        ServiceLoader<DataSync> serviceLoader = ServiceLoader.load(DataSync.class);
        for (DataSync service : serviceLoader) {
            // A later service with the same business code replaces an earlier one. The default
            // entry is put last, so it wins over any loaded service that reports the same code.
            SERVICE_MAP.put(service.getBusinessCode(), service);
        }
        // DEFAULT is still null here when DefaultDataSyncImpl's own class initialization triggered
        // this superclass block first, so a fresh instance is created in that case.
        DataSync defaultSync = DefaultDataSyncImpl.DEFAULT == null ? new DefaultDataSyncImpl() : DefaultDataSyncImpl.DEFAULT;
        SERVICE_MAP.put(defaultSync.getBusinessCode(), defaultSync);
    }

    /**
     * 根据业务编码获取对应实现，编码为空时返回null
     */
    public static DataSync getService(String businessCode) {
        // A null or blank code returns null without touching the map, and an unknown code also
        // yields null.
        if (StringUtils.isNotBlank(businessCode)) {
            return SERVICE_MAP.get(businessCode);
        }
        return null;
    }

}
