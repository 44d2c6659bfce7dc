// Stand-in for the Cosmic platform's SheetHandler: takes the rows of a sheet that ExcelReader reads, one ParsedRow at a time.
package kd.bos.impt;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.xml.sax.SAXException;

public abstract class SheetHandler {

    private int rowCount;

    private boolean interrupt;

    public abstract void handleRow(ParsedRow row);

    public void endDocument() throws SAXException {
    }

    public int getRowCount() {
        return rowCount;
    }

    void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /**
     * A row of the sheet: its number, its cell texts by column and the style of each cell (key "fmt": the number format).
     */
    public static class ParsedRow {

        private final int rowNum;

        private final Map<Integer, String> data;

        private final Map<Integer, JSONObject> styles;

        public ParsedRow(int rowNum, Map<Integer, String> data, Map<Integer, JSONObject> styles) {
            this.rowNum = rowNum;
            this.data = data;
            this.styles = styles;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public Map<Integer, JSONObject> getStyles() {
            return styles;
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }
    }

    public enum XSSFDataType {
        BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER
    }

    /**
     * A drop-down list of a cell range of the sheet.
     */
    public static class CellValidation {

        private final String validation;

        private final String range;

        public CellValidation(String validation, String range) {
            this.validation = validation;
            this.range = range;
        }

        public String getValidation() {
            return validation;
        }

        public String getRange() {
            return range;
        }
    }
}
