// Stand-in for the Cosmic platform's DynamicObject: one record of an entity, with typed getters, dotted paths and references read from the in-memory store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.host.DataStore;
import kd.bos.host.Values;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    private Object parent;

    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    /**
     * The raw values by field name, references as ids or objects (host use).
     */
    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && type.isOpen()) {
            property = new DynamicProperty();
            property.setName(name);
            type.addProperty(property);
        }
        return property;
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    return ((DynamicObject) head).get(name.substring(dot + 1));
                }
                if (head == null || head instanceof DynamicObjectCollection) {
                    return null;
                }
            }
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                return Values.toId(values.get(type.getProperty(name.substring(0, name.length() - 3)).getName()));
            }
            if (type.isOpen()) {
                return null;
            }
            throw new IllegalArgumentException("no field " + name + " in " + type.getName());
        }
        String key = property.getName();
        Object value = values.get(key);
        if (property instanceof BasedataProp) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            long id = Values.toLong(value);
            if (id == 0) {
                return null;
            }
            DynamicObject ref = DataStore.load(((BasedataProp) property).getBaseEntityId(), id);
            if (ref == null) {
                String refEntity = ((BasedataProp) property).getBaseEntityId();
                DynamicObjectType refType = EntityMetadataCache.exists(refEntity)
                        ? EntityMetadataCache.getDataEntityType(refEntity) : openType(refEntity);
                ref = new DynamicObject(refType);
                ref.set("id", id);
            }
            values.put(key, ref);
            return ref;
        }
        if (property instanceof EntryProp && value == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                    ((EntryProp) property).getDynamicCollectionItemPropertyType(), this);
            values.put(key, rows);
            return rows;
        }
        return value;
    }

    private static DynamicObjectType openType(String name) {
        DynamicObjectType open = new DynamicObjectType(name);
        open.setOpen(true);
        LongProp id = new LongProp();
        id.setName("id");
        open.addProperty(id);
        return open;
    }

    public Object get(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty property = property(name);
        if (property == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
                ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
                return;
            }
            throw new IllegalArgumentException("no field " + name + " in " + type.getName());
        }
        if (property instanceof EntryProp && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                    ((EntryProp) property).getDynamicCollectionItemPropertyType(), this);
            rows.addAll((DynamicObjectCollection) value);
            value = rows;
        } else if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = Values.toLong(value);
        } else if (property instanceof LongProp && value instanceof Number) {
            value = ((Number) value).longValue();
        }
        values.put(property.getName(), value);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Values.toDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value == null ? null : value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
