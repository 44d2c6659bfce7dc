// Stand-in for the Cosmic platform's IFormView: a form as the app's helpers use it (its parameter, controls, page cache and what it shows).
package kd.bos.form;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener);
}
