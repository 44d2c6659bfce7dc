// Stand-in for the Cosmic platform's EntityMetadataCache: entity types read from src/main/resources/metadata/<entity>.txt, with query entities (@query, @join, @select lines) and views of another entity's records (@view).
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            TYPES.putIfAbsent(entityName, load(entityName));
            type = TYPES.get(entityName);
        }
        return type;
    }

    /**
     * Whether the app ships metadata for the entity.
     */
    public static boolean exists(String entityName) {
        return TYPES.containsKey(entityName) || resource(entityName) != null;
    }

    private static InputStream resource(String entityName) {
        return EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".txt");
    }

    private static MainEntityType load(String entityName) {
        InputStream in = resource(entityName);
        if (in == null) {
            throw new IllegalArgumentException("no metadata for entity " + entityName);
        }
        MainEntityType type = new BasedataEntityType(entityName);
        type.addProperty(newProperty("id", "long", null));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 2 || parts[0].startsWith("#")) {
                    continue;
                }
                if ("@view".equals(parts[0])) {
                    return getDataEntityType(parts[1]);
                }
                if ("@query".equals(parts[0])) {
                    type = new QueryEntityType(entityName, parts[1]);
                    continue;
                }
                if ("@join".equals(parts[0])) {
                    ((QueryEntityType) type).addJoin(parts[1], parts[2]);
                    continue;
                }
                if ("@select".equals(parts[0])) {
                    ((QueryEntityType) type).addSelect(parts[1], parts.length > 2 ? parts[2] : parts[1]);
                    continue;
                }
                DynamicObjectType owner = type;
                String field = parts[0];
                int dot = field.indexOf('.');
                if (dot > 0) {
                    owner = ((EntryProp) type.getProperty(field.substring(0, dot))).getDynamicCollectionItemPropertyType();
                    field = field.substring(dot + 1);
                }
                owner.addProperty(newProperty(field, parts[1], parts.length > 2 ? parts[2] : null));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return type;
    }

    private static DynamicProperty newProperty(String name, String kind, String refEntity) {
        DynamicProperty property;
        switch (kind) {
            case "text":
                property = new TextProp();
                break;
            case "muli":
                property = new MuliLangTextProp();
                break;
            case "int":
                property = new IntegerProp();
                break;
            case "long":
                property = new LongProp();
                break;
            case "decimal":
                property = new DecimalProp();
                break;
            case "bool":
                property = new BooleanProp();
                break;
            case "date":
                property = new DateProp();
                break;
            case "datetime":
                property = new DateTimeProp();
                break;
            case "combo":
                property = new ComboProp(refEntity);
                break;
            case "basedata":
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setBaseEntityId(refEntity);
                property = basedataProp;
                break;
            case "entry":
                EntryProp entryProp = new EntryProp();
                EntityType itemType = new EntityType(name);
                itemType.addProperty(newProperty("id", "long", null));
                entryProp.setDynamicCollectionItemPropertyType(itemType);
                property = entryProp;
                break;
            default:
                throw new IllegalArgumentException("unknown field type " + kind + " of " + name);
        }
        property.setName(name);
        return property;
    }
}
