// Stand-in for the HR base's HRBaseServiceHelper: reads and writes one entity's records in the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return generateEmptyDynamicObject(entityName);
    }

    public DynamicObject generateEmptyDynamicObject(String entity) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entity).createInstance();
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null, -1);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return query(fields, filters, orderBy, -1);
    }

    /**
     * The fields argument is ignored in this stub, so each found record comes back whole, whereas
     * the HR base loads only the listed fields.
     */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        return Query.find(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return query(null, filters, orderBy, -1);
    }

    /**
     * Fields is ignored here too, and the record is looked up by primary key alone.
     */
    public DynamicObject queryOne(String fields, Object pk) {
        return DataStore.load(entityName, pk);
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return queryOne(fields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return queryOne(fields, filters, null);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters, String orderBy) {
        DynamicObject[] found = query(fields, filters, orderBy, 1);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        return Query.rows(entityName, fields, filters, orderBy, -1);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters).toArray(new DynamicObject[0]);
    }

    /**
     * The algoKey argument is ignored in this stub, unlike the HR base, which passes it on to name
     * the query's DataSet.
     */
    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        return Query.dataSet(entityName, fields, filters, null, -1);
    }

    public DynamicObject loadSingle(Object pk) {
        return DataStore.load(entityName, pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return loadDynamicObjectArray(entityName, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(String entity, QFilter[] filters) {
        return Query.find(entity, filters, null, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> found = Query.find(entityName, filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public boolean isExists(QFilter[] filters) {
        return !Query.find(entityName, filters, null, 1).isEmpty();
    }

    public int count(String entity, QFilter[] filters) {
        return Query.find(entity, filters, null, -1).size();
    }

    /**
     * Saves each object under its own entity.
     */
    public Object[] save(DynamicObject[] objects) {
        List<Object> ids = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            ids.add(DataStore.save(object).getPkValue());
        }
        return ids.toArray();
    }

    public Object saveOne(DynamicObject object) {
        return DataStore.save(object).getPkValue();
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void updateOne(DynamicObject object) {
        saveOne(object);
    }

    public void delete(Object[] pks) {
        DataStore.delete(entityName, Arrays.asList(pks));
    }

    public void deleteByFilter(QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : Query.find(entityName, filters, null, -1)) {
            ids.add(object.getPkValue());
        }
        DataStore.delete(entityName, ids);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne(null, filters, null);
    }
}
