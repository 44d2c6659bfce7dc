/*
 * Gives one shared instance of a split-algorithm parameter initializer, and the private
 * constructor allows no other instance.
 */
package kd.sit.itc.business.taxdata.model;

import kd.sit.sitbp.common.api.algo.SplitAlgoParamInitializer;

/**
 * 本地计算个税数据分摊算法的参数初始化器
 */
public class TaxDataSplitAlgoParamInitializer implements SplitAlgoParamInitializer {

    public static final TaxDataSplitAlgoParamInitializer INSTANCE = new TaxDataSplitAlgoParamInitializer();

    private TaxDataSplitAlgoParamInitializer() {
    }
}
