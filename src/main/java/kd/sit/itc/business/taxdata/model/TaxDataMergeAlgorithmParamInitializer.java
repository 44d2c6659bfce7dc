/*
 * Gives one shared instance of a merge-algorithm parameter initializer, and the private
 * constructor allows no other instance.
 */
package kd.sit.itc.business.taxdata.model;

import kd.sit.sitbp.common.api.MergeAlgorithmParamInitializer;

/**
 * 个税数据合并算法的参数初始化器
 */
public class TaxDataMergeAlgorithmParamInitializer implements MergeAlgorithmParamInitializer {

    public static final TaxDataMergeAlgorithmParamInitializer INSTANCE = new TaxDataMergeAlgorithmParamInitializer();

    private TaxDataMergeAlgorithmParamInitializer() {
    }
}
