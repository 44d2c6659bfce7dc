// Stand-in for the SIT base's EffectLogger: logs how long each named step took, from start(key) to end(key).
package kd.sit.sitbp.common.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;

public class EffectLogger {

    private final String name;

    private final String traceId;

    private final Log log;

    private final Map<String, Long> starts = new ConcurrentHashMap<>();

    public EffectLogger(String name, String traceId, Log log) {
        this.name = name;
        this.traceId = traceId;
        this.log = log;
    }

    public void start(String key) {
        starts.put(key, System.currentTimeMillis());
    }

    public void end(String key) {
        Long start = starts.remove(key);
        if (start != null) {
            log.info("{} [{}] {} took {} ms", name, traceId, key, System.currentTimeMillis() - start);
        }
    }
}
