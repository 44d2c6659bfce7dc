// Stand-in for the SIT base's KeyGenerator: the key of a data object.
package kd.sit.sitbp.common.api;

public interface KeyGenerator<K, T> {

    K genKey(T data);
}
