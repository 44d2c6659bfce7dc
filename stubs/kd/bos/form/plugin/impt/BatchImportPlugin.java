// Stand-in for the Cosmic platform's BatchImportPlugin: the import framework's plugin base: reads each file (row 0: field keys, "entry.field" for entry fields; a row with no main field continues the record above as more entry rows), then saves the records in batches by the entity's save operation, matching existing ones by the key fields.
package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Query;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {

    protected static final Log log = LogFactory.getLog(BatchImportPlugin.class);

    protected ImportContext ctx;

    private String billFormId;

    private ImportLogger importLogger;

    public String getDefaultKeyFields() {
        return "";
    }

    public String getDefaultImportType() {
        return "new";
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    protected String getBillFormId() {
        return billFormId;
    }

    /**
     * Imports a file into the entity as the import framework does: resolveExcel, then importData (host use).
     */
    public ImportLogger importFile(String billFormId, String url) throws Throwable {
        this.billFormId = billFormId;
        this.ctx = new ImportContext(java.util.Collections.singletonList(url));
        this.importLogger = new ImportLogger(url);
        resolveExcel();
        importData();
        return importLogger;
    }

    protected void resolveExcel() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(billFormId);
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                new ExcelReader().read(in, new RecordReader(type, ctx.getDataQueue(url)));
            } catch (Exception e) {
                importLogger.log(0, ImportLogger.formatException(e)).fail();
            }
            ctx.setResolveComplete(url);
        }
    }

    protected void importData() throws Throwable {
        for (String url : ctx.getAllUrls()) {
            while (!ctx.getDataQueue(url).isEmpty()) {
                List<ImportBillData> batch = new ArrayList<>();
                ctx.getDataQueue(url).drainTo(batch, getBatchImportSize());
                beforeSave(batch, importLogger);
                save(batch, importLogger);
            }
        }
    }

    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(billFormId);
        List<DynamicObject> bills = new ArrayList<>(rowdatas.size());
        List<ImportBillData> sources = new ArrayList<>(rowdatas.size());
        for (ImportBillData rowdata : rowdatas) {
            try {
                bills.add(toBill(type, rowdata));
                sources.add(rowdata);
            } catch (KDBizException e) {
                logger.log(rowdata.getStartIndex(), e.getMessage()).fail();
            }
        }
        if (bills.isEmpty()) {
            return new ApiResult(false, null);
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", billFormId, bills.toArray(new DynamicObject[0]),
                OperateOption.create());
        List<ImportBillData> saved = new ArrayList<>(sources);
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            ImportBillData source = sources.get(((OperateErrorInfo) info).getDataEntityIndex());
            logger.log(source.getStartIndex(), info.getMessage()).fail();
            saved.remove(source);
        }
        for (ImportBillData source : saved) {
            logger.getDelRows().add(new int[]{source.getStartIndex(), source.getEndIndex()});
        }
        return new ApiResult(result.isSuccess(), result.getMessage());
    }

    private DynamicObject toBill(MainEntityType type, ImportBillData rowdata) {
        JSONObject data = rowdata.getData();
        QFilter keyFilter = null;
        for (String key : getDefaultKeyFields().split(",")) {
            if (!key.trim().isEmpty() && data.get(key.trim()) != null) {
                QFilter one = new QFilter(key.trim(), "=", toValue(type.getProperty(key.trim()), data.get(key.trim())));
                keyFilter = keyFilter == null ? one : keyFilter.and(one);
            }
        }
        List<DynamicObject> existing = keyFilter == null ? new ArrayList<>() : Query.find(billFormId, new QFilter[]{keyFilter}, null, 1);
        String importType = getDefaultImportType();
        if (!existing.isEmpty() && "new".equals(importType)) {
            throw new KDBizException("数据已存在。");
        }
        if (existing.isEmpty() && "override".equals(importType)) {
            throw new KDBizException("数据不存在，不能覆盖。");
        }
        DynamicObject bill = existing.isEmpty() ? (DynamicObject) type.createInstance() : existing.get(0);
        for (Map.Entry<String, Object> field : data.entrySet()) {
            IDataEntityProperty property = type.getProperty(field.getKey());
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(field.getKey());
                rows.clear();
                DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                for (Object row : (JSONArray) field.getValue()) {
                    DynamicObject entryRow = rows.addNew();
                    for (Map.Entry<String, Object> cell : ((JSONObject) row).entrySet()) {
                        entryRow.set(cell.getKey(), toValue(rowType.getProperty(cell.getKey()), cell.getValue()));
                    }
                }
            } else {
                bill.set(field.getKey(), toValue(property, field.getValue()));
            }
        }
        return bill;
    }

    /**
     * A cell's text as the field's value: a base data field takes the id of the record with that number.
     */
    private static Object toValue(IDataEntityProperty property, Object text) {
        if (!(property instanceof BasedataProp) || text == null) {
            return text;
        }
        String refEntity = ((BasedataProp) property).getBaseEntityId();
        List<DynamicObject> refs = Query.find(refEntity, new QFilter[]{new QFilter("number", "=", text)}, null, 1);
        if (refs.isEmpty()) {
            throw new KDBizException(property.getName() + "：编码为" + text + "的数据不存在。");
        }
        return refs.get(0).getPkValue();
    }

    /**
     * Turns the rows of a file into records: a row with a main field starts a record, entry cells add entry rows.
     */
    private static final class RecordReader extends SheetHandler {

        private final MainEntityType type;

        private final java.util.concurrent.LinkedBlockingQueue<ImportBillData> queue;

        private final ImportEntityMapping mapping = new ImportEntityMapping();

        private Map<Integer, String> keys;

        private ImportBillData current;

        private RecordReader(MainEntityType type, java.util.concurrent.LinkedBlockingQueue<ImportBillData> queue) {
            this.type = type;
            this.queue = queue;
        }

        @Override
        public void handleRow(ParsedRow row) {
            if (keys == null) {
                keys = row.getData();
                for (Map.Entry<Integer, String> key : keys.entrySet()) {
                    String[] parts = key.getValue().split("\\.", 2);
                    if (parts.length == 1) {
                        mapping.getCols().put(parts[0], new ImportEntityMapping.ColInfo(type.getProperty(parts[0]), key.getKey()));
                    } else {
                        DynamicObjectType rowType = ((EntryProp) type.getProperty(parts[0])).getDynamicCollectionItemPropertyType();
                        mapping.getEntries().computeIfAbsent(parts[0], entry -> new ImportEntityMapping()).getCols()
                                .put(parts[1], new ImportEntityMapping.ColInfo(rowType.getProperty(parts[1]), key.getKey()));
                    }
                }
                return;
            }
            if (row.isEmpty()) {
                return;
            }
            boolean newRecord = current == null;
            for (ImportEntityMapping.ColInfo col : mapping.getCols().values()) {
                newRecord |= row.getData().containsKey(col.getColNum());
            }
            if (newRecord) {
                JSONObject data = new JSONObject();
                for (Map.Entry<String, ImportEntityMapping.ColInfo> col : mapping.getCols().entrySet()) {
                    data.put(col.getKey(), row.getData().get(col.getValue().getColNum()));
                }
                current = new ImportBillData(data, row.getRowNum(), row.getRowNum(), mapping);
                queue.add(current);
            }
            current.setEndIndex(row.getRowNum());
            for (Map.Entry<String, ImportEntityMapping> entry : mapping.getEntries().entrySet()) {
                JSONObject entryRow = new JSONObject();
                boolean filled = false;
                for (Map.Entry<String, ImportEntityMapping.ColInfo> col : entry.getValue().getCols().entrySet()) {
                    String text = row.getData().get(col.getValue().getColNum());
                    entryRow.put(col.getKey(), text);
                    filled |= text != null;
                }
                JSONArray rows = (JSONArray) current.getData().computeIfAbsent(entry.getKey(), key -> new JSONArray());
                if (filled) {
                    rows.add(entryRow);
                }
            }
        }
    }
}
