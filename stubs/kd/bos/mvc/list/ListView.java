// Stand-in for the Cosmic platform's ListView: a plain list form of one bill form.
package kd.bos.mvc.list;

import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    private String billFormId;

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
