// Stand-in for the Cosmic platform's IListView: a list form, with the bill form it lists.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();
}
