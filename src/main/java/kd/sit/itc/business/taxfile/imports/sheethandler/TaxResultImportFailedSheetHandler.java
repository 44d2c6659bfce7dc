/*
 * Rebuilds an Excel workbook of the rows that failed import and uploads it, recording its URL on
 * the import logger. Each written row has its merged error text in column 0 and the original cells
 * shifted one column right. handleRow runs once per parsed row: the header row creates the
 * streaming workbook, rows listed in the logger's deleted rows count as succeeded and are skipped,
 * and every other row is written at cursorRowNum. Cell styles are built once per distinct format,
 * background, colour and alignment, then cached. endDocument writes, stores and uploads the file,
 * then clears the fields, so an instance serves one import only.
 */
package kd.sit.itc.business.taxfile.imports.sheethandler;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.sit.itc.business.taxtaskguide.imports.TaxResultImportConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.xml.sax.SAXException;

public class TaxResultImportFailedSheetHandler extends SheetHandler {
    private static Log log = LogFactory.getLog(TaxResultImportFailedSheetHandler.class);
    /**
     * Created when the header row arrives and null until then; endDocument uses the null to skip
     * output.
     */
    private SXSSFWorkbook book;
    private SXSSFSheet sheet;
    /**
     * Styles keyed by the composite string built in getCellStyle; each belongs to book.
     */
    private Map<String, CellStyle> styles = new HashMap<>();
    private TaxResultImportConfig conf;
    private FileService service;
    private ImportLogger importLogger;
    /**
     * Zero-based index of the next output row. It lags the source row index because succeeded rows
     * are skipped.
     */
    private int cursorRowNum;
    private ParsedRow currentRow;
    /**
     * Maps merged error text already written to the one-based output row that first showed it.
     */
    private Map<String, Integer> logsHash = new HashMap<>();

    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    public TaxResultImportFailedSheetHandler(TaxResultImportConfig conf, FileService service) {
        this.conf = conf;
        this.importLogger = conf.getImportLogger();
        this.service = service;
        // Sorts deleted rows ascending by their first element, which isRowSucceed compares with
        // the one-based row number.
        this.importLogger.getDelRows().sort((o1, o2) -> o1[0] - o2[0]);
        this.cursorRowNum = 0; // 从0开始
    }

