// Stand-in for the SIT base's SplitInfo: a total split over sources by numerator / denominator, rounded to a scale.
package kd.sit.sitbp.common.model.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

public class SplitInfo {

    private BigDecimal totalValue;

    private BigDecimal ratioDenominator;

    private Map<String, BigDecimal> ratioNumeratorMap;

    private int scale;

    private String dataRound;

    public void setTotalValue(BigDecimal totalValue) {
        this.totalValue = totalValue;
    }

    public void setRatioDenominator(BigDecimal ratioDenominator) {
        this.ratioDenominator = ratioDenominator;
    }

    public void setRatioNumeratorMap(Map<String, BigDecimal> ratioNumeratorMap) {
        this.ratioNumeratorMap = ratioNumeratorMap;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setDataRound(String dataRound) {
        this.dataRound = dataRound;
    }

    /**
     * The share of one source (by its id); zero when the denominator is zero.
     */
    public BigDecimal shareOf(String srcId) {
        BigDecimal numerator = ratioNumeratorMap.get(srcId);
        if (totalValue == null || numerator == null || ratioDenominator == null || ratioDenominator.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return totalValue.multiply(numerator).divide(ratioDenominator, scale, RoundingMode.valueOf(dataRound));
    }
}
