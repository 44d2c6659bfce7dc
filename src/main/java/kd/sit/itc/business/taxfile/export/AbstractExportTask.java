/*
 * Builds a cache key for export jobs and records an export's outcome in its log record.
 * getCacheKey only formats and truncates strings. logAll loads the bos_exportlog record by primary
 * key, sets the download URL, log text, exported row count, status and finish time on it, and
 * writes it back. A null key skips logAll entirely.
 */
package kd.sit.itc.business.taxfile.export;

import java.util.Date;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 导出任务基类
 */
public class AbstractExportTask {



    /**
     * 获取缓存Key，最长50个字符
     *
     * @param formId
     * @param pageId
     * @return key
     */
    public static String getCacheKey(String formId, String pageId) {

        String cacheKey = String.format("EXPORT_%s_%s", formId, pageId);
        // Keys are "EXPORT_" + formId + "_" + pageId cut to at most 50 characters: a 62-character
        // result keeps its first 50, and a 30-character one is kept whole.
        return cacheKey.substring(0, Math.min(cacheKey.length(), 50));
    }

    //记录导出情况和下载路径
    public static void logAll(Object pkId, String url, String data, int complete) {

        // Without a primary key there is no log record to load, so the call returns without
        // reading or writing anything.
        if (pkId == null) {
            return;
        }

        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");

        DynamicObject dyn = BusinessDataReader.loadSingle(pkId, objType);

        dyn.set("downloadurl", url);
        dyn.set("logs", data);
        //已导出条数
        dyn.set("complete", complete);
        // The status code and finish time are written in the same save as the URL and counts.
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());
        BusinessDataWriter.save((IDataEntityType) objType, new Object[]{dyn});

    }
}
