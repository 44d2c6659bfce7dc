/*
 * Holds one record's values in boxed fields that read null until set. Builder writes every call
 * into one private instance and build() returns a copy of it, so the builder can be reused for
 * many records while objects already handed out stay unchanged. copy() assigns field by field, so
 * copies share Date objects with their source. Once built, only eight fields can be changed
 * through setters; the rest are fixed unless the record is built again.
 */
package kd.sit.itc.common.update;

import java.util.Date;

/**
 * One row of t_itc_taxfile (tax file main table) in the 2022-11-28 upgrade: the business object and its versions.
 */
public class TaxFileMainUpdateDO {

    /**
     * copy() and build() carry this id over unchanged, so a copy has the same id until setFID
     * gives it another.
     */
    private Long FID;

    private String FNUMBER;

    private Long FCREATORID;

    /**
     * Date fields such as this one hold a reference to the caller's Date, not a snapshot.
     */
    private Date FCREATETIME;

    private Long FMODIFIERID;

    private Date FMODIFYTIME;

    private String FENABLE;

    /**
     * Integer rather than int, so getFINDEX can return null, and assigning that to an int throws
     * NullPointerException.
     */
    private Integer FINDEX;

    private String FSTATUS;

    private Long FDISABLERID;

    private Date FDISABLEDATE;

    private String FISSYSPRESET;

    /**
     * One of the eight fields with a setter, so it can be set after build as well as through the
     * builder.
     */
    private Long FMASTERID;

    /**
     * FBSED and FBSLED both have setters, so the pair can be adjusted on a built object; nothing
     * here checks that one falls before the other.
     */
    private Date FBSED;

    private Date FBSLED;

    private String FNAME;

    private String FSIMPLENAME;

    private String FDESCRIPTION;

    /**
     * Related ids are boxed Long, so a missing link reads null rather than 0.
     */
    private Long FPERSONID;

    private Long FORGID;

    private Long FTAXREGIONID;

    private Long FDEPCYTYPEID;

    private Long FADMINORGID;

    private Long FATTACHADMINORGID;

    private Long FEMPGROUPID;

    private Long FTAXUNITID;

    private Long FADMINDIVISIONID;

    private Date FSTARTTAXDATE;

    private String FISESCROWSTAFF;

    private Long FTAXPERSONID;

    private Long FPOSITIONID;

    private Long FCOMPANYID;

    private Long FDEPARTMENTID;

    private Long FEMPLOYMENTID;

    private Long FTMPID;

    private String FDECLARESTATUS;

    private String FDECLAREWAY;

    private Date FDECLAREMONTH;

    private String FREPORTSTATUS;

    /**
     * The lock and report statuses are Strings, and no list of allowed values is enforced here.
     */
    private String FLOCKSTATUS;

    private Date FTAXFILEMODIFYTIME;

    private String FCHANGETYPE;

    private Long FJOBID;

    private Long FEMPPOSINFOID;

    private String FTAXSTATUS;

    /**
     * Has no setter, so only the builder, or copying a built object, sets it.
     */
    private Long FBOID;

    /**
     * The current-version flag and the data status are Strings with setters, so a built copy can
     * be given a different flag and status; allowed values are not checked here.
     */
    private String FISCURRENTVERSION;

    private String FDATASTATUS;

    /**
     * Getters hand back the stored value as is, with no default in place of null.
     */
    public Long getFID() {
        return FID;
    }

    public String getFNUMBER() {
        return FNUMBER;
    }

    public Long getFCREATORID() {
        return FCREATORID;
    }

    /**
     * Returns the stored Date itself, so a change made to it through this getter shows in every
     * copy that shares it.
     */
    public Date getFCREATETIME() {
        return FCREATETIME;
    }

    public Long getFMODIFIERID() {
        return FMODIFIERID;
    }

    public Date getFMODIFYTIME() {
        return FMODIFYTIME;
    }

    public String getFENABLE() {
        return FENABLE;
    }