    /**
     * 每导入一行数据，处理一次
     */
    @Override
    public void handleRow(ParsedRow row) {
        currentRow = row;
        int currRowIndex = row.getRowNum();
        if (currRowIndex == conf.getHeaderLineNumber()) {
            // The streaming workbook keeps at most 1000 rows in memory and flushes older rows to
            // compressed temp files. Column 0 is widened for the error text.
            this.book = new SXSSFWorkbook(1000);
            this.book.setCompressTempFiles(true);
            this.sheet = book.createSheet("sheet1");
            sheet.setColumnWidth(0, 10000);
        }
        // Deleted rows are matched by the one-based number (index + 1). A match means the row
        // imported and gets no output.
        if (isRowSucceed(importLogger.getDelRows(), currRowIndex + 1)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<ImportLogger.ImportLog> logs = importLogger.getLogCache().get(currRowIndex);
        if (logs != null && !logs.isEmpty()) {
            sb.setLength(0);
            for (ImportLogger.ImportLog log : logs) {
                sb.append(log).append("\n\t");
                // Caps the merged text at 4000 characters. For example, 4050 characters become the
                // first 3997 plus "...", and any remaining logs are dropped. The check runs after
                // each append, so at least one whole log is always added.
                if (sb.length() > 4000) {
                    sb.replace(3997, 4000, "...").setLength(4000);
                    break;
                }
            }
            String mergeLogStr = sb.toString();
            Integer logCursorRow = logsHash.get(mergeLogStr);
            // Repeated text becomes a note that it is the same as the first output row. For
            // example, text first written at cursor 4 was stored as 5, so a later duplicate shows
            // row 5. The row's cached log list is also replaced with that single message.
            if (logCursorRow!=null){ // 曾经记录过这个日志
                //如果日志是同样的，那么仅仅插入导入模板的行号
                mergeLogStr = String.format(Locale.ROOT,ResManager.loadKDString("同第%s行","TaxResultImportFailedSheetHandler_0","sit-itc-business"),logCursorRow);
                logs.clear(); //只要字符串联接
                logs.add(new ImportLogger.ImportLog(mergeLogStr)); // 单个字符串
            } else
                logsHash.put(mergeLogStr,cursorRowNum+1);
            // Error text is written in red font in column 0 of the current output row.
            SXSSFCell cell = getRow(this.sheet, cursorRowNum).createCell(0);
            JSONObject styleObj = new JSONObject();
            styleObj.put("color", IndexedColors.RED.getIndex());
            cell.setCellStyle(getCellStyle(styleObj));
            cell.setCellValue(mergeLogStr);
        }
        // 处理每一行，写入单元格
        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            // Per-column style object from the parsed row; the header branch changes it in place.
            JSONObject styleObj = (JSONObject) currentRow.getStyles().get(entry.getKey()); // 写入的单元格范式
            SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(entry.getKey() + 1);
            // For row index 0 the cell gets a grey fill, and a red font when its name starts with
            // "*". Column width comes from the UTF-8 byte length: a 6-byte title gives 6*2*160 =
            // 1920 width units.
            if (currRowIndex == 0) {
                styleObj.put("bg", Short.valueOf(IndexedColors.GREY_25_PERCENT.getIndex()));
                if (entry.getValue().startsWith("*"))
                    styleObj.put("color", Short.valueOf(IndexedColors.RED.getIndex()));
                sheet.setColumnWidth(entry.getKey() + 1,
                        entry.getValue().getBytes(Charset.forName("utf-8")).length * 2 * 160); // 标题列长度
            }
            CellStyle style = getCellStyle(styleObj);
            if (style != null) {
                cell.setCellStyle(style);
            }
            // With a non-blank number format, the value is stored as numeric when BigDecimal
            // parses it. Otherwise it stays text, so "abc" under "0.00" is kept as a string.
            String fmt = styleObj.getString("fmt");
            if (StringUtils.isNotBlank(fmt)) {
                try {
                    cell.setCellValue(new BigDecimal(entry.getValue()).doubleValue());
                } catch (Throwable e) {
                    cell.setCellValue(entry.getValue());
                }
            } else {
                cell.setCellValue(entry.getValue());
            }

        }
        // Advances only for rows actually written.
        cursorRowNum++;
    }

