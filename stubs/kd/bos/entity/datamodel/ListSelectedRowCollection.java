// Stand-in for the Cosmic platform's ListSelectedRowCollection: the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    /**
     * The primary key of each selected row.
     */
    public Object[] getPrimaryKeyValues() {
        return stream().map(row -> row instanceof ListSelectedRow ? ((ListSelectedRow) row).getPrimaryKeyValue() : row).toArray();
    }
}
