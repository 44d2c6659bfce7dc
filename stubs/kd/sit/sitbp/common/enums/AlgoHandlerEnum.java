// Stand-in for the SIT base's AlgoHandlerEnum: the tax data algorithm handlers, bound by class name to the app's handler classes.
package kd.sit.sitbp.common.enums;

public enum AlgoHandlerEnum {
    IMPORT_TAX_SPLIT("kd.sit.itc.business.taxdata.algo.ImportTaxSplitAlgoHandler"),
    LOCAL_CAL_IMPORT_TAX_SPLIT("kd.sit.itc.business.taxdata.algo.LocalCalImportTaxSplitAlgoHandler"),
    DELETE_TAX_MERGER("kd.sit.itc.business.taxdata.algo.DeleteTaxMergerAlgoHandler"),
    LOCAL_CAL_DELETE_TAX("kd.sit.itc.business.taxdata.algo.LocalCalDeleteTaxAlgoHandler");

    private final String handlerClassName;

    AlgoHandlerEnum(String handlerClassName) {
        this.handlerClassName = handlerClassName;
    }

    /**
     * A new instance of the handler class bound to this constant.
     */
    public Object newHandler() {
        try {
            return Class.forName(handlerClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no algorithm handler " + handlerClassName, e);
        }
    }
}
