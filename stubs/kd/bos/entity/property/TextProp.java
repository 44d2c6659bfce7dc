// Stand-in for the Cosmic platform's TextProp: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
