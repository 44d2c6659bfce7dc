// Stand-in for the Cosmic platform's IntegerProp: a integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
