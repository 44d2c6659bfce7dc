// Stand-in for the Cosmic platform's IListView: a list form, with the bill form it lists.
package kd.bos.list;

public interface IListView {

    String getBillFormId();
}
