// Stand-in for the Cosmic platform's ComboProp: a field holding one code of a list; the list (value:name,...) comes from the metadata line.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String items) {
        if (items != null) {
            for (String item : items.split(",")) {
                String[] valueName = item.split(":", 2);
                comboItems.add(new ValueMapItem(valueName[0], valueName[1]));
            }
        }
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return null;
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
