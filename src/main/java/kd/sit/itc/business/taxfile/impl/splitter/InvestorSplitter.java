/*
 * Handles the investor sub-table by supplying only its entity code.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

public class InvestorSplitter extends TaxFileBillAbstractSplitter {

    @Override
    protected String getEntityCode() {
        return "itc_investor";
    }

}
