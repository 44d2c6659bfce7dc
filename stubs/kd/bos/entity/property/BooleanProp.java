// Stand-in for the Cosmic platform's BooleanProp: a boolean field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
