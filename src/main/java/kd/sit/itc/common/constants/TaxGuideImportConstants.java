/*
 * Re-exposes the shared salary income id, so changing it in ItcCommConstants changes this value
 * too.
 */
package kd.sit.itc.common.constants;

/**
 * 个税任务引导导入常量
 */
public class TaxGuideImportConstants {

    /**
     * 所得项目：正常工资薪金所得
     */
    public static final Long NORMAL_SALARY_INCOME_ID = ItcCommConstants.NORMAL_SALARY_INCOME_ID;

    private TaxGuideImportConstants() {
    }
}
