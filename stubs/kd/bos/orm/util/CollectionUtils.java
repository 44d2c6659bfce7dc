// Stand-in for the Cosmic platform's kd.bos.orm.util.CollectionUtils.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> items) {
        return items == null || items.isEmpty();
    }
}
