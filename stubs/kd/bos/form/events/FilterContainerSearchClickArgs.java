// Stand-in for the Cosmic platform's FilterContainerSearchClickArgs: the filter values of a list's filter container search.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {

    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public FilterContainerSearchClickArgs(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
