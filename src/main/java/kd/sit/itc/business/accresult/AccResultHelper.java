/*
 * Static helpers for accumulated result records (itc_accresult). They derive start and end dates
 * from the period type of the linked accumulator, and round the result value together with newly
 * added adjustment entries. They also validate the instance number, adjustment entries, tax file
 * and accumulator, and query or delete related itc_taxfile and itc_accdetail rows. Validators
 * return a BaseResult with a localized message instead of throwing, so callers can gather
 * failures. checkInstanceNum(DynamicObject) rewrites startdate, which setEndDateAndCurrency then
 * reads to derive enddate, so the first must run before the second. The id set built by
 * getTaxFileBoIdSetWithPermissionInAccResult is the permission input that checkTaxFile expects.
 */
package kd.sit.itc.business.accresult;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.DataPrecisionEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SitDateUtil;

/**
 * All members are static; the logger and the two constants below are the only shared state.
 */
public class AccResultHelper {
    private static final Log logger = LogFactory.getLog(AccResultHelper.class);
    /**
     * Parses instance numbers such as 202403 into a YearMonth of March; used only by
     * checkInstanceNum(Integer).
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMM");
    /**
     * Months grouped by remainder mod 3, so each list holds the months a quarterly accumulator can
     * start in, three months apart; read by checkMonthValueInQuarterAcc.
     */
    private static final List<List<Integer>> QUARTERSET;

    static {
        QUARTERSET = new ArrayList<>(3);
        QUARTERSET.add(Lists.newArrayList(1, 4, 7, 10));
        QUARTERSET.add(Lists.newArrayList(2, 5, 8, 11));
        QUARTERSET.add(Lists.newArrayList(3, 6, 9, 12));
    }

    /**
     * 根据币种ID，获取币种数据
     * @param currencyId 币种ID
     * @return 币种数据
     */
    public static DynamicObject getCurrency(Long currencyId) {
        // Requests only id and amtprecision; the precision is later read as currency.amtprecision
        // when amounts are rounded.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bd_currency");
        return serviceHelper.queryOne("id,amtprecision", currencyId);
    }

    //根据开始日期获取关联实例号(yyyyMM)
    public static int getInstanceNum(Date startDate) {
        // A missing start date yields 0, which is below the 197001 lower bound, so
        // checkInstanceNum rejects it.
        if (Objects.isNull(startDate)) {
            return 0;
        }
        return SitDateUtil.toYearMonth(startDate);
    }

