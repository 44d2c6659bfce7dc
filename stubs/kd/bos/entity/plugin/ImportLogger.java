// Stand-in for the Cosmic platform's ImportLogger: the messages of an import by row, the rows counted, failed and imported, and the failed-rows file.
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ImportLogger {

    private Map<Integer, List<ImportLog>> logCache = Collections.synchronizedMap(new TreeMap<>());

    private final Set<Integer> failedRows = Collections.synchronizedSet(new TreeSet<>());

    private List<int[]> delRows = new ArrayList<>();

    private int total;

    private int rowIndex;

    private int lastRowIndex;

    private int currentRow;

    private String errFile;

    public ImportLogger(String url) {
    }

    /**
     * Adds a message to a row; fail() then counts the row as failed.
     */
    public synchronized ImportLogger log(int row, String message) {
        logCache.computeIfAbsent(row, key -> new ArrayList<>()).add(new ImportLog(message));
        currentRow = row;
        return this;
    }

    public ImportLogger fail() {
        failedRows.add(currentRow);
        return this;
    }

    public synchronized void logAll(int row, List<ImportLog> logs) {
        logCache.computeIfAbsent(row, key -> new ArrayList<>()).addAll(logs);
        failedRows.add(row);
    }

    public void logAll(int row, String[] messages) {
        List<ImportLog> logs = new ArrayList<>(messages.length);
        for (String message : messages) {
            logs.add(new ImportLog(message));
        }
        logAll(row, logs);
    }

    public static String formatException(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public synchronized void tick() {
        total++;
    }

    public int getTotal() {
        return total;
    }

    public int getFailed() {
        return failedRows.size();
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getLastRowIndex() {
        return lastRowIndex;
    }

    public void setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
    }

    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows;
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    /**
     * The URL of the failed-rows file (host use).
     */
    public String getErrFile() {
        return errFile;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    /**
     * One message of a row, with the field it is about.
     */
    public static class ImportLog {

        private final String field;

        private final String message;

        public ImportLog(String message) {
            this("", message);
        }

        public ImportLog(String field, String message) {
            this.field = field;
            this.message = message;
        }

        @Override
        public String toString() {
            return field == null || field.isEmpty() ? message : field + ": " + message;
        }
    }
}
