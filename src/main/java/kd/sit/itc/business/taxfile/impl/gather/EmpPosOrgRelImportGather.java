/*
 * Repeats the parent's employment fill, but on records cached under "itc_taxfilebill".
 */
package kd.sit.itc.business.taxfile.impl.gather;

/**
 * 任务名称：任职经历信息补齐
 *
 **/
public class EmpPosOrgRelImportGather extends EmpPosOrgRelGather {

    @Override
    public String extraInfoEntity() {
        return "itc_taxfilebill";
    }

}