    /**
     * Null when the builder never set findex.
     */
    public Integer getFINDEX() {
        return FINDEX;
    }

    public String getFSTATUS() {
        return FSTATUS;
    }

    public Long getFDISABLERID() {
        return FDISABLERID;
    }

    public Date getFDISABLEDATE() {
        return FDISABLEDATE;
    }

    public String getFISSYSPRESET() {
        return FISSYSPRESET;
    }

    public Long getFMASTERID() {
        return FMASTERID;
    }

    public Date getFBSED() {
        return FBSED;
    }

    public Date getFBSLED() {
        return FBSLED;
    }

    public String getFNAME() {
        return FNAME;
    }

    public String getFSIMPLENAME() {
        return FSIMPLENAME;
    }

    public String getFDESCRIPTION() {
        return FDESCRIPTION;
    }

    public Long getFPERSONID() {
        return FPERSONID;
    }

    public Long getFORGID() {
        return FORGID;
    }

    public Long getFTAXREGIONID() {
        return FTAXREGIONID;
    }

    public Long getFDEPCYTYPEID() {
        return FDEPCYTYPEID;
    }

    public Long getFADMINORGID() {
        return FADMINORGID;
    }

    public Long getFATTACHADMINORGID() {
        return FATTACHADMINORGID;
    }

    public Long getFEMPGROUPID() {
        return FEMPGROUPID;
    }

    public Long getFTAXUNITID() {
        return FTAXUNITID;
    }

    public Long getFADMINDIVISIONID() {
        return FADMINDIVISIONID;
    }

    public Date getFSTARTTAXDATE() {
        return FSTARTTAXDATE;
    }

    public String getFISESCROWSTAFF() {
        return FISESCROWSTAFF;
    }

    public Long getFTAXPERSONID() {
        return FTAXPERSONID;
    }

    public Long getFPOSITIONID() {
        return FPOSITIONID;
    }

    public Long getFCOMPANYID() {
        return FCOMPANYID;
    }

    public Long getFDEPARTMENTID() {
        return FDEPARTMENTID;
    }

    public Long getFEMPLOYMENTID() {
        return FEMPLOYMENTID;
    }

    public Long getFTMPID() {
        return FTMPID;
    }

    public String getFDECLARESTATUS() {
        return FDECLARESTATUS;
    }

    public String getFDECLAREWAY() {
        return FDECLAREWAY;
    }

    public Date getFDECLAREMONTH() {
        return FDECLAREMONTH;
    }

    public String getFREPORTSTATUS() {
        return FREPORTSTATUS;
    }

    public String getFLOCKSTATUS() {
        return FLOCKSTATUS;
    }

    public Date getFTAXFILEMODIFYTIME() {
        return FTAXFILEMODIFYTIME;
    }

    public String getFCHANGETYPE() {
        return FCHANGETYPE;
    }

    public Long getFJOBID() {
        return FJOBID;
    }

    public Long getFEMPPOSINFOID() {
        return FEMPPOSINFOID;
    }

    public String getFTAXSTATUS() {
        return FTAXSTATUS;
    }

    public Long getFBOID() {
        return FBOID;
    }

    public String getFISCURRENTVERSION() {
        return FISCURRENTVERSION;
    }

    public String getFDATASTATUS() {
        return FDATASTATUS;
    }

    /**
     * Setters exist only for FID, FMASTERID, FBSED, FBSLED, FEMPLOYMENTID, FTAXSTATUS,
     * FISCURRENTVERSION and FDATASTATUS; each one overwrites one field and leaves the rest alone.
     */
    public void setFID(Long FID) {
        this.FID = FID;
    }

    public void setFMASTERID(Long FMASTERID) {
        this.FMASTERID = FMASTERID;
    }

    /**
     * Stores the given Date reference, so a later change to that Date object shows here too.
     */
    public void setFBSED(Date FBSED) {
        this.FBSED = FBSED;
    }

