// Stand-in for the Cosmic platform's LongProp: a long field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
