// Stand-in for the SIT base's TaxDataUpgradeHelper: reports the key fields stored encrypted; the stand-in platform encrypts no field, so the set is empty and the result not a success.
package kd.sit.sitbp.business.upgrade;

import java.util.HashSet;
import java.util.Set;

import kd.sit.sitbp.common.util.BaseResult;

public class TaxDataUpgradeHelper {

    public static BaseResult<Set<String>> checkEncryptFields() {
        Set<String> encrypted = new HashSet<>();
        return new BaseResult<>(!encrypted.isEmpty(), null, encrypted);
    }
}
