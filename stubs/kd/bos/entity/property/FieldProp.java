// Stand-in for the Cosmic platform's FieldProp: a simple field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }
}
