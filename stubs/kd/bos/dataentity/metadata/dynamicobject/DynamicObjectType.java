// Stand-in for the Cosmic platform's DynamicObjectType: the fields of an entity or entry, from the app's metadata files.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private String name;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    /**
     * An open type takes any field that is set on it (rows of a query).
     */
    private boolean open;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public Object createInstance() {
        DynamicObject object = new DynamicObject(this);
        for (IDataEntityProperty property : properties) {
            Object defaultValue = ((DynamicProperty) property).getDefaultValue();
            if (defaultValue != null) {
                object.set(property.getName(), defaultValue);
            }
        }
        return object;
    }
}
