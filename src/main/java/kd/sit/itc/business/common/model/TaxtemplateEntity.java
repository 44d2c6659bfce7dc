/*
 * Mutable holder for one template field entry, carrying id, isonly, taxitemid, fieldkey,
 * importfield and a mustInput flag. The constructor sets all six at once, and each has a plain
 * getter and setter.
 */
package kd.sit.itc.business.common.model;

public class TaxtemplateEntity {

    private Long id;
    /**
     * isonly is held as a String, so any check on it compares text rather than a boolean.
     */
    private String isonly;
    private Long taxitemid;
    private String fieldkey;
    private String importfield;
    /**
     * mustInput is the only primitive field: it can never be null, unlike the Long and String
     * fields, which may be null if passed so.
     */
    private boolean mustInput;

    public TaxtemplateEntity(Long id, String isonly, Long taxitemid, String fieldkey, String importfield, boolean mustInput) {
        this.id = id;
        this.isonly = isonly;
        this.taxitemid = taxitemid;
        this.fieldkey = fieldkey;
        this.importfield = importfield;
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIsonly() {
        return isonly;
    }

    public void setIsonly(String isonly) {
        this.isonly = isonly;
    }

    public Long getTaxitemid() {
        return taxitemid;
    }

    public void setTaxitemid(Long taxitemid) {
        this.taxitemid = taxitemid;
    }

    public String getFieldkey() {
        return fieldkey;
    }

    public void setFieldkey(String fieldkey) {
        this.fieldkey = fieldkey;
    }

    public String getImportfield() {
        return importfield;
    }

    public void setImportfield(String importfield) {
        this.importfield = importfield;
    }
}
