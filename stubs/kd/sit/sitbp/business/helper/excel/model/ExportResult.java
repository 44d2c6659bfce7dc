// Stand-in for the SIT base's ExportResult: the messages and count of an export.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.List;

public class ExportResult {

    private final List<String> messages = new ArrayList<>();

    private long dealNum;

    public ExportResult(int dealNum) {
        this.dealNum = dealNum;
    }

    public synchronized void addMessage(String message) {
        messages.add(message);
    }

    public synchronized String generateMessage(int maxLength) {
        String text = String.join("\n", messages);
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public synchronized long dealNum() {
        return dealNum;
    }

    /**
     * Counts rows written (ExcelHelper calls it).
     */
    public synchronized void addDealNum(int count) {
        dealNum += count;
    }
}