    public void setFBSLED(Date FBSLED) {
        this.FBSLED = FBSLED;
    }

    public void setFEMPLOYMENTID(Long FEMPLOYMENTID) {
        this.FEMPLOYMENTID = FEMPLOYMENTID;
    }

    public void setFTAXSTATUS(String FTAXSTATUS) {
        this.FTAXSTATUS = FTAXSTATUS;
    }

    /**
     * Accepts any String, including null, without checking.
     */
    public void setFISCURRENTVERSION(String FISCURRENTVERSION) {
        this.FISCURRENTVERSION = FISCURRENTVERSION;
    }

    public void setFDATASTATUS(String FDATASTATUS) {
        this.FDATASTATUS = FDATASTATUS;
    }

    /**
     * An independent copy (for a further version of the same record).
     */
    public TaxFileMainUpdateDO copy() {
        // Builds a fresh object and assigns each field, so later setter calls on the copy leave
        // the source alone; the exception is a shared Date that is changed in place.
        TaxFileMainUpdateDO copy = new TaxFileMainUpdateDO();
        copy.FID = FID;
        copy.FNUMBER = FNUMBER;
        copy.FCREATORID = FCREATORID;
        copy.FCREATETIME = FCREATETIME;
        copy.FMODIFIERID = FMODIFIERID;
        copy.FMODIFYTIME = FMODIFYTIME;
        copy.FENABLE = FENABLE;
        copy.FINDEX = FINDEX;
        copy.FSTATUS = FSTATUS;
        copy.FDISABLERID = FDISABLERID;
        copy.FDISABLEDATE = FDISABLEDATE;
        copy.FISSYSPRESET = FISSYSPRESET;
        // Dates are assigned by reference, not cloned.
        copy.FMASTERID = FMASTERID;
        copy.FBSED = FBSED;
        copy.FBSLED = FBSLED;
        copy.FNAME = FNAME;
        copy.FSIMPLENAME = FSIMPLENAME;
        copy.FDESCRIPTION = FDESCRIPTION;
        copy.FPERSONID = FPERSONID;
        copy.FORGID = FORGID;
        copy.FTAXREGIONID = FTAXREGIONID;
        copy.FDEPCYTYPEID = FDEPCYTYPEID;
        copy.FADMINORGID = FADMINORGID;
        copy.FATTACHADMINORGID = FATTACHADMINORGID;
        copy.FEMPGROUPID = FEMPGROUPID;
        copy.FTAXUNITID = FTAXUNITID;
        copy.FADMINDIVISIONID = FADMINDIVISIONID;
        copy.FSTARTTAXDATE = FSTARTTAXDATE;
        copy.FISESCROWSTAFF = FISESCROWSTAFF;
        copy.FTAXPERSONID = FTAXPERSONID;
        copy.FPOSITIONID = FPOSITIONID;
        copy.FCOMPANYID = FCOMPANYID;
        copy.FDEPARTMENTID = FDEPARTMENTID;
        copy.FEMPLOYMENTID = FEMPLOYMENTID;
        copy.FTMPID = FTMPID;
        copy.FDECLARESTATUS = FDECLARESTATUS;
        copy.FDECLAREWAY = FDECLAREWAY;
        copy.FDECLAREMONTH = FDECLAREMONTH;
        copy.FREPORTSTATUS = FREPORTSTATUS;
        copy.FLOCKSTATUS = FLOCKSTATUS;
        copy.FTAXFILEMODIFYTIME = FTAXFILEMODIFYTIME;
        copy.FCHANGETYPE = FCHANGETYPE;
        copy.FJOBID = FJOBID;
        copy.FEMPPOSINFOID = FEMPPOSINFOID;
        copy.FTAXSTATUS = FTAXSTATUS;
        // Carried over unchanged, and unlike FID there is no setter to change it afterwards.
        copy.FBOID = FBOID;
        copy.FISCURRENTVERSION = FISCURRENTVERSION;
        copy.FDATASTATUS = FDATASTATUS;
        return copy;
    }

