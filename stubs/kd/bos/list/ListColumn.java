// Stand-in for the Cosmic platform's ListColumn: a column of a list grid: the field it shows, its caption and its sort order.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {

    private String listFieldKey;

    private String caption;

    private String order = "NotOrder";

    public ListColumn(String listFieldKey, String caption) {
        this.listFieldKey = listFieldKey;
        this.caption = caption;
        setKey(listFieldKey);
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public String getOrder() {
        return order;
    }
}
