// Stand-in for the Cosmic platform's PrivacyCenterServiceHelper: desensitizes a field value by the privacy rules; the host configures none, so values pass unchanged.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterServiceHelper {

    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene, DynamicObject data, Object value) {
        return value;
    }
}
