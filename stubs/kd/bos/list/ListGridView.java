// Stand-in for the Cosmic platform's ListGridView: the grid of a list, holding its columns.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ListGridView extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
