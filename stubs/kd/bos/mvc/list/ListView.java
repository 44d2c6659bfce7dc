// Stand-in for the Cosmic platform's ListView: a plain list form of one bill form.
package kd.bos.mvc.list;

import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public class ListView extends IFormView implements IListView {

    private String billFormId;

    public ListView(String pageId) {
        super(pageId);
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }
}
