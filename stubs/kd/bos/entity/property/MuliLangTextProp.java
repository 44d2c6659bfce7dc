// Stand-in for the Cosmic platform's MuliLangTextProp: a multi-language text field.
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
