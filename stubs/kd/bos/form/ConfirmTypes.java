// Stand-in for the Cosmic platform's ConfirmTypes: the kinds of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
