// Stand-in for the SIT base's CalNode: a resolved calculation expression, evaluated with parameters.
package kd.sit.sitbp.common.cal.api;

import java.util.Map;

public interface CalNode<T> {

    Object result(Map<Object, Object> params);
}
