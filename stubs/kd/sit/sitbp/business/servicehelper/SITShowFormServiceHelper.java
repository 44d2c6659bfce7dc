// Stand-in for the SIT base's SITShowFormServiceHelper: the parameter of the form that lists an operation's messages.
package kd.sit.sitbp.business.servicehelper;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;

public class SITShowFormServiceHelper {

    public static FormShowParameter getOperationResultParameter(String opName, String title, List<String> messages) {
        return getOperationResultsParameter(null, opName, title, messages);
    }

    public static FormShowParameter getOperationResultsParameter(CloseCallBack closeCallBack, String opName, String title,
                                                                 List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sitbp_operationresult");
        parameter.setCustomParam("opName", opName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", messages);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }
}