    /**
     * Reused for every row: build() gives an independent object with the values set so far.
     */
    public static class Builder {

        /**
         * The one instance that all builder calls write into. A field not reset for the next
         * record keeps the previous record's value: if fdisabledate is given for record one and
         * skipped for record two, it still appears in record two's build.
         */
        private final TaxFileMainUpdateDO values = new TaxFileMainUpdateDO();

        /**
         * Each builder method sets one field, returns this so calls chain, and accepts null to
         * clear a carried value.
         */
        public Builder fid(Long fid) {
            values.FID = fid;
            return this;
        }

        /**
         * Any text or null is accepted.
         */
        public Builder fnumber(String fnumber) {
            values.FNUMBER = fnumber;
            return this;
        }

        public Builder fcreatorid(Long fcreatorid) {
            values.FCREATORID = fcreatorid;
            return this;
        }

        /**
         * Stores the Date reference itself, so every object built afterwards shares it until
         * another Date is set.
         */
        public Builder fcreatetime(Date fcreatetime) {
            values.FCREATETIME = fcreatetime;
            return this;
        }

        public Builder fmodifierid(Long fmodifierid) {
            values.FMODIFIERID = fmodifierid;
            return this;
        }

        public Builder fmodifytime(Date fmodifytime) {
            values.FMODIFYTIME = fmodifytime;
            return this;
        }

        /**
         * Flag fields like this one are plain Strings, and the builder stores whatever it is
         * given.
         */
        public Builder fenable(String fenable) {
            values.FENABLE = fenable;
            return this;
        }

        /**
         * Passing null here gives built objects a null FINDEX.
         */
        public Builder findex(Integer findex) {
            values.FINDEX = findex;
            return this;
        }

        public Builder fstatus(String fstatus) {
            values.FSTATUS = fstatus;
            return this;
        }

        public Builder fdisablerid(Long fdisablerid) {
            values.FDISABLERID = fdisablerid;
            return this;
        }

        public Builder fdisabledate(Date fdisabledate) {
            values.FDISABLEDATE = fdisabledate;
            return this;
        }

        public Builder fissyspreset(String fissyspreset) {
            values.FISSYSPRESET = fissyspreset;
            return this;
        }

        /**
         * Can also be set later through setFMASTERID on the built object.
         */
        public Builder fmasterid(Long fmasterid) {
            values.FMASTERID = fmasterid;
            return this;
        }

        /**
         * Pairs with fbsled, and both reach the built object exactly as given.
         */
        public Builder fbsed(Date fbsed) {
            values.FBSED = fbsed;
            return this;
        }

        public Builder fbsled(Date fbsled) {
            values.FBSLED = fbsled;
            return this;
        }

        public Builder fname(String fname) {
            values.FNAME = fname;
            return this;
        }

        public Builder fsimplename(String fsimplename) {
            values.FSIMPLENAME = fsimplename;
            return this;
        }

        public Builder fdescription(String fdescription) {
            values.FDESCRIPTION = fdescription;
            return this;
        }

        public Builder fpersonid(Long fpersonid) {
            values.FPERSONID = fpersonid;
            return this;
        }

        public Builder forgid(Long forgid) {
            values.FORGID = forgid;
            return this;
        }

        public Builder ftaxregionid(Long ftaxregionid) {
            values.FTAXREGIONID = ftaxregionid;
            return this;
        }

        public Builder fdepcytypeid(Long fdepcytypeid) {
            values.FDEPCYTYPEID = fdepcytypeid;
            return this;
        }

        public Builder fadminorgid(Long fadminorgid) {
            values.FADMINORGID = fadminorgid;
            return this;
        }

        public Builder fattachadminorgid(Long fattachadminorgid) {
            values.FATTACHADMINORGID = fattachadminorgid;
            return this;
        }

        public Builder fempgroupid(Long fempgroupid) {
            values.FEMPGROUPID = fempgroupid;
            return this;
        }

