/*
 * Gives one shared instance of a split-algorithm parameter initializer that adds no members beyond
 * what the interface supplies.
 */
package kd.sit.itc.business.taxdata.model;

import kd.sit.sitbp.common.api.algo.SplitAlgoParamInitializer;

/**
 * 导入个税结果分摊算法的参数初始化器
 */
public class ImportTaxDataSplitAlgoParamInitializer implements SplitAlgoParamInitializer {

    public static final ImportTaxDataSplitAlgoParamInitializer INSTANCE = new ImportTaxDataSplitAlgoParamInitializer();

    private ImportTaxDataSplitAlgoParamInitializer() {
    }
}
