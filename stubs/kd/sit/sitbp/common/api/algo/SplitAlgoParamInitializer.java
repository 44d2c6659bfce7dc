// Stand-in for the SIT base's SplitAlgoParamInitializer: marks the parameters a split algorithm is prepared with (the SIT base calls no member of it that the app can see).
package kd.sit.sitbp.common.api.algo;

public interface SplitAlgoParamInitializer {
}
