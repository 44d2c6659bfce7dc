// Stand-in for the Cosmic platform's ListDataProvider: the filters and order a list loads its data with.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private final List<QFilter> qFilters = new ArrayList<>();

    private String orderByExpr;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }
}
