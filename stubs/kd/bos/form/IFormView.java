// Stand-in for the Cosmic platform's IFormView: a plain view holding its page id, model, child views and the last message or form shown.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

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

    /**
     * Opens a child view under this one (host use).
     */
    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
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
}
