/*
 * Holds one version record's values in boxed fields that read null until set. Builder writes into
 * one private instance across calls, and build() returns a copy, so later builder calls do not
 * change objects already built. copy() duplicates all sixteen fields shallowly and shares Date
 * objects with the source. After building, only four fields have setters; the rest change only by
 * building again.
 */
package kd.sit.itc.common.update;

import java.util.Date;

/**
 * One row of t_itc_taxfile_a (the version data of a tax file) in the 2022-11-28 upgrade.
 */
public class TaxFileAUpdateDO {

    private Long FID;

    private Long FSOURCEVID;

    /**
     * Date fields store references, and build() and copy() pass the same Date object on, so
     * changing it through one getter affects every object that shares it.
     */
    private Date FFIRSTBSED;

    private Date FCHANGEBSED;

    private Date FBRED;

    private Date FBRLED;

    private Date FBRFD;

    private String FCHANGEDESCRIPTION;

    private String FHISVERSION;

    private String FISMODIFY;

    private Long FPERCREID;

    private Long FPEREDUEXPID;

    private Long FPERTSPROPID;

    private Long FPERNONTSPROPID;

    private Long FEMPPOSORGRELID;

    private Long FPERSONVID;

    /**
     * Getters return the field values directly with no defaults, so an unset field comes back
     * null.
     */
    public Long getFID() {
        return FID;
    }

    public Long getFSOURCEVID() {
        return FSOURCEVID;
    }

    public Date getFFIRSTBSED() {
        return FFIRSTBSED;
    }

    public Date getFCHANGEBSED() {
        return FCHANGEBSED;
    }

    public Date getFBRED() {
        return FBRED;
    }

    public Date getFBRLED() {
        return FBRLED;
    }

    public Date getFBRFD() {
        return FBRFD;
    }

    public String getFHISVERSION() {
        return FHISVERSION;
    }

    public String getFISMODIFY() {
        return FISMODIFY;
    }

    public Long getFPERCREID() {
        return FPERCREID;
    }

    public Long getFPEREDUEXPID() {
        return FPEREDUEXPID;
    }

    public Long getFPERTSPROPID() {
        return FPERTSPROPID;
    }

    public Long getFPERNONTSPROPID() {
        return FPERNONTSPROPID;
    }

    public Long getFEMPPOSORGRELID() {
        return FEMPPOSORGRELID;
    }

    public Long getFPERSONVID() {
        return FPERSONVID;
    }

    /**
     * Setters exist only for FID, FSOURCEVID, FFIRSTBSED and FHISVERSION, so a built or copied
     * object can be given these values afterwards without a new build.
     */
    public void setFID(Long FID) {
        this.FID = FID;
    }

    public void setFSOURCEVID(Long FSOURCEVID) {
        this.FSOURCEVID = FSOURCEVID;
    }

    public void setFFIRSTBSED(Date FFIRSTBSED) {
        this.FFIRSTBSED = FFIRSTBSED;
    }

    public void setFHISVERSION(String FHISVERSION) {
        this.FHISVERSION = FHISVERSION;
    }

    /**
     * An independent copy (for a further version of the same record).
     */
    public TaxFileAUpdateDO copy() {
        // Starts from an empty object and assigns each field, so the copy and the source can then
        // be changed separately, except for the contents of shared Dates.
        TaxFileAUpdateDO copy = new TaxFileAUpdateDO();
        copy.FID = FID;
        copy.FSOURCEVID = FSOURCEVID;
        copy.FFIRSTBSED = FFIRSTBSED;
        copy.FCHANGEBSED = FCHANGEBSED;
        copy.FBRED = FBRED;
        copy.FBRLED = FBRLED;
        copy.FBRFD = FBRFD;
        copy.FCHANGEDESCRIPTION = FCHANGEDESCRIPTION;
        copy.FHISVERSION = FHISVERSION;
        copy.FISMODIFY = FISMODIFY;
        copy.FPERCREID = FPERCREID;
        copy.FPEREDUEXPID = FPEREDUEXPID;
        copy.FPERTSPROPID = FPERTSPROPID;
        copy.FPERNONTSPROPID = FPERNONTSPROPID;
        copy.FEMPPOSORGRELID = FEMPPOSORGRELID;
        copy.FPERSONVID = FPERSONVID;
        return copy;
    }

    /**
     * Reused for every row: build() gives an independent object with the values set so far.
     */
    public static class Builder {

        /**
         * The single instance that every setter writes into. Values set for one row carry into the
         * next build unless overwritten: if fbred is set for row one and not for row two, row two
         * keeps row one's date.
         */
        private final TaxFileAUpdateDO values = new TaxFileAUpdateDO();

        /**
         * Each setter returns this so calls chain, and accepts null, which clears a value carried
         * from an earlier row.
         */
        public Builder fid(Long fid) {
            values.FID = fid;
            return this;
        }

        public Builder fsourcevid(Long fsourcevid) {
            values.FSOURCEVID = fsourcevid;
            return this;
        }

        public Builder ffirstbsed(Date ffirstbsed) {
            values.FFIRSTBSED = ffirstbsed;
            return this;
        }

        public Builder fchangebsed(Date fchangebsed) {
            values.FCHANGEBSED = fchangebsed;
            return this;
        }

        public Builder fbred(Date fbred) {
            values.FBRED = fbred;
            return this;
        }

        public Builder fbrled(Date fbrled) {
            values.FBRLED = fbrled;
            return this;
        }

        public Builder fbrfd(Date fbrfd) {
            values.FBRFD = fbrfd;
            return this;
        }

        public Builder fchangedescription(String fchangedescription) {
            values.FCHANGEDESCRIPTION = fchangedescription;
            return this;
        }

        /**
         * The history version is free text, and no format is checked here.
         */
        public Builder fhisversion(String fhisversion) {
            values.FHISVERSION = fhisversion;
            return this;
        }

        public Builder fismodify(String fismodify) {
            values.FISMODIFY = fismodify;
            return this;
        }

        public Builder fpercreid(Long fpercreid) {
            values.FPERCREID = fpercreid;
            return this;
        }

        public Builder fpereduexpid(Long fpereduexpid) {
            values.FPEREDUEXPID = fpereduexpid;
            return this;
        }

        public Builder fpertspropid(Long fpertspropid) {
            values.FPERTSPROPID = fpertspropid;
            return this;
        }

        public Builder fpernontspropid(Long fpernontspropid) {
            values.FPERNONTSPROPID = fpernontspropid;
            return this;
        }

        public Builder fempposorgrelid(Long fempposorgrelid) {
            values.FEMPPOSORGRELID = fempposorgrelid;
            return this;
        }

        public Builder fpersonvid(Long fpersonvid) {
            values.FPERSONVID = fpersonvid;
            return this;
        }

        public TaxFileAUpdateDO build() {
            // Copying here keeps the returned object apart from later writes to the shared
            // instance.
            return values.copy();
        }
    }
}
