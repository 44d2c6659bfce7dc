// Stand-in for the SIT base's DataHolder: a value a method hands back through its argument.
package kd.sit.sitbp.common.util;

public class DataHolder<T> {

    private T value;

    public DataHolder(T value) {
        this.value = value;
    }

    public void set(T value) {
        this.value = value;
    }
}
