// Stand-in for the SIT base's PropertiesQueryInfo: which properties of an entity (and of its references) a query reads.
package kd.sit.sitbp.common.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PropertiesQueryInfo {

    private final String entityNumber;

    private final List<String> props = new ArrayList<>();

    public PropertiesQueryInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public static PropertiesQueryInfo special(String entityNumber, String... props) {
        PropertiesQueryInfo info = new PropertiesQueryInfo(entityNumber);
        info.props.addAll(Arrays.asList(props));
        return info;
    }

    public PropertiesQueryInfo subProp(String prop, String... subProps) {
        for (String subProp : subProps) {
            props.add(prop + "." + subProp);
        }
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<String> getProps() {
        return props;
    }

    private final List<String> ignoredProps = new ArrayList<>();

    public PropertiesQueryInfo ignoreProp(String... props) {
        ignoredProps.addAll(Arrays.asList(props));
        return this;
    }

    public List<String> getIgnoredProps() {
        return ignoredProps;
    }
}
