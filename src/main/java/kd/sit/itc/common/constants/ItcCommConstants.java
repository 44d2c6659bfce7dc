/*
 * Holds shared constants, and the private constructor blocks instances.
 */
package kd.sit.itc.common.constants;

/**
 * 个税公共常量
 */
public class ItcCommConstants {

    /**
     * 所得项目：正常工资薪金所得
     */
    public static final Long NORMAL_SALARY_INCOME_ID = 1010L;

    private ItcCommConstants() {
    }
}
