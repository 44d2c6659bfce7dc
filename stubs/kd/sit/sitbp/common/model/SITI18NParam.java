// Stand-in for the SIT base's SITI18NParam: a text with its resource id and project, loaded through ResManager.
package kd.sit.sitbp.common.model;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class SITI18NParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;

    private final String resId;

    private final String project;

    public SITI18NParam(String text, String resId, String project) {
        this.text = text;
        this.resId = resId;
        this.project = project;
    }

    public String loadKDString(Object... params) {
        return ResManager.loadKDString(text, resId, project, params);
    }
}
