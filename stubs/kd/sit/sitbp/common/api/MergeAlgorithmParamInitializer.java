// Stand-in for the SIT base's MergeAlgorithmParamInitializer: marks the parameters a merge algorithm is prepared with (the SIT base calls no member of it that the app can see).
package kd.sit.sitbp.common.api;

public interface MergeAlgorithmParamInitializer {
}
