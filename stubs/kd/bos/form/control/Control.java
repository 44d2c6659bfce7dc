// Stand-in for the Cosmic platform's Control: a control of a form, with its key and view.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    private IFormView view;

    /**
     * The key is dropped in this stub, unlike the platform's Control, which keeps it and hands it
     * back from getKey.
     */
    public void setKey(String key) {
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
