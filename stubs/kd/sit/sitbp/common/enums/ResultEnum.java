// Stand-in for the SIT base's result message enums (RefResultEnum, DeclareResultEnum, ...): a message with {n} placeholders and a status.
package kd.sit.sitbp.common.enums;

public interface ResultEnum {

    String loadKDString(Object... params);

    int getStatus();
}
