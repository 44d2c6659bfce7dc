// Stand-in for the SIT base's KeyGenerator: the key of a data object.
package kd.sit.sitbp.common.api;

public interface KeyGenerator<K, T> {

    K genKey(T data);

    /**
     * Keys a record by its id.
     */
    KeyGenerator<Long, kd.bos.dataentity.entity.DynamicObject> DYNAMIC_OBJ_GENERATOR = data -> data.getLong("id");
}
