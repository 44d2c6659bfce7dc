// Stand-in for the Cosmic platform's IFormPlugin: a form plugin.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
