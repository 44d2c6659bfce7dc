// Stand-in for the Cosmic platform's AbstractFormPlugin: the base of form plugins, bound to its view.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class AbstractFormPlugin implements IFormPlugin {

    private IFormView view;

    /**
     * Binds the plugin to the view it serves (host use).
     */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }
}
