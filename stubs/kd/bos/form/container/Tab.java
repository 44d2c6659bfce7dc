// Stand-in for the Cosmic platform's Tab: a tab control and its current tab page.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }
}
