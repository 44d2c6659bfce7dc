// Stand-in for the Cosmic platform's OpenStyle: how a form shown opens.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
