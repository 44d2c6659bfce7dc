// Stand-in for the Cosmic platform's BillList: the list control of a bill form, with its selected rows, filters and grid.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private String billFormId;

    /**
     * Starts empty and has no setter here, while in the platform it holds the rows the user
     * selected.
     */
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private final FilterParameter filterParameter = new FilterParameter();

    private final List<QFilter> dataPermQFilters = new ArrayList<>();

    private String listGridViewKey = "gridview";

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public EntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(billFormId);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public FilterParameter generalFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public String getListGridViewKey() {
        return listGridViewKey;
    }
}
