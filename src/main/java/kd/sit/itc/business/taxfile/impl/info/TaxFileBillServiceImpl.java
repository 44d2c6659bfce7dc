/*
 * Reuses TaxFileServiceImpl's fields and query logic under entity "itc_taxfilebill" and reports
 * isSubInfo as false.
 */
package kd.sit.itc.business.taxfile.impl.info;

/**
 * @program: ITC
 */
public class TaxFileBillServiceImpl extends TaxFileServiceImpl {
	@Override
	public String generaName() {
		return "taxfilebill";
	}

	@Override
	public String entityNumber() {
		return "itc_taxfilebill";
	}

	public boolean isSubInfo() {
		return false;
	}

}
