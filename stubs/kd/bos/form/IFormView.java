// Stand-in for the Cosmic platform's IFormView: a plain view holding its page id, model, child views and the last message or form shown.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/**
 * This stub is a class that records what it is asked to show, unlike the platform's IFormView,
 * which is an interface whose view puts messages and forms on the page.
 */
public class IFormView {

    private final String pageId;

    private final IDataModel model = new IDataModel();

    private final Map<String, IFormView> views = new HashMap<>();

    private String lastMessage;

    private FormShowParameter lastForm;

    public IFormView(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public IDataModel getModel() {
        return model;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }

    public void showErrorNotification(String message) {
        lastMessage = message;
    }

    public void showTipNotification(String message) {
        lastMessage = message;
    }

    public void showForm(FormShowParameter parameter) {
        lastForm = parameter;
    }

    /**
     * The last notification shown (host use).
     */
    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * The last form shown (host use).
     */
    public FormShowParameter getLastForm() {
        return lastForm;
    }

    private final FormShowParameter formShowParameter = new FormShowParameter();

    private final Map<String, Object> controls = new HashMap<>();

    private ConfirmCallBackListener confirmListener;

    private String confirmUserObject;

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IPageCache getPageCache() {
        return new kd.bos.mvc.cache.PageCache(pageId);
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    /**
     * Puts a control on the view (host use).
     */
    public void addControl(String key, kd.bos.form.control.Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        lastMessage = message;
        confirmListener = listener;
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    /**
     * The detail text and the button captions are dropped in this stub; the platform's confirm box
     * shows both.
     */
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener listener, Map<String, String> buttons, String userObject) {
        showConfirm(message, options, confirmTypes, listener);
        confirmUserObject = userObject;
    }

    /**
     * The user object of the last confirm shown, handed back with the answer (host use).
     */
    public String getConfirmUserObject() {
        return confirmUserObject;
    }

    public void showSuccessNotification(String message) {
        lastMessage = message;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? (T) getPageCache() : null;
    }

    /**
     * The listener of the last confirm shown (host use).
     */
    public ConfirmCallBackListener getConfirmListener() {
        return confirmListener;
    }
}
