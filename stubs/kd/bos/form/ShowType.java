// Stand-in for the Cosmic platform's ShowType: how a form opens.
package kd.bos.form;

public enum ShowType {
    Modal
}
