// Stand-in for the SIT base's ProcessHandler: the progress bar of a multi-thread task; DEFAULT shows none.
package kd.sit.sitbp.common.api;

import java.util.Map;

import kd.bos.form.IFormView;

public interface ProcessHandler {

    ProcessHandler DEFAULT = new ProcessHandler() {
        @Override
        public void open(IFormView view, String title, Map<String, Object> cond) {
        }

        @Override
        public void close(Map<String, Object> params) {
        }
    };

    void open(IFormView view, String title, Map<String, Object> cond);

    void close(Map<String, Object> params);
}
