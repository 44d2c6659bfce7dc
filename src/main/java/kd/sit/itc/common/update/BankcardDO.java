/*
 * Holds one bank card's values as a plain bean with getters and setters and no logic.
 */
package kd.sit.itc.common.update;

/**
 * A bank card of the tax file (t_itc_bankcard) or of the HR person (t_hrpi_perbankcard) matched in the 2022-11-28 upgrade.
 */
public class BankcardDO {

    /**
     * The long fields are primitives, so any that are never set read as 0 and cannot be told from
     * an explicit 0, while the String fields read null.
     */
    private long fid;

    private String fname;

    private long fpersonid;

    private String fnumber;

    private long fbebankid;

    /**
     * A primitive here, unlike the boxed FSOURCEVID in TaxFileAUpdateDO, so it can hold 0 but
     * never null.
     */
    private long fsourcevid;

    private long fbankdepositid;

    /**
     * Stored as a String, so leading zeros are kept exactly as given.
     */
    private String fbankcardnum;

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public long getFpersonid() {
        return fpersonid;
    }

    public void setFpersonid(long fpersonid) {
        this.fpersonid = fpersonid;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public long getFbebankid() {
        return fbebankid;
    }

    public void setFbebankid(long fbebankid) {
        this.fbebankid = fbebankid;
    }

    public long getFsourcevid() {
        return fsourcevid;
    }

    public void setFsourcevid(long fsourcevid) {
        this.fsourcevid = fsourcevid;
    }

    public long getFbankdepositid() {
        return fbankdepositid;
    }

    public void setFbankdepositid(long fbankdepositid) {
        this.fbankdepositid = fbankdepositid;
    }

    public String getFbankcardnum() {
        return fbankcardnum;
    }

    public void setFbankcardnum(String fbankcardnum) {
        this.fbankcardnum = fbankcardnum;
    }
}
