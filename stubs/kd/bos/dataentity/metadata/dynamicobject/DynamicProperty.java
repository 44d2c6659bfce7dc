// Stand-in for the Cosmic platform's DynamicProperty: a named field of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private String name;

    private IDataEntityType parent;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The alias is dropped here, unlike the platform, which stores it.
     */
    public void setAlias(String alias) {
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    /**
     * The value a new object holds in this field.
     */
    public Object getDefaultValue() {
        return null;
    }
}
