// Stand-in for the SIT base's Supplier: gives a value when asked.
package kd.sit.sitbp.common.api;

public interface Supplier<T> {

    T supply();
}
