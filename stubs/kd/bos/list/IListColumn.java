// Stand-in for the Cosmic platform's IListColumn: a column of a list grid, with its field and sort order.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    String getOrder();
}
