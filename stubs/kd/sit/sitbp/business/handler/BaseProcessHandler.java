// Stand-in for the SIT base's BaseProcessHandler: a progress bar on a form; it keeps what it was opened and closed with in the form's page cache.
package kd.sit.sitbp.business.handler;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.sit.sitbp.common.api.ProcessHandler;

public class BaseProcessHandler implements ProcessHandler {

    private IFormView view;

    @Override
    public void open(IFormView view, String title, Map<String, Object> cond) {
        this.view = view;
        if (view != null) {
            view.getPageCache().put("processTitle", title);
        }
    }

    @Override
    public void close(Map<String, Object> params) {
        if (view != null) {
            view.getPageCache().put("processClose", JSON.toJSONString(params));
        }
    }
}
