// Stand-in for the Cosmic platform's FormView: a plain form that holds its parameter, controls and page cache, and keeps the last form, message and confirm it showed.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {

    private final String pageId = UUID.randomUUID().toString();

    private final FormShowParameter formShowParameter = new FormShowParameter();

    private final Map<String, Control> controls = new HashMap<>();

    private FormShowParameter shownForm;

    private String message;

    private ConfirmCallBackListener confirmListener;

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    /**
     * Puts a control on the form (host use).
     */
    public void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        this.shownForm = parameter;
    }

    @Override
    public void showTipNotification(String message) {
        this.message = message;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        this.message = message;
        this.confirmListener = listener;
    }

    /**
     * The last form shown (host use).
     */
    public FormShowParameter getShownForm() {
        return shownForm;
    }

    /**
     * The last notification or confirm text shown (host use).
     */
    public String getMessage() {
        return message;
    }

    /**
     * The listener of the last confirm shown (host use).
     */
    public ConfirmCallBackListener getConfirmListener() {
        return confirmListener;
    }
}
