// Stand-in for the SIT base's BatchResult: success flag, status and message of a batch, with its successful data and failed items.
package kd.sit.sitbp.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.sit.sitbp.common.enums.ResultEnum;
import kd.sit.sitbp.common.enums.ResultStatusEnum;

public class BatchResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private int status = ResultStatusEnum.INFO.getCode();

    private String message;

    private final List<T> successResult;

    private final List<ResultItem<T>> failResult;

    public BatchResult(boolean success, List<T> successResult) {
        this.success = success;
        this.successResult = successResult == null ? new ArrayList<>() : new ArrayList<>(successResult);
        this.failResult = new ArrayList<>();
    }

    public BatchResult(List<T> successResult, List<ResultItem<T>> failResult) {
        this.success = true;
        this.successResult = successResult;
        this.failResult = failResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isContinue() {
        return success && status < ResultStatusEnum.ERROR.getCode();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public BatchResult<T> ofSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public BatchResult<T> ofStatus(int status) {
        this.status = status;
        return this;
    }

    public BatchResult<T> ofMessage(String message) {
        this.message = message;
        return this;
    }

    public List<T> getSuccessResult() {
        return successResult;
    }

    public List<T> successResult() {
        return successResult;
    }

    public List<T> getFailResult() {
        return failResult.stream().map(ResultItem::getData).collect(Collectors.toList());
    }

    public List<ResultItem<T>> getFailResultOriginal() {
        return failResult;
    }

    /**
     * The failed data by the status of their failure.
     */
    public Map<Integer, List<T>> failDataGroupByStatus() {
        Map<Integer, List<T>> groups = new LinkedHashMap<>();
        for (ResultItem<T> item : failResult) {
            groups.computeIfAbsent(item.getStatus(), key -> new ArrayList<>()).add(item.getData());
        }
        return groups;
    }

    public void addSuccessResult(T data) {
        successResult.add(data);
    }

    public BatchResult<T> addSuccessResult(List<T> data) {
        successResult.addAll(data);
        return this;
    }

    public void addFailItem(T data, String message) {
        addFailItem(data, message, ResultStatusEnum.ERROR.getCode());
    }

    public void addFailItem(T data, String message, int status) {
        failResult.add(new ResultItem<>(data, message, status));
    }

    public void addFailItem(T data, ResultEnum resultEnum, Object... params) {
        addFailItem(data, resultEnum.loadKDString(params), resultEnum.getStatus());
    }

    public void addFailResult(List<T> data, String message, int status) {
        for (T one : data) {
            addFailItem(one, message, status);
        }
    }

    /**
     * Moves an item (the same object) from the successes to the failures.
     */
    public void successItemToFail(T data, String message) {
        successResult.removeIf(one -> one == data);
        addFailItem(data, message);
    }

    /**
     * A successful result's data joins the successes, a failed one's the failures.
     */
    @SuppressWarnings("unchecked")
    public void addBaseResult(BaseResult<?> baseResult) {
        if (baseResult.isSuccess()) {
            addSuccessResult((T) baseResult.getData());
        } else {
            addFailItem((T) baseResult.getData(), baseResult.getMessage());
        }
    }

    /**
     * Adds a batch's result to this one (the multi-thread executor merges its batches so).
     */
    public synchronized void merge(BatchResult<T> other) {
        if (other == null) {
            return;
        }
        successResult.addAll(other.successResult);
        failResult.addAll(other.failResult);
        if (!other.success) {
            success = false;
            status = Math.max(status, other.status);
            message = other.message == null ? message : (message == null ? other.message : message + "\n" + other.message);
        }
    }

    @Override
    public String toString() {
        return "BatchResult{success=" + success + ", status=" + status + ", message=" + message
                + ", success=" + successResult.size() + ", fail=" + failResult + "}";
    }
}
