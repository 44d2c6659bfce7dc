// Stand-in for the Cosmic platform's ListOperationColumn: the operation column of a list grid (not a data field).
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListOperationColumn extends Control implements IListColumn {

    @Override
    public String getListFieldKey() {
        return null;
    }

    @Override
    public String getOrder() {
        return null;
    }
}
