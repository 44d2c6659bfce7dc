// Stand-in for the SIT base's BatchResult: the items of a batch that succeeded and those that failed with their messages.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class BatchResult<T> {

    private final boolean success;

    private final List<T> successResult;

    private final List<ResultItem<T>> failResult = new ArrayList<>();

    public BatchResult(boolean success, List<T> successResult) {
        this.success = success;
        this.successResult = successResult == null ? new ArrayList<>() : new ArrayList<>(successResult);
    }

    public boolean isSuccess() {
        return success;
    }

    public List<T> getSuccessResult() {
        return successResult;
    }

    public List<ResultItem<T>> getFailResultOriginal() {
        return failResult;
    }

    public void addSuccessResult(T item) {
        successResult.add(item);
    }

    public void addFailItem(T item, String message) {
        failResult.add(new ResultItem<>(item, message));
    }

    public void addBaseResult(BaseResult<T> result) {
        if (result.isSuccess()) {
            addSuccessResult(result.getData());
        } else {
            addFailItem(result.getData(), result.getMessage());
        }
    }

    /**
     * Moves an item (the same object) from the successes to the failures.
     */
    public void successItemToFail(T item, String message) {
        successResult.removeIf(one -> one == item);
        addFailItem(item, message);
    }
}