    /**
     * Requires book, so it is valid only after the header row. The key is
     * "fmt_-_bg_-_color_-_align", where a missing fmt becomes "@" and missing values print "null":
     * fmt "0.00", no colours and align "left" give "0.00_-_null_-_null_-_left". On a cache miss it
     * builds the style with the data format, an optional solid fill, an optional font colour and
     * the alignment.
     */
    private CellStyle getCellStyle(JSONObject style) {
        String fmt = (String) style.getOrDefault("fmt", "@");
        String align = style.getString("align");
        Short bg = style.getShort("bg");
        Short color = style.getShort("color");
        String styleStr = String.format("%s_-_%d_-_%d_-_%s", fmt, bg, color, align);
        CellStyle cellStyle = styles.get(styleStr);
        if (cellStyle == null) {
            styles.put(styleStr, cellStyle = book.createCellStyle());
            cellStyle.setDataFormat(book.createDataFormat().getFormat(fmt));
            if (bg != null) {
                cellStyle.setFillForegroundColor(bg);
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            if (color != null) {
                Font font = book.createFont();
                font.setColor(color);
                cellStyle.setFont(font);
            }
            cellStyle.setAlignment(getAlignment(align));
        }
        return cellStyle;
    }

    /**
     * Matches HorizontalAlignment names case-insensitively; a null or unknown value such as
     * "middle" yields GENERAL.
     */
    private HorizontalAlignment getAlignment(String align) {
        try {
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * Maps a sheet data type to a POI cell type. String types with a non-blank format become
     * NUMERIC; a null type or any unlisted type gives BLANK.
     */
    private CellType convertCellType(XSSFDataType xssfDataType, String fmt) {
        if (xssfDataType != null) {
            switch (xssfDataType) {
                case BOOL:
                    return CellType.BOOLEAN;
                case ERROR:
                    return CellType.ERROR;
                case FORMULA:
                    return CellType.FORMULA;
                case INLINESTR:
                case SSTINDEX:
                    if (StringUtils.isNotBlank(fmt)) {
                        return CellType.NUMERIC;
                    } else {
                        return CellType.STRING;
                    }
                case NUMBER:
                    return CellType.NUMERIC;
            }
        }
        return CellType.BLANK;
    }

    /**
     * 判断当前行是否导入成功
     *
     * @return 若导入成功，返回true；否则，返回false
     */
    private boolean isRowSucceed(List<int[]> delRows, int currRowNum) {
        for (int[] rs : delRows) {
            if (currRowNum == rs[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the existing row so the column-0 error cell and the data cells land on the same row.
     */
    public SXSSFRow getRow(SXSSFSheet sheet, int rowNum) {
        SXSSFRow row = sheet.getRow(rowNum);
        if (row == null) {
            row = sheet.createRow(rowNum);
        }
        return row;
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // If the header row never arrived, no workbook exists and nothing is produced.
        if (book == null) return;
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            book.write(os);
            byte[] data = os.toByteArray();
            TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
            LocalDate now = LocalDate.now();
            // Base name is the entity display name plus two-digit month and day; month 3, day 7
            // give "_0307".
            String baseName = conf.getEntityType().getDisplayName() + "_" + String.format("%02d%02d",now.getMonthValue(),now.getDayOfMonth());
            String fileName = ResManager.loadKDString("导入失败_{0}.xlsx", "TaxResultImportFailedSheetHandler_1", "sit-itc-business", baseName);
            // Bytes go to the temp cache first, and its input stream feeds the upload. The storage
            // path adds the entity name and a random UUID, so repeated exports get separate paths.
            String url = tempFile.saveAsUrl(fileName, data, data.length);
            RequestContext ctx= RequestContext.getOrCreate();
            String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(),"itc", conf.getEntityType().getName()+ UUID.randomUUID().toString(), fileName);
            String uploadUrl=service.upload(new FileItem(fileName, path, tempFile.getInputStream(url)));
            // The upload result becomes a full attachment URL stored as the logger's error file,
            // then progress is fed back.
            this.importLogger.setErrFile(UrlService.getAttachmentFullUrl(uploadUrl));
            conf.feedbackProgress(0, importLogger, "", 0, 0, false);
        } catch (IOException e) {
            // IO failures are rethrown as a business exception carrying the IOException text.
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            // Closing and nulling run even after a failure; later handleRow or getCellStyle calls
            // would then fail.
            try {
                if (this.book != null) this.book.close();
            } catch (IOException e) {
                log.error(e);
            }
            this.conf = null;
            this.sheet = null;
            this.book = null;
            this.importLogger = null;
        }
    }

    /**
     * Needs sheet, so it must follow the header row. Each validation's comma list (split with -1
     * keeps empty trailing items) applies to every space-separated A1 area, shifted one column
     * right: "A2:A10" covers rows 1–9 of column B.
     */
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        for (CellValidation validation : cellValidations) {
            String[] items = validation.getValidation().split(",", -1);
            String[] ranges = validation.getRange().split(" ");
            for (String range : ranges) {
                AreaReference ref = new AreaReference(range, SpreadsheetVersion.EXCEL2007);
                CellRangeAddressList addressList = new CellRangeAddressList(ref.getFirstCell().getRow(), ref.getLastCell().getRow(), ref.getFirstCell().getCol() + 1, ref.getLastCell().getCol() + 1);
                DataValidationConstraint constraint = helper.createExplicitListConstraint(items);
                DataValidation dataValidation = helper.createValidation(constraint, addressList);
                // Only XSSF validations get the error box shown.
                if (dataValidation instanceof XSSFDataValidation) {
                    dataValidation.setSuppressDropDownArrow(true);
                    dataValidation.setShowErrorBox(true);
                } else {
                    dataValidation.setSuppressDropDownArrow(false);
                }
                sheet.addValidationData(dataValidation);
            }
        }
    }

}
