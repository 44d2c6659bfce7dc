/*
 * Holds one declaration record's audit fields, change type, declare month, statuses and two
 * related ids as a bean with no logic.
 */
package kd.sit.itc.common.update;

import java.util.Date;

/**
 * A declared roster row (t_itc_taxdatabasic) to copy into the person declaration records (t_itc_perdeclrecord).
 */
public class PersonDecUpdateDO {

    /**
     * Every field is an object type, so each reads null until it is set.
     */
    private Long fcreatorid;

    /**
     * Date fields hold the caller's Date object, and setters and getters pass the same reference,
     * so changing that object later changes this record too.
     */
    private Date fcreatetime;

    private Long fmodifierid;

    private Date fmodifytime;

    /**
     * The change type and both statuses are held as Strings, while ChangeTypeEnums and
     * DeclareStatusEnums expose int codes.
     */
    private String fchangetype;

    /**
     * Holds a full Date, and the bean does not truncate it to a month.
     */
    private Date fdeclaremonth;

    private String fdeclarestatus;

    private String fpersonstatus;

    /**
     * Both ids are Long, so a missing id is null rather than 0, unlike the primitive ids in
     * BankcardDO.
     */
    private Long ftaxfileid;

    private Long ftaxdatabasicid;

    public Long getFcreatorid() {
        return fcreatorid;
    }

    public void setFcreatorid(Long fcreatorid) {
        this.fcreatorid = fcreatorid;
    }

    public Date getFcreatetime() {
        return fcreatetime;
    }

    public void setFcreatetime(Date fcreatetime) {
        this.fcreatetime = fcreatetime;
    }

    public Long getFmodifierid() {
        return fmodifierid;
    }

    public void setFmodifierid(Long fmodifierid) {
        this.fmodifierid = fmodifierid;
    }

    public Date getFmodifytime() {
        return fmodifytime;
    }

    public void setFmodifytime(Date fmodifytime) {
        this.fmodifytime = fmodifytime;
    }

    public String getFchangetype() {
        return fchangetype;
    }

    public void setFchangetype(String fchangetype) {
        this.fchangetype = fchangetype;
    }

    public Date getFdeclaremonth() {
        return fdeclaremonth;
    }

    public void setFdeclaremonth(Date fdeclaremonth) {
        this.fdeclaremonth = fdeclaremonth;
    }

    public String getFdeclarestatus() {
        return fdeclarestatus;
    }

    public void setFdeclarestatus(String fdeclarestatus) {
        this.fdeclarestatus = fdeclarestatus;
    }

    public String getFpersonstatus() {
        return fpersonstatus;
    }

    public void setFpersonstatus(String fpersonstatus) {
        this.fpersonstatus = fpersonstatus;
    }

    public Long getFtaxfileid() {
        return ftaxfileid;
    }

    public void setFtaxfileid(Long ftaxfileid) {
        this.ftaxfileid = ftaxfileid;
    }

    public Long getFtaxdatabasicid() {
        return ftaxdatabasicid;
    }

    public void setFtaxdatabasicid(Long ftaxdatabasicid) {
        this.ftaxdatabasicid = ftaxdatabasicid;
    }
}
