// Stand-in for the Cosmic platform's AbstractFormPlugin: the base of form plugins.
package kd.bos.form.plugin;

public class AbstractFormPlugin implements IFormPlugin {
}