        public Builder ftaxunitid(Long ftaxunitid) {
            values.FTAXUNITID = ftaxunitid;
            return this;
        }

        public Builder fadmindivisionid(Long fadmindivisionid) {
            values.FADMINDIVISIONID = fadmindivisionid;
            return this;
        }

        /**
         * Like the other Date setters, keeps the reference rather than a copy.
         */
        public Builder fstarttaxdate(Date fstarttaxdate) {
            values.FSTARTTAXDATE = fstarttaxdate;
            return this;
        }

        public Builder fisescrowstaff(String fisescrowstaff) {
            values.FISESCROWSTAFF = fisescrowstaff;
            return this;
        }

        public Builder ftaxpersonid(Long ftaxpersonid) {
            values.FTAXPERSONID = ftaxpersonid;
            return this;
        }

        public Builder fpositionid(Long fpositionid) {
            values.FPOSITIONID = fpositionid;
            return this;
        }

        public Builder fcompanyid(Long fcompanyid) {
            values.FCOMPANYID = fcompanyid;
            return this;
        }

        public Builder fdepartmentid(Long fdepartmentid) {
            values.FDEPARTMENTID = fdepartmentid;
            return this;
        }

        /**
         * Can also be changed after build through setFEMPLOYMENTID.
         */
        public Builder femploymentid(Long femploymentid) {
            values.FEMPLOYMENTID = femploymentid;
            return this;
        }

        public Builder ftmpid(Long ftmpid) {
            values.FTMPID = ftmpid;
            return this;
        }

        public Builder fdeclarestatus(String fdeclarestatus) {
            values.FDECLARESTATUS = fdeclarestatus;
            return this;
        }

        public Builder fdeclareway(String fdeclareway) {
            values.FDECLAREWAY = fdeclareway;
            return this;
        }

        /**
         * Stores the full Date, and nothing trims it to a month.
         */
        public Builder fdeclaremonth(Date fdeclaremonth) {
            values.FDECLAREMONTH = fdeclaremonth;
            return this;
        }

        public Builder freportstatus(String freportstatus) {
            values.FREPORTSTATUS = freportstatus;
            return this;
        }

        public Builder flockstatus(String flockstatus) {
            values.FLOCKSTATUS = flockstatus;
            return this;
        }

        /**
         * Kept as its own Date, separate from fmodifytime; the builder does not fill one from the
         * other.
         */
        public Builder ftaxfilemodifytime(Date ftaxfilemodifytime) {
            values.FTAXFILEMODIFYTIME = ftaxfilemodifytime;
            return this;
        }

        public Builder fchangetype(String fchangetype) {
            values.FCHANGETYPE = fchangetype;
            return this;
        }

        public Builder fjobid(Long fjobid) {
            values.FJOBID = fjobid;
            return this;
        }

        public Builder fempposinfoid(Long fempposinfoid) {
            values.FEMPPOSINFOID = fempposinfoid;
            return this;
        }

        /**
         * Can also be changed after build through setFTAXSTATUS.
         */
        public Builder ftaxstatus(String ftaxstatus) {
            values.FTAXSTATUS = ftaxstatus;
            return this;
        }

        /**
         * Besides copy(), the only way to give FBOID a value.
         */
        public Builder fboid(Long fboid) {
            values.FBOID = fboid;
            return this;
        }

        /**
         * Can also be changed after build through setFISCURRENTVERSION, and the data status
         * through setFDATASTATUS.
         */
        public Builder fiscurrentversion(String fiscurrentversion) {
            values.FISCURRENTVERSION = fiscurrentversion;
            return this;
        }

        public Builder fdatastatus(String fdatastatus) {
            values.FDATASTATUS = fdatastatus;
            return this;
        }

        /**
         * Returns a copy, so the builder can go on to the next record without touching objects
         * already returned.
         */
        public TaxFileMainUpdateDO build() {
            return values.copy();
        }
    }
}
