// Stand-in for the SIT base's MultiThreadCase: how a multi-thread task gets its data; BY_PROVIDER: the task's own queryData per page.
package kd.sit.sitbp.common.util.async.enums;

public enum MultiThreadCase {
    BY_PROVIDER
}
