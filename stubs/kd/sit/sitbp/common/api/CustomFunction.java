// Stand-in for the SIT base's CustomFunction: extra saving logic run inside a save.
package kd.sit.sitbp.common.api;

@FunctionalInterface
public interface CustomFunction {

    void apply();
}
