// Stand-in for the Cosmic platform's CloseCallBack: the plugin (or its class name) and action told when a form closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

    private final String className;

    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }
}
