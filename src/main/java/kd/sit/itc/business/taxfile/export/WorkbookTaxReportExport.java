/*
 * Describes a one-sheet Excel workbook for exporting an individual income tax report, built from
 * the export template's exported rows. The asterisk and width rules match the person declaration
 * export. Rows without a field key instead use their tax item id as the column key. That key is
 * also used to look up the column's format in the DTO's property map. The file name is built from
 * the tax category, the tax unit and the declaration period taken from nameMap.
 */
package kd.sit.itc.business.taxfile.export;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.service.KDDateUtils;
import kd.sit.itc.business.taxfile.exportDTO.TaxReportExportDTO;
import kd.sit.sitbp.business.helper.excel.model.HeadCellBar;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;

/**
 * <p>
 * 服务描述：个税申报表导出 <br>
 * </p>
 */
public class WorkbookTaxReportExport implements WorkbookInfoGenerator {

	@Override
	public WorkbookInfo generate(Map<String, Object> param) {
		String taxUnitName = (String) param.get("name");
		DynamicObject exportTemplate = (DynamicObject) param.get("template");
		// "DTO" and "nameMap" are both dereferenced without null checks, so the caller must supply
		// them. nameMap must also hold non-null Date values under "taxstartdate" and "taxenddate".
		TaxReportExportDTO taxReportExportDTO = (TaxReportExportDTO) param.get("DTO");
		Map<String, Object> nameMap = (Map<String, Object>) param.get("nameMap");
		String fileName = getFullFileName(taxUnitName, nameMap);

		WorkbookInfo workbookInfo = new WorkbookInfo();

		workbookInfo.setNeedTemplate(false);
		workbookInfo.setFileName(fileName);
		SheetInfo sheetInfo = new SheetInfo();
		sheetInfo.setName(ResManager.loadKDString("个税申报表", "WorkbookTaxReportExport_0", "sit-itc-business"));
		sheetInfo.setNeedFillHead(true);
		//表体行从第二行开始，第一行是字段填报
		sheetInfo.setBodyRow(1);

		HeadCellBar headCellBar = new HeadCellBar();
		//*的位置
		String position = exportTemplate.getString("asteriskposition");
		DynamicObjectCollection entryEntity = exportTemplate.getDynamicObjectCollection("entryentity");
		for (DynamicObject entity : entryEntity) {
			// 判断是否导出
			boolean isExport = entity.getBoolean("isexport");
			if (!isExport) {
				continue;
			}
			String fieldKey = entity.getString("fieldkey");
			boolean isMustInput = entity.getBoolean("ismustinput");
			// 导出字段
			String defaultDesc = entity.getString("exportfield");
			if (isMustInput) {
				// Position "1" gives a prefix asterisk, as in "*Tax"; any other value, null
				// included, gives a suffix, as in "Tax*".
				if ("1".equals(position)) {
					//前缀加*号
					defaultDesc = "*" + defaultDesc;
				} else {
					//后缀加*号
					defaultDesc = defaultDesc + "*";
				}
			}
			//当fieldkey为空时，使用个税申报项目的id作为列标识
			if (fieldKey.equals("")) {
				// The substituted tax item id also serves as the key for the style lookup below.
				// Format metadata for such columns must therefore be stored under the tax item id.
				fieldKey  = entity.getString("taxitem.id");
			}
			HeadCellInfo cellInfo = new HeadCellInfo(fieldKey);
			cellInfo.setDefaultDesc(defaultDesc);
			cellInfo.setRequired(isMustInput);
			// Example: a 4-byte label "Tax*" gives 256 * (8 + 4) = 3072 width units.
			cellInfo.setWidth(256 * (8 + cellInfo.getDefaultDesc().getBytes(StandardCharsets.UTF_8).length));

			// A null property map leaves every column with default formatting.
			if (taxReportExportDTO.getDynamicPropertyMap() != null) {
				DynamicProperty dynProperty = taxReportExportDTO.getDynamicPropertyMap().get(fieldKey);
				setStyleInfo(cellInfo, dynProperty);
			}
			headCellBar.addHeadCellInfos(cellInfo);
		}
		sheetInfo.setHeadCellBar(headCellBar);

		sheetInfo.setDataKey(taxUnitName);
		workbookInfo.setSheetInfoList(Collections.singletonList(sheetInfo));

		workbookInfo.ready();
		return workbookInfo;
	}

	/**
	 * 设置单元格属性
	 *
	 * @param cellInfo    excel 列信息
	 * @param dynProperty 属性
	 */
	private void setStyleInfo(HeadCellInfo cellInfo, DynamicProperty dynProperty) {
		if (dynProperty == null) {
			return;
		}
		// Date-time and time properties are both shown with a date-only pattern.
		if (dynProperty instanceof DateTimeProp || dynProperty instanceof TimeProp) {
			cellInfo.setBaseFormat("yyyy-MM-dd");
		} else if (dynProperty instanceof DecimalProp) {
			// Scale 3 builds "0.000"; scale 0 gives plain "0". Decimal columns are typed DOUBLE.
			int scale = ((DecimalProp) dynProperty).getScale();
			String styleStr = "0";
			StringBuilder sb = new StringBuilder(styleStr);
			if (scale > 0) {
				sb.append('.');
				for (int i = 0; i < scale; i++) {
					sb.append('0');
				}
			}
			cellInfo.setBaseFormat(sb.toString());
			cellInfo.setDataType("DOUBLE");
		}
	}

	/**
	 * 获取文件名，格式为 税种名称_纳税单位名称_开始日期-结束日期
	 *
	 * @param taxUnitName 纳税单位名称
	 * @param nameMap     包含申报开始日期、结束日期及税种名称
	 * @return 文件的完整名字
	 */
	private String getFullFileName(String taxUnitName, Map<String, Object> nameMap) {
		Date taxStartDate = (Date) nameMap.get("taxstartdate");
		Date taxEndDate = (Date) nameMap.get("taxenddate");
		String taxcategoryName = (String) nameMap.get("taxcategoryname");
		//Date to LocalDate
		LocalDate startLocalDate = taxStartDate.toInstant().atZone(KDDateUtils.getSysTimeZone().toZoneId()).toLocalDate();
		LocalDate endLocalDate = taxEndDate.toInstant().atZone(KDDateUtils.getSysTimeZone().toZoneId()).toLocalDate();
		String startDateText = String.format(Locale.ROOT, "%04d", startLocalDate.getYear()) +
				String.format(Locale.ROOT, "%02d", startLocalDate.getMonthValue()) + String.format(Locale.ROOT, "%02d", startLocalDate.getDayOfMonth());
		String endDateText = String.format(Locale.ROOT, "%04d", endLocalDate.getYear()) +
				String.format(Locale.ROOT, "%02d", endLocalDate.getMonthValue()) + String.format(Locale.ROOT, "%02d", endLocalDate.getDayOfMonth());
		// The result looks like "category_unit_YYYYMMDD-YYYYMMDD". A null tax category name is
		// printed as the text "null" by String.format.
		String fileName = String.format("%s_%s_%s-%s",taxcategoryName,taxUnitName,startDateText,endDateText);
		return fileName;
	}

}