    /**
     * 根据累加器数据，判断要设置币种和默认结束日期
     *
     * @param accResultDy 累加数据
     * @param currency    币种数据
     */
    public static void setEndDateAndCurrency(DynamicObject accResultDy, DynamicObject currency) {
        // 获取累加器上数据类型
        long dataTypeId = accResultDy.getLong("accumulator.datatype.id");
        // 如果是金额则设置币种值
        if (SitDataTypeEnum.AMOUNT == SitDataTypeEnum.getEnumById(dataTypeId)) {
            // Amount accumulators take the passed currency and number accumulators get it cleared;
            // any other data type leaves currency as it is.
            accResultDy.set("currency", currency);
        } else if (SitDataTypeEnum.NUMBER == SitDataTypeEnum.getEnumById(dataTypeId)) {
            //如果是数字则清空币种
            accResultDy.set("currency", null);
        }
        // 设置结束日期
        String periodType = accResultDy.getString("accumulator.periodtype");
        Date startDate = accResultDy.getDate("startdate");
        // Converted to local time in the system zone so year, month and day match the stored
        // calendar day; startdate must be set before this call.
        LocalDateTime localDateTimeStartDate = startDate.toInstant().atZone(KDDateUtils.getSysTimeZone().toZoneId()).toLocalDateTime();
        // The accumulator's configured start day, which may exceed the length of some months; the
        // end-date helpers handle that case.
        int actualStartDay = accResultDy.getInt("accumulator.startday");
        //按年/按季
        if ("1".equals(periodType) || "2".equals(periodType)) {

            int year = localDateTimeStartDate.getYear();
            int month = localDateTimeStartDate.getMonthValue();
            // 由于累加器上存储的开始日期可能存在日期大于当前月份最大天数的情况，所以需要进一步的去除多余的月份天数
            int day = localDateTimeStartDate.getDayOfMonth();
            int lastDayOfMonth = LocalDate.of(year, month, 1).with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth();
            day = Math.min(day, lastDayOfMonth);
            // Rebuilt at midnight so the end-date helpers, which keep the input's time when they
            // use TemporalAdjusters, also return midnight, and the 23:59:59 added later lands at
            // the end of that day.
            LocalDateTime tmpStartDate = LocalDateTime.of(localDateTimeStartDate.getYear(), month, day, 0, 0, 0);
            LocalDateTime tmpEndDate;
            // Yearly ends about one year on and quarterly about three months on; the helpers below
            // pick the exact day.
            if ("1".equals(periodType)) {
                tmpEndDate = setYearPeriodTypeAccEndDate(tmpStartDate, actualStartDay);
            } else {
                tmpEndDate = setQuarterPeriodTypeAccEndDate(tmpStartDate, actualStartDay);
            }
            // 将结束日期的时分秒设置为最大时间
            tmpEndDate = tmpEndDate.plusHours(23).plusMinutes(59).plusSeconds(59);
            // Both values go back through the system zone; startdate is overwritten with its own
            // day at midnight.
            Date modifyStartDate = Date.from(tmpStartDate.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
            Date endDate = Date.from(tmpEndDate.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
            accResultDy.set("startdate", modifyStartDate);
            accResultDy.set("enddate", endDate);

        } else if ("3".equals(periodType)) {
            int year = localDateTimeStartDate.getYear();
            int month = localDateTimeStartDate.getMonthValue();
            // 由于累加器上存储的开始日期可能存在日期大于当前月份最大天数的情况，所以需要进一步的去除多余的月份天数
            int day = localDateTimeStartDate.getDayOfMonth();
            int lastDayOfMonth = LocalDate.of(year, month, 1).with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth();
            day = Math.min(day, lastDayOfMonth);
            LocalDateTime tmpStartDate = LocalDateTime.of(year, month, day, 0, 0, 0);
            // Monthly period, e.g. a start on the 15th with start day 15 ends on the 14th of the
            // next month at 23:59:59.
            LocalDateTime tmpEndDate = setMonthPeriodTypeAccEndDate(tmpStartDate, actualStartDay);
            tmpEndDate = tmpEndDate.plusHours(23).plusMinutes(59).plusSeconds(59);
            Date modifyStartDate = Date.from(tmpStartDate.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
            Date endDate = Date.from(tmpEndDate.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
            accResultDy.set("startdate", modifyStartDate);
            accResultDy.set("enddate", endDate);

        } else {
            // Any other period type, for example 4, gets a fixed far-future end and keeps its
            // startdate untouched.
            LocalDateTime endDate = LocalDateTime.of(2999, 12, 31, 23, 59, 59);
            accResultDy.set("enddate", Date.from(endDate.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant()));
        }
    }

    /**
     * 设置累加值的数据来源，标识，调整状态
     *
     * @param accResultDy 累加值数据
     */
    public static void setOtherValue(DynamicObject accResultDy) {
        // 判断累加值是否存在调整记录，如果有判断调整状态为已调整，没有则设置为未调整
        DynamicObjectCollection accResultEntry = accResultDy.getDynamicObjectCollection("accresultentry");
        // An empty entry collection marks the record unchanged; any entry at all, saved or new,
        // marks it changed.
        if (CollectionUtils.isEmpty(accResultEntry)) {
            accResultDy.set("ischanged", YesOrNoEnum.NO.getCode());
        } else {
            accResultDy.set("ischanged", YesOrNoEnum.YES.getCode());
        }
        // 非数据库中加载的累加值，设置数据来源为1
        boolean fromDatabase = accResultDy.getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            // Only records not loaded from the database get source 1; loaded records keep the
            // source they already had.
            accResultDy.set("datasource", "1");
        }
    }

    /**
     * 根据档案id集合，累加器id集合，实例号查询其对应的累加值
     * @param taxFileIdSet   档案id集合
     * @param accIdSet       累加器id集合
     * @param instanceNumSet 实例号集合
     * @return 累加值集合
     */
    public static DynamicObject[] getDateByTaxFileIdAndAccIdAndInstanceNum(Set<Long> taxFileIdSet, Set<Long> accIdSet, Set<Integer> instanceNumSet) {
        // The three filters are ANDed independently, so every record whose tax file, accumulator
        // and instance number each appear in their set is returned, not only exact triples; e.g.
        // tax files {A,B} with accumulators {X,Y} also return A with Y.
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
        // 设置档案集合过滤条件
        qFilters.add(new QFilter("taxfile.id", "in", taxFileIdSet));
        // 设置累加器集合过滤条件
        qFilters.add(new QFilter("accumulator.id", "in", accIdSet));
        // 设置实例号过滤条件
        qFilters.add(new QFilter("instancenum", "in", instanceNumSet));

        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_accresult");
        // Only these four fields are requested.
        return helper.query("id,taxfile,accumulator,instancenum", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 根据累加明细表，更新调整值和累加值
     * @param dynamicObject  累加值数据
     */
    public static void updateChangeValueAndCalculateResultValue(DynamicObject dynamicObject) {
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        // Precision comes from the currency for amount accumulators and from the accumulator's
        // data precision for number accumulators.
        int amtPrecision = dynamicObject.getInt("currency.amtprecision");
        long dataTypeId = dynamicObject.getLong("accumulator.datatype.id");
        long dataRoundId = dynamicObject.getLong("accumulator.dataround.id");
        BigDecimal resultValue = dynamicObject.getBigDecimal("resultvalue");
        // Stays -1 only when the data type is neither amount nor number.
        int precision = -1;
        if (SitDataTypeEnum.AMOUNT == SitDataTypeEnum.getEnumById(dataTypeId)) {
            precision = amtPrecision;
        } else if (SitDataTypeEnum.NUMBER == SitDataTypeEnum.getEnumById(dataTypeId)) {
            long dataPrecisionId = dynamicObject.getLong("accumulator.dataprecision.id");
            precision = DataPrecisionEnum.scaleById(dataPrecisionId);
        }
        // The stored result is rounded first, then each new entry is rounded with the same scale
        // and mode and added; e.g. at scale 2 with a half-up mode, 100.005 and a new 2.345 give
        // 100.01 + 2.35 = 102.36.
        BigDecimal initResultValue = resultValue.setScale(precision, RoundingMode.valueOf(DataRoundEnum.roundById(dataRoundId)));
        //累加器累加明细中有调整记录则需要进行调整值的数据精度问题处理
        DynamicObjectCollection accResultEntries = dynamicObject.getDynamicObjectCollection("accresultentry");
        for (DynamicObject accResultEntry : accResultEntries) {
            //新添加的数据在此处计算
            if (accResultEntry.getLong("id") == 0) {
                BigDecimal changeValue = accResultEntry.getBigDecimal("changevalue");
                BigDecimal newChangeValue = changeValue.setScale(precision, RoundingMode.valueOf(DataRoundEnum.roundById(dataRoundId)));
                accResultEntry.set("changevalue", newChangeValue);
                initResultValue = initResultValue.add(newChangeValue);
            }
        }
        dynamicObject.set("resultvalue", initResultValue);
    }


    /**
     * 累计实例号范围校验
     *
     * @param newInstanceNum 新实例号
     * @throws Exception 实例号超出范围或格式有误
     */
    public static LocalDate checkInstanceNum(Integer newInstanceNum) throws Exception {
        // 197001-299912
        if (newInstanceNum >= 197001 && newInstanceNum <= 299912) {
            // The range check only bounds the number; a month outside 01-12 such as 202413 passes
            // it but makes YearMonth.parse throw a DateTimeParseException, which the DynamicObject
            // overload also catches.
            YearMonth parse = YearMonth.parse(newInstanceNum.toString(), formatter);
            // Returns the first day of the month, e.g. 202403 gives the 1st of March.
            return parse.atDay(1);
        } else {
            // Out-of-range values throw instead of returning, e.g. the 0 that getInstanceNum gives
            // for a missing date.
            throw new KDBizException("the range of instanceNum is wrong");
        }
    }

    /**
     * 校验该实例号是否在累加空间内
     *
     * @param accResultDy 累加值
     * @return 校验结果
     */
    public static BaseResult<String> checkInstanceNum(DynamicObject accResultDy) {

        // 累加实例号
        int instanceNum = accResultDy.getInt("instancenum");
        LocalDate inputStartDate;
        try {
            // 格式校验
            inputStartDate = checkInstanceNum(instanceNum);
        } catch (Exception e) {
            // Range and parse failures both end here with one message, and startdate is left
            // unchanged.
            String msg = ResManager.loadKDString("累加实例号的格式有误。", "AccResultHelper_0", "sit-itc-business");
            return new BaseResult<>(false, msg, msg);
        }
        // 累加的周期类型
        String periodType = accResultDy.getString("accumulator.periodtype");
        // 按年累加
        if ("1".equals(periodType)) {
            // 累加器的开始的月份值
            int startMonthVal = accResultDy.getInt("accumulator.startmonthval");
            // 用户输入的实例号解析出的月份值
            int inputMonthValue = inputStartDate.getMonthValue();
            // 验证输入的月份值和累加器设置的开始月份值是否一致
            if (inputMonthValue != startMonthVal) {
                // Yearly accumulators need the instance month to equal the start month, e.g. start
                // month 4 accepts 202404 but not 202405.
                String msg = ResManager.loadKDString("累加开始日期与所选累加器的开始月值不同。", "AccResultHelper_1", "sit-itc-business");
                return new BaseResult<>(false, msg, msg);
            }

            // 按季累加
        } else if ("2".equals(periodType)) {
            // 累加器的开始的月份值
            int startMonthVal = accResultDy.getInt("accumulator.startmonthval");
            // 用户输入的实例号解析出的月份值
            int inputMonthValue = inputStartDate.getMonthValue();
            // 验证输入的月份值是否符合规定，如果不符合要输出响应的消息
            BaseResult<String> result = checkMonthValueInQuarterAcc(startMonthVal, inputMonthValue);
            // Quarterly accumulators need both months in the same three-month group.
            if (!result.isSuccess()) {
                return result;
            }

            // 按不定期累加
        } else if ("4".equals(periodType)) {
            // 累加的开始日期
            Date startDate = accResultDy.getDate("accumulator.startdate");
            // 累加的开始日期
            LocalDateTime accStartDate = LocalDateTime.ofInstant(startDate.toInstant(), KDDateUtils.getSysTimeZone().toZoneId());
            // 累加器开始日期对应的年份和月份值
            int accStartDateYear = accStartDate.getYear();
            // Type 4 compares year and month only; the day of the accumulator start date plays no
            // part.
            int accStartDateMonthValue = accStartDate.getMonthValue();
            int inputStartDateYear = inputStartDate.getYear();
            int inputStartDateMonthValue = inputStartDate.getMonthValue();
            // 用户填写的实例号参数对应的日期和累加器设置的开始日期年月值进行比较
            if (accStartDateYear != inputStartDateYear || accStartDateMonthValue != inputStartDateMonthValue) {
                String msg = ResManager.loadKDString("填写累加实例号和累加器的开始年月值不同。", "AccResultHelper_2", "sit-itc-business");
                return new BaseResult<>(false, msg, msg);
            }
        }
        // 按年、按季、按月累加
        if ("1".equals(periodType) || "2".equals(periodType) || "3".equals(periodType)) {
            // 累加开始日期根据累加规则和累加实例号日期重新计算
            int startDay = accResultDy.getInt("accumulator.startday");
            // 如果指定的开始日大于实例号的最大日期，则开始日为月的最后一天
            int lastDayOfMonth = inputStartDate.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth();
            // Start day is clamped to the instance month, e.g. start day 31 with a 30-day instance
            // month gives the 30th.
            startDay = Math.min(startDay, lastDayOfMonth);
            LocalDateTime tmpStartDate = LocalDateTime.of(inputStartDate.getYear(), inputStartDate.getMonthValue(), startDay, 0, 0, 0);
            Date startDate = Date.from(tmpStartDate.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
            // This overwrites startdate, which setEndDateAndCurrency later reads to derive
            // enddate.
            accResultDy.set("startdate", startDate);
            // 按不定期累加器
        } else if ("4".equals(periodType)) {
            // 累加的开始日期，累加开始日期 = 累加器开始日期
            Date startDate = accResultDy.getDate("accumulator.startdate");
            // Type 4 copies the accumulator's start date as is, time included.
            accResultDy.set("startdate", startDate);
        }
        // Period types other than 1 to 4 pass with no month check and keep their startdate.
        return new BaseResult<>(true, "", "");
    }

    /**
     * 校验调整记录是否有效
     *
     * @param accResultDy 累加值
     * @return 校验结果
     */
    public static BaseResult<String> checkEntry(DynamicObject accResultDy, boolean mustInput) {
        // 获取累加值的调整记录
        DynamicObjectCollection accResultEntries = accResultDy.getDynamicObjectCollection("accresultentry");
        // A record loaded from the database is an existing record being updated, e.g. by import.
        boolean fromDatabase = accResultDy.getDataEntityState().getFromDatabase();
        // With mustInput, an existing record with no entries fails at once; a new record, or a
        // call without mustInput, passes with no entries.
        if (CollectionUtils.isEmpty(accResultEntries) && mustInput && fromDatabase) {
            String msg = ResManager.loadKDString("导入更新数据时，调整值和调整原因不能为空。", "AccResultHelper_3"
                    , "sit-itc-business");
            return new BaseResult<>(false, msg, msg);
        }
        // Becomes false as soon as any entry was added in this update.
        boolean entryAllFromDB = true;

        for (DynamicObject accResultEntry : accResultEntries) {
            boolean entryFromDB = accResultEntry.getDataEntityState().getFromDatabase();
            if (!entryFromDB) {
                entryAllFromDB = false;
            }
            // 验证调整记录中的调整值和调整原因是否为空，调整值是否为0
            BigDecimal changeValue = accResultEntry.getBigDecimal("changevalue");
            String changeReason = accResultEntry.getString("changereason");
            // Every entry, old or new, needs a non-zero value and a non-empty reason, and the
            // first bad one stops the check; compareTo is used so that 0.00 also counts as zero.
            if (Objects.isNull(changeValue) || BigDecimal.ZERO.compareTo(changeValue) == 0 || Strings.isNullOrEmpty(changeReason)) {
                String msg = ResManager.loadKDString("调整记录中，调整值不能为0或调整原因不能为空。", "AccResultHelper_4", "sit-itc-business");
                return new BaseResult<>(false, msg, msg);
            }
        }
        // With mustInput, updating an existing record also needs at least one new entry;
        // re-submitting only saved entries fails with the same text as an empty list.
        if (mustInput && fromDatabase && entryAllFromDB) {
            String msg = ResManager.loadKDString("导入更新数据时，调整值和调整原因不能为空。", "AccResultHelper_5"
                    , "sit-itc-business");
            return new BaseResult<>(false, msg, msg);
        }
        return new BaseResult<>(true, "", "");
    }


    /**
     * 校验个税档案状态和个税管理属地
     *
     * @param accResultDy 累加值
     * @return 校验结果
     */
    public static BaseResult<String> checkTaxFile(DynamicObject accResultDy, Set<Long> taxFileBoIdSet) {
        // 个税档案状态
        String taxStatus = accResultDy.getString("taxfile.taxstatus");
        // 个税管理属地
        Long taxRegionId = accResultDy.getLong("taxfile.taxregion.id");
        // Checks run in the order status, region, permission, and the first failure is returned.
        Long taxFileBoId = accResultDy.getLong("taxfile.id");
        // 判断个税档案状态是否为已审核且算税状态为正常算税
        if (YesOrNoEnum.NO.getCode().equals(taxStatus)) {
            // Only the NO code is rejected here; any other status value passes.
            String msg = ResManager.loadKDString("请填写档案状态为已审核且算税状态为正常算税的人员个税档案编号。", "AccResultHelper_6"
                    , "sit-itc-business");
            return new BaseResult<>(false, msg, msg);
        }
        // 判断个税档案的属地信息ID是否为中国ID
        if (taxRegionId.equals(1000001L)) {
            // Region id 1000001 is the only one accepted; within it an empty permitted-id set
            // rejects every file, and otherwise the tax file id must be in the set from
            // getTaxFileBoIdSetWithPermissionInAccResult.
            if (CollectionUtils.isEmpty(taxFileBoIdSet)) {
                String msg = ResManager.loadKDString("该档案不在当前用户的权限范围内，无法导入。", "AccResultHelper_8", "sit-itc-business");
                return new BaseResult<>(false, msg, msg);
            }
            if (!taxFileBoIdSet.contains(taxFileBoId)) {
                String msg = ResManager.loadKDString("该档案不在当前用户的权限范围内，无法导入。", "AccResultHelper_8", "sit-itc-business");
                return new BaseResult<>(false, msg, msg);
            }
        } else {
            // Any other region fails before the permission set is looked at.
            String msg = ResManager.loadKDString("个税档案的个税管理属地必须是中国。", "AccResultHelper_7", "sit-itc-business");
            return new BaseResult<>(false, msg, msg);
        }
        return new BaseResult<>(true, "", "");
    }

    /**
     * Returns ids of itc_taxfile records with status C, enable 1, current version and region
     * 1000001 that the current user may access. Org permission narrows the query only when the
     * user lacks all-org permission, and a data rule on the taxfile property, built for the given
     * permissionStatus, is added when one exists. The result is the set checkTaxFile takes; an
     * empty set makes every file in that region fail there.
     */
    public static Set<Long> getTaxFileBoIdSetWithPermissionInAccResult(final String permissionStatus) {
        // 查询条件
        List<QFilter> taxFileQFilters = Lists.newArrayList();
        taxFileQFilters.add(new QFilter("status", "=", "C"));
        taxFileQFilters.add(new QFilter("enable", "=", "1"));
        taxFileQFilters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        taxFileQFilters.add(new QFilter("taxregion.id", "=", Long.valueOf(1000001L)));

        // 获取当前用户有权限的org
        HasPermOrgResult permOrgResult = SITPermissionServiceHelper.getPermOrgs(
                "30",
                "17/+CT1QBPNP",
                "itc_accresult",
                "47150e89000000ac");

        // 判断是否有所有权限
        if (!permOrgResult.hasAllOrgPerm()) {
            logger.info("AccResultHelper.getTaxFileBoIdSetWithPermissionInAccResult, org.id is {}", permOrgResult.getHasPermOrgs());
            // Without all-org permission, only files whose org is among the permitted orgs are
            // kept.
            taxFileQFilters.add(new QFilter("org.id", "in", permOrgResult.getHasPermOrgs()));
        }

        // 档案权限过滤
        QFilter dataRuleForBdProp = SITPermissionServiceHelper.getDataRuleForBdProp(
                RequestContext.get().getCurrUserId(),
                "17/+CT1QBPNP",
                "itc_accresult",
                "taxfile",
                permissionStatus);
        // A null rule means no extra data restriction is applied.
        if (dataRuleForBdProp != null) {
            taxFileQFilters.add(dataRuleForBdProp);
        }


        // 执行查询
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AccResultReportListPlugin#verifyQuery",
                "itc_taxfile",
                "id",
                taxFileQFilters.toArray(new QFilter[0]),
                "")) {
            logger.info("AccResultHelper.getTaxFileBoIdSetWithPermissionInAccResult, taxFileQFilters is {}", taxFileQFilters.toString());
            // 存储结果的集合
            Set<Long> taxFileBoIdSet = Sets.newHashSet();

            // The try-with-resources closes the DataSet after iteration; ids go into a set, so
            // duplicates collapse.
            for (Row row : dataSet) {
                Long boid = row.getLong("id");
                taxFileBoIdSet.add(boid);
            }
            logger.info("AccResultHelper.getTaxFileBoIdSetWithPermissionInAccResult, taxFileBoIdSet is {}", taxFileBoIdSet.toString());
            return taxFileBoIdSet;
        }
    }

    /**
     * 校验累加器当前数据状态和使用状态
     *
     * @param accResultDy 累加值
     * @return 校验结果
     */
    public static BaseResult<String> checkAccumulator(DynamicObject accResultDy) {
        // 累加器
        Long countryId = accResultDy.getLong("accumulator.country.id");
        // 判断累加器的国家／地区ID是否为中国的ID
        if (!countryId.equals(1000001L)) {
            // Only the country id is checked here; any accumulator whose country id is 1000001
            // passes.
            String msg = ResManager.loadKDString("请填写国家/地区为中国，数据状态为已审核，使用状态为可用的累加器编码。", "AccResultHelper_9"
                    , "sit-itc-business");
            return new BaseResult<>(false, msg, msg);
        }
        return new BaseResult<>(true, "", "");
    }

    /**
     * 校验按季累加时，开始日期对应的月份是否在规定的范围内
     *
     * @param accMonthValue 按季累加器的开始日期对应的月份值
     * @param monthValue    实例号中解析出来的月份值
     * @return 校验结果
     */
    public static BaseResult<String> checkMonthValueInQuarterAcc(int accMonthValue, int monthValue) {
        // 判断累加记录的开始日期对应的月值是否在对应的区间中
        for (List<Integer> list : QUARTERSET) {
            // The group is chosen by the accumulator month, e.g. month 2 selects [2, 5, 8, 11], so
            // instance month 8 passes while 9 fails with that list in the message.
            if (list.contains(accMonthValue)) {
                // 判断累加实例号对应的月份值是否在对应的区间中
                if (list.contains(monthValue)) {
                    return new BaseResult<>(true, "", "");
                }
                String msg = ResManager.loadKDString("累加开始日期对应的月份必须在{0}中。",
                        "AccResultHelper_10", "sit-itc-business", list.toString());
                return new BaseResult<>(false, msg, msg);
            }
        }
        // Reached only when the accumulator month is outside 1-12 and so belongs to no group.
        String msg = ResManager.loadKDString("累加开始日期对应的月份，要和累加期间类型为按季累计的累加器的" +
                "开始月值间隔季度的整数倍。", "AccResultHelper_11", "sit-itc-business");
        return new BaseResult<>(false, msg, msg);
    }

    /**
     * 根据累加结果id集合，辨别出已被使用的累加结果id
     *
     * @param ids 累加结果id集合
     * @return 在累加结果id集合中选出被使用的id
     */
    public static Set<Long> getUsedAccResultByIds(List<Long> ids) {
        // 参数校验
        if (CollectionUtils.isEmpty(ids)) {
            // Empty input returns null rather than an empty set, so callers must check for null.
            return null;
        }

        Set<Long> result = Sets.newHashSetWithExpectedSize(ids.size());

        // 过滤条件,使用数据集
        QFilter idFilter = new QFilter("accresult.id", "in", ids);
        // A detail with a non-zero taxdataid counts as use of its result.
        QFilter taxDataIdFilter = new QFilter("taxdataid", "!=", 0);
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                AccResultHelper.class.getName(), "itc_accdetail",
                "accresult.id", new QFilter[]{idFilter, taxDataIdFilter}, "");
        // dataSet会有重复项，需要去重
        try (dataSet) {
            // distinct removes ids repeated across several such details; the set would also
            // collapse them.
            dataSet.distinct().forEach(dy -> result.add(dy.getLong("accresult.id")));
        }
        // Holds only input ids that have at least one such detail.
        return result;
    }

    /**
     * 根据累加结果id选择性的删除累加详情记录
     *
     * @param accResultIds 累加结果id集合
     */
    public static void deleteAccDetailByAccResultIds(Set<Long> accResultIds) {
        // 参数校验
        if (CollectionUtils.isEmpty(accResultIds)) {
            // Empty input returns before any delete is issued.
            return;
        }

        // 删除条件
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_accdetail");
        QFilter qFilter = new QFilter("accresult.id", "in", accResultIds);

        // Removes every detail row of these results, whatever its taxdataid.
        helper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * 检查单一累加结果对应的个税档案状态是否可用
     *
     * @param listSelectedData 所选的行
     * @return 是否可用
     */
    public static boolean checkSingleTaxStatus(ListSelectedRowCollection listSelectedData) {
        // 查询累加结果对应个税档案的状态
        Object primaryKeyValue = listSelectedData.getPrimaryKeyValues()[0];
        // Only the first selected row is checked, so the selection must not be empty.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_accresult");
        DynamicObject dynamicObject = helper.queryOne("id,taxfile.taxstatus", primaryKeyValue);
        // True only for the YES code; null or any other status gives false.
        String taxStatus = dynamicObject.getString("taxfile.taxstatus");
        // 判断个税档案状态是否为已审核且算税状态为正常算税
        return YesOrNoEnum.YES.getCode().equals(taxStatus);
    }

    /**
     * End date one year after startDate, the day before the start day: e.g. from 15 March with
     * start day 15 it ends on 14 March of the next year. Start day 1 gives the last day of the
     * month eleven months on, e.g. 1 March ends on the last day of February. A start day past the
     * length of the month twelve months on gives that month's second-to-last day, e.g. start day
     * 30 from 29 February ends on 27 February.
     */
    public static LocalDateTime setYearPeriodTypeAccEndDate(LocalDateTime startDate, int actualStartDay) {
        // 判断开始日期加12月后的月份天数是否大于等于累加开始日，如果是则取累加开始日的前一天，否则取该月倒数第二天
        int nextTwelveMonthDays = startDate.plusMonths(12).toLocalDate().lengthOfMonth();
        LocalDateTime nextTwelveMonthLDT = startDate.plusMonths(12);
        // 判断12个月后那个月的天数是否大于等于累加开始日
        if (actualStartDay <= nextTwelveMonthDays) {
            // 累加结束日
            int dayOfMonth = actualStartDay - 1;
            // 累加开始日为1号时，结束日期为前一个月的最后一天
            if (dayOfMonth == 0) {
                return startDate.plusMonths(11).with(TemporalAdjusters.lastDayOfMonth());
            } else {
                return LocalDateTime.of(nextTwelveMonthLDT.getYear(), nextTwelveMonthLDT.getMonthValue(), dayOfMonth, 0, 0, 0);
            }
        } else {
            // 取该月最后一天的前一天
            return nextTwelveMonthLDT.with(TemporalAdjusters.lastDayOfMonth()).minusDays(1);
        }
    }

    /**
     * Same rule three months on: start day 15 from 15 January ends on 14 April; start day 1 from 1
     * January ends on 31 March; start day 31 from 31 January looks at April, which has 30 days,
     * and ends on 29 April.
     */
    public static LocalDateTime setQuarterPeriodTypeAccEndDate(LocalDateTime startDate, int actualStartDay) {
        // 判断开始日期加3月后的月份天数是否大于等于累加开始日，如果是则取累加开始日的前一天，否则取该月倒数第二天
        int nextThreeMonthDays = startDate.plusMonths(3).toLocalDate().lengthOfMonth();
        LocalDateTime nextThreeMonthLDT = startDate.plusMonths(3);
        // 判断3个月后那个月的天数是否大于等于累加开始日
        if (actualStartDay <= nextThreeMonthDays) {
            // 下个季度累加结束日
            int dayOfMonth = actualStartDay - 1;
            // 累加开始日为1号时，结束日期为前一个月的最后一天
            if (dayOfMonth == 0) {
                return startDate.plusMonths(2).with(TemporalAdjusters.lastDayOfMonth());
            } else {
                return LocalDateTime.of(nextThreeMonthLDT.getYear(), nextThreeMonthLDT.getMonthValue(), dayOfMonth, 0, 0, 0);
            }
        } else {
            //取该月最后一天的前一天
            return nextThreeMonthLDT.with(TemporalAdjusters.lastDayOfMonth()).minusDays(1);
        }

    }

    /**
     * Same rule one month on: start day 1 ends on the last day of startDate's own month; start day
     * 10 from 10 May ends on 9 June; start day 30 from 30 January looks at a 28-day February and
     * ends on 27 February.
     */
    public static LocalDateTime setMonthPeriodTypeAccEndDate(LocalDateTime startDate, int actualStartDay) {
        // 判断开始日期加1月后的月份天数是否大于等于累加开始日，如果是则取累加开始日的前一天，否则取该月倒数第二天
        int nextMonthDays = startDate.plusMonths(1).toLocalDate().lengthOfMonth();
        LocalDateTime nextMonthLDT = startDate.plusMonths(1);
        // 判断下个月的天数是否大于等于累加开始日
        if (actualStartDay <= nextMonthDays) {
            // 下个月累加结束日
            int dayOfMonth = actualStartDay - 1;
            // 累加开始日为1号时，结束日期为当月最后一天
            if (dayOfMonth == 0) {
                return startDate.with(TemporalAdjusters.lastDayOfMonth());
            } else {
                return LocalDateTime.of(nextMonthLDT.getYear(), nextMonthLDT.getMonthValue(), dayOfMonth, 0, 0, 0);
            }
        } else {
            //取该月最后一天的前一天
            return nextMonthLDT.with(TemporalAdjusters.lastDayOfMonth()).minusDays(1);
        }
    }
}
