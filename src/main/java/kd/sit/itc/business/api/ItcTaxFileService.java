package kd.sit.itc.business.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.BizService;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;

/**
 * @Description 个税模块扣缴义务人保存接口
 */
public interface ItcTaxFileService extends BizService {

    /**
     * The service name is the interface's simple name. Implementations inherit it unless they
     * override name().
     */
    public default String name() {
        return ItcTaxFileService.class.getSimpleName();
    }

    Map<String, Object> saveTaxFile(Map<String, Object> data);

    Map<String, Object> synTaxFileData(Map<String, Object> param);

    /**
     * This is an overload of the findPropOfTaxFile that takes a tax file map and a property map.
     * The two differ only in their parameter types.
     */
    Map<String, Object> findPropOfTaxFile(Map<String, Object> param);

    Map<String, Object> findTaxFiles(List<Long> ids, Set<String> propSet, boolean onlyEffect, boolean onlyCurrent);

    Map<String, Object> findTaxFilesOfPerson(Long empId, Set<String> propSet, boolean onlyEffect, Set<Long> excludeFiles);

    /**
     * @param financeInfo 核算app发送数据对应字段
     * @param taxFile     对应扣缴义务人数据
     * @param type        0: 查询自定义对应itc扣缴义务人； 1： 查询默认三个扣缴义务人
     * @return Map<String, Object>
     */
    public Map<String, Object> loadTaxFileKeyInfo(Map<String, Object> financeInfo, DynamicObject taxFile, int type);

    public Map<String, Object> validateSalaryTaxFileRel(Map<String, Object> param);

    /**
     * @param taxFileIds 业务数据关联的扣缴权利义务ID
     * @param period 计算所在期间
     * @param propertyPath 属性路径 （开始日期，结束日期）
     * @return 返回id->map<startdate 开始日期,bsled结束日期>（无扣缴权利义务则为null）
     */
    Map<String, Object> matchCalTaxFiles(List<Long> taxFileIds,TaxPeriodEntity period,Set<String> propertyPath);

    /**
     * 根据扣缴权义务ids获取各对应关系中的属性值；
     * @param taxFileMap  {tbId: iTbId,..} (其中tbId表示外系统的保存过来的扣缴权利义务tbId,iTbId表示外系统的对应关系中对应的扣缴权利义务tbId)
     * @param propsMap: { tbId(外系统保存过来的扣缴权利义务tbId): classify(扣缴义务人属性对应的值,取false,pstatus,备案状态）, ...}
     * @return {个税扣缴义务人tbid,个税扣缴义务人tbid->[tbId(外系统保存过来的扣缴权利义务tbId),classify(扣缴义务人属性对应的值),...]}
     */
    Map<String, Map<Long, Map<String, Object>>> findPropOfTaxFile(Map<String, Set<Long>> taxFileMap, Map<String, Set<String>> propsMap);

    /**
     * 根据viewid获取相应扣缴义务人id
     * @param type: 0：自定义  1：默认三个
     * @return Map<String,Object>
     */
    Map<String, Object> loadTaxFileKeyInfoByVid(Map<String,Object> propsMap, DynamicObject taxFile, int type);

    /**
     * 获取个人所得税扣缴权利义务关键信息
     * @param needProps  扣缴权利中的扣缴权利人相关的信息,
     * @param filterUpdate true：不使用外系统同步过来的值进行过滤
     */
    Map<String, Object> findTaxFile(long taxFileId, Set<String> needProps, boolean filterUpdate);
}
