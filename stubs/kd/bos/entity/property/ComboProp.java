// Stand-in for the Cosmic platform's ComboProp: a field holding one code of a list.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
