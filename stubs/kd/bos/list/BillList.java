// Stand-in for the Cosmic platform's BillList: a list control with its current filter parameter.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

public class BillList {

    private final FilterParameter filterParameter = new FilterParameter();

    public FilterParameter generalFilterParameter() {
        return filterParameter;
    }
}
