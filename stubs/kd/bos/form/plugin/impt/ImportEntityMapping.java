// Stand-in for the Cosmic platform's ImportEntityMapping: the fields of an entity (and of each of its entries) that an import file's columns fill.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ImportEntityMapping {

    private final Map<String, ColInfo> cols = new LinkedHashMap<>();

    private final Map<String, ImportEntityMapping> entries = new LinkedHashMap<>();

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public Map<String, ImportEntityMapping> getEntries() {
        return entries;
    }

    /**
     * A column of the file: the field it fills and its column number.
     */
    public static class ColInfo {

        private final IDataEntityProperty property;

        private final int colNum;

        public ColInfo(IDataEntityProperty property, int colNum) {
            this.property = property;
            this.colNum = colNum;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }

        /**
         * The column of the file (host use).
         */
        public int getColNum() {
            return colNum;
        }
    }
}
