// Stand-in for the Cosmic platform's Lang: the current language.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /**
     * This stub always gives zh_CN, whereas the platform's Lang.get() gives the language of the
     * current request.
     */
    public static Lang get() {
        return zh_CN;
    }
}
