/*
 * Parses the data sheet of a tax-result import and passes each non-empty data row to a consumer
 * through the blocking queue taken from the config. handleRow does nothing while the suspend flag
 * is set in the app cache. Rows below the header are resolved through
 * TaxResultImportEntityMapping, their errors are logged against the one-based row, and one
 * ImportBillData per row is enqueued. endDocument marks the config complete, so the consumer can
 * tell no more rows will come.
 */
package kd.sit.itc.business.taxfile.imports.sheethandler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.itc.business.taxtaskguide.imports.TaxResultImportConfig;
import kd.sit.itc.business.taxtaskguide.imports.TaxResultImportEntityMapping;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class TaxResultImportSheetHandler extends SheetHandler {
    private static Log log = LogFactory.getLog(TaxResultImportSheetHandler.class);
    private TaxResultImportConfig conf;
    private String url;
    /**
     * Row span after which lastStartRowNum advances.
     */
    public static final int BATCH_IMPORT_SIZE = 500;
    private LinkedBlockingQueue<ImportBillData> dataQueue;
    private int startRowNum = 0;
    private int lastStartRowNum = 0;
    private ParsedRow currentRow;
    private JSONObject data;

    public TaxResultImportSheetHandler(TaxResultImportConfig conf) {
        this.conf = conf;
        this.url = conf.getUrl();
        this.dataQueue = conf.getDataQueue();
    }

    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    @Override
    public void handleRow(ParsedRow parsedRow) {
        String appId = EntityMetadataCache.getDataEntityType("itc_taxdata").getAppId();
        // Read on every row: a matching suspend value makes this and each later row a no-op.
        String suspendCache = AppCache.get(appId).get("IMPT_SUSPEND_itc_taxdata", String.class);
        if (StringUtils.isNotBlank(suspendCache) && "IMPT_SUSPEND_itc_taxdata".equals(suspendCache)) {
            return;
        }
        currentRow = parsedRow;
        int currRowIndex = parsedRow.getRowNum();
        ImportLogger importLogger = conf.getImportLogger();
        importLogger.setRowIndex(currRowIndex);

        // Rows at or above the header produce no data; empty rows below it are skipped entirely.
        if (currRowIndex > conf.getHeaderLineNumber()) {
            if (!parsedRow.isEmpty()) {
                data = new JSONObject();
                startRowNum = currRowIndex;
                // Fills data in place and returns error messages; a row with errors is still
                // enqueued.
                Set<String> errMsgs = TaxResultImportEntityMapping.resolveDataRow(parsedRow, data, conf);
                if (!errMsgs.isEmpty()) {
                    List<ImportLogger.ImportLog> msg = new ArrayList<>(errMsgs.size());
                    errMsgs.forEach(errMsg -> msg.add(new ImportLogger.ImportLog("", errMsg)));
                    // Errors are logged under the one-based row number.
                    importLogger.logAll(currRowIndex + 1, msg);
                }

                // Keeps lastRowIndex at the highest one-based data row seen.
                if (currRowIndex + 1 > importLogger.getLastRowIndex()) {
                    importLogger.setLastRowIndex(currRowIndex + 1);
                }

                // Each bill covers one row: start and end are both the current index.
                addBillData(new ImportBillData(data, startRowNum, currRowIndex, null));
                log.info("{}...import analyze Excel first data：", conf.getFormView().getPageId());
                importLogger.setRowIndex(currRowIndex);
            }
        }

        // At the header, lastRowIndex starts from getRowCount(); data rows only ever raise it.
        if (currRowIndex == conf.getHeaderLineNumber()) {
            importLogger.setLastRowIndex(getRowCount());
        }
    }

    private void addBillData(ImportBillData billData) {
        try {
            // put blocks while the queue is full, so parsing waits for the consumer; any failure,
            // interruption included, is rethrown.
            dataQueue.put(billData);
        } catch (Throwable e) {
            log.error("error。", e);
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("解析线程异常。", "TaxResultImportSheetHandler_0", "sit-itc-business")));
        }

        // The first bill sets the boundary to its end index, which then moves only when a row is
        // 500 or more beyond it: 2, then 502, then 1002.
        if (lastStartRowNum == 0 || billData.getEndIndex() - lastStartRowNum >= BATCH_IMPORT_SIZE) {
            lastStartRowNum = billData.getEndIndex();
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // The interrupt flag is true when at least one row got past the suspend check.
        setInterrupt(currentRow != null);
        // Signals that parsing has finished.
        conf.setComplete(true);
        log.info("{}...doAfterAllAnalysed...", conf.getFormView().getPageId());
    }

}
