// Stand-in for the Cosmic platform's ImportContext: the files of an import, whether each is read, and the records read from each waiting to be saved.
package kd.bos.form.plugin.impt;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class ImportContext {

    private final Map<String, LinkedBlockingQueue<ImportBillData>> queues = new LinkedHashMap<>();

    private final Set<String> resolved = ConcurrentHashMap.newKeySet();

    public ImportContext(Collection<String> urls) {
        for (String url : urls) {
            queues.put(url, new LinkedBlockingQueue<>());
        }
    }

    public Collection<String> getAllUrls() {
        return queues.keySet();
    }

    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }

    void setResolveComplete(String url) {
        resolved.add(url);
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return queues.get(url);
    }
}
