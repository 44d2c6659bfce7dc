// Host part of the stand-in platform: the one in-memory store of every entity's records, its id sequence and the JSON seed loader.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * Keeps every entity's records in process memory, one map per table, where a view's records share
 * the table of its entity. Records are keyed by id as a number, or as text when the id is not
 * numeric. save gives new records and their entry rows ids from one shared sequence and stores a
 * copy; load returns a copy, while peek and all hand out the stored objects for reading. seed
 * sends entities that are database tables to Database and builds the rest as objects, raising the
 * sequence past every seeded id.
 */
public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private static final AtomicLong SEQUENCE = new AtomicLong(1000000L);

    private static final List<DynamicObject> JOURNAL = new ArrayList<>();

    private DataStore() {
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] nextIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = nextId();
        }
        return ids;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(tableOf(entity), key -> new LinkedHashMap<>());
    }

    /**
     * The table of an entity: a view (metadata "@view <entity>") keeps its records in its entity's table.
     */
    private static String tableOf(String entity) {
        return EntityMetadataCache.exists(entity) ? EntityMetadataCache.getDataEntityType(entity).getName() : entity;
    }

    /**
     * A record's key in its table: its id as a number, or as text for the platform's records with text ids (schedules).
     */
    private static Object key(Object pk) {
        Object id = Values.toId(pk);
        try {
            return Values.toLong(id);
        } catch (NumberFormatException e) {
            return String.valueOf(id);
        }
    }

    /**
     * Writes a copy of the object (ids given to new objects and rows) and marks it as read from the store.
     */
    public static synchronized DynamicObject save(DynamicObject object) {
        assignIds(object);
        DynamicObject stored = copy(object, true);
        table(object.getDataEntityType().getName()).put(key(object.get("id")), stored);
        JOURNAL.add(stored);
        return object;
    }

    private static void assignIds(DynamicObject object) {
        if (Long.valueOf(0L).equals(key(object.get("id")))) {
            object.set("id", nextId());
        }
        object.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<Object, DynamicObject> table = TABLES.get(tableOf(entity));
        DynamicObject stored = table == null ? null : table.get(key(pk));
        return stored == null ? null : copy(stored, false);
    }

    /**
     * The stored object itself, for reading only.
     */
    public static synchronized DynamicObject peek(String entity, Object pk) {
        Map<Object, DynamicObject> table = TABLES.get(tableOf(entity));
        return table == null ? null : table.get(key(pk));
    }

    /**
     * A snapshot of the stored objects of an entity, for reading only.
     */
    public static synchronized List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> table = TABLES.get(tableOf(entity));
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        Map<Object, DynamicObject> table = table(entity);
        int count = 0;
        for (Object pk : pks) {
            if (table.remove(key(pk)) != null) {
                count++;
            }
        }
        return count;
    }

    public static synchronized void clear() {
        TABLES.clear();
        JOURNAL.clear();
        Database.clear();
    }

    /**
     * The records saved since the journal was last cleared (the example prints them).
     */
    public static synchronized List<DynamicObject> journal() {
        return new ArrayList<>(JOURNAL);
    }

    public static synchronized void clearJournal() {
        JOURNAL.clear();
    }

    public static DynamicObject copy(DynamicObject source, boolean forStore) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        target.getDataEntityState().setFromDatabase(true);
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                for (DynamicObject row : rows) {
                    copies.add(copy(row, forStore));
                }
                value = copies;
            } else if (value instanceof DynamicObject) {
                value = forStore ? Values.toLong(value) : value;
            } else if (value instanceof LocaleString) {
                LocaleString text = new OrmLocaleValue();
                text.putAll((LocaleString) value);
                value = text;
            }
            target.getValues().put(entry.getKey(), value);
        }
        return target;
    }

    /**
     * Loads a seed file: {"entity": [{...}, ...]}, references as ids, entries as arrays, dates as text.
     */
    public static void seed(InputStream in) throws IOException {
        JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        for (String entity : data.keySet()) {
            JSONArray records = data.getJSONArray(entity);
            if (!EntityMetadataCache.exists(entity) && Database.isTable(entity)) {
                for (int i = 0; i < records.size(); i++) {
                    Database.insert(entity, records.getJSONObject(i));
                    SEQUENCE.accumulateAndGet(records.getJSONObject(i).getLongValue("fid"), Math::max);
                }
                continue;
            }
            for (int i = 0; i < records.size(); i++) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
                DynamicObject object = fromJson(type, records.getJSONObject(i));
                DynamicObject stored = type.getName().equals(entity) ? null : load(entity, object.getPkValue());
                if (stored != null) {
                    // the fields a view's record gives join its entity's record
                    for (String key : records.getJSONObject(i).keySet()) {
                        stored.getValues().put(key, object.getValues().get(key));
                    }
                    object = stored;
                }
                bump(object);
                save(object);
            }
        }
    }

    private static void bump(DynamicObject object) {
        Object id = key(object.get("id"));
        if (id instanceof Long) {
            SEQUENCE.accumulateAndGet((Long) id, Math::max);
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject object = (DynamicObject) type.createInstance();
        for (String key : json.keySet()) {
            DynamicProperty property = type.getProperty(key);
            if (property == null) {
                throw new IllegalArgumentException("no field " + key + " in " + type.getName());
            }
            Object value = json.get(key);
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.size(); i++) {
                    DynamicObject row = fromJson(rows.getDynamicObjectType(), array.getJSONObject(i));
                    bump(row);
                    rows.add(row);
                }
                continue;
            }
            if (value != null) {
                if (property instanceof DateTimeProp) {
                    value = Values.toDate(value);
                } else if (property instanceof DecimalProp) {
                    value = Values.toDecimal(value);
                } else if (property instanceof MuliLangTextProp) {
                    value = new OrmLocaleValue(value.toString());
                } else if (!(property instanceof BasedataProp) && value instanceof Number
                        && "id".equals(property.getName())) {
                    value = ((Number) value).longValue();
                }
            }
            object.set(key, value);
        }
        return object;
    }
}
