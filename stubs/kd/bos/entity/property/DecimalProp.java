// Stand-in for the Cosmic platform's DecimalProp: a decimal field with its scale.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    private int scale = 10;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }
}
