// Stand-in for the SIT base's DataFilter: whether a data object is kept.
package kd.sit.sitbp.common.api;

public interface DataFilter<T> {

    boolean accept(T data);
}
