// Stand-in for the HR base's HRPageCache: the page cache of a view, an in-memory map per page id.
package kd.hr.hbp.common.cache;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.host.Caches;

public class HRPageCache {

    private final Map<String, Object> map;

    public HRPageCache(IFormView view) {
        this.map = Caches.page(view.getPageId());
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(map.get(key));
    }
}
