// Stand-in for the Cosmic platform's Control: a control of a form, with its key and view.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    private String key;

    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
