// Stand-in for the SIT base's BizService: a service of an app that other apps call by its name.
package kd.sit.sitbp.common.api;

public interface BizService {

    String name();
}
