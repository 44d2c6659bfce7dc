/*
 * Describes a one-sheet Excel workbook for exporting person declaration data, leaving the data
 * itself to the caller. The header columns come from the rows of the export template passed in
 * param, in the order those rows are read. Each exported row becomes a header cell. Required
 * fields get an asterisk, and column width follows the label's UTF-8 byte length. Date and decimal
 * formats are taken from the matching property metadata when the caller supplies it. The file name
 * joins the tax unit name with today's date.
 */
package kd.sit.itc.business.taxfile.export;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.business.helper.excel.model.HeadCellBar;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;

/**
 * <p>
 * 服务描述：人员申报表导出 <br>
 * </p>
 */
public class WorkbookPersonDeclareExport implements WorkbookInfoGenerator {

	protected static final Log logger = LogFactory.getLog(WorkbookPersonDeclareExport.class);


	@Override
	public WorkbookInfo generate(Map<String, Object> param) {
		logger.info("开始生成人员申报表workbook");
		// The caller supplies "name", "template" and optionally "dyn_property". The template must
		// be non-null because its fields are read without a check.
		String taxUnitName = (String) param.get("name");
		DynamicObject exportTemplate = (DynamicObject) param.get("template");

		String fileName = getFullFileName(taxUnitName);

		Map<String, DynamicProperty> dynamicPropertyMap = (Map<String, DynamicProperty>) param.get("dyn_property");

		WorkbookInfo workbookInfo = new WorkbookInfo();

		// No template file is requested; the columns come entirely from the head bar built below.
		workbookInfo.setNeedTemplate(false);
		workbookInfo.setFileName(fileName);
		SheetInfo sheetInfo = new SheetInfo();

		sheetInfo.setName(ResManager.loadKDString("人员信息", "WorkbookPersonDeclareExport_0", "sit-itc-business"));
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
				// Position "1" puts the asterisk in front, so "Name" becomes "*Name". Any other
				// value, null included, gives "Name*".
				if ("1".equals(position)) {
					//前缀加*号
					defaultDesc = "*" + defaultDesc;
				} else {
					//后缀加*号
					defaultDesc = defaultDesc + "*";
				}
			}
			HeadCellInfo cellInfo = new HeadCellInfo(fieldKey);
			cellInfo.setDefaultDesc(defaultDesc);
			cellInfo.setRequired(isMustInput);
			// Width is in 1/256-character units, with 8 characters of padding plus one per UTF-8
			// byte. For "*姓名" that is 1 + 3 + 3 = 7 bytes, so the width is 256 * 15 = 3840. CJK
			// labels therefore get wider columns than ASCII labels of the same length.
			cellInfo.setWidth(256 * (8 + cellInfo.getDefaultDesc().getBytes(StandardCharsets.UTF_8).length));

			// Without a property map, every column keeps its default format and data type.
			if (dynamicPropertyMap != null) {
				DynamicProperty dynProperty = dynamicPropertyMap.get(fieldKey);
				setStyleInfo(cellInfo, dynProperty);
			}
			headCellBar.addHeadCellInfos(cellInfo);
		}
		sheetInfo.setHeadCellBar(headCellBar);

		sheetInfo.setDataKey(taxUnitName);
		workbookInfo.setSheetInfoList(Collections.singletonList(sheetInfo));

		// ready() is called last, after the file name and the sheet list are set.
		workbookInfo.ready();
		logger.info("生成人员申报表workbook结束");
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
		// Both date-time and time properties get a date-only pattern. Property types other than
		// these and decimals leave the cell untouched.
		if (dynProperty instanceof DateTimeProp || dynProperty instanceof TimeProp) {
			cellInfo.setBaseFormat("yyyy-MM-dd");
		} else if (dynProperty instanceof DecimalProp) {
			// The pattern has one zero per decimal place: scale 2 gives "0.00", and scale 0 or
			// below gives "0". The column is then typed as DOUBLE.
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
	 * 获取文件名
	 *
	 * @param taxUnitName 纳税单位名称
	 * @return 文件的完整名字
	 */
	private String getFullFileName(String taxUnitName) {
		// Builds the date as a four-digit year followed by a zero-padded month and day, so month 3
		// becomes "03". Locale.ROOT keeps the digits ASCII.
		LocalDate now = LocalDate.now();
		String date = String.format(Locale.ROOT, "%04d", now.getYear()) +
				String.format(Locale.ROOT, "%02d", now.getMonthValue()) +
				String.format(Locale.ROOT, "%02d", now.getDayOfMonth());

		// The resource text takes the tax unit name as %1$s and the date text as %2$s.
		String fileName = ResManager.loadKDString("人员信息_%1$s_%2$s", "WorkbookPersonDeclareExport_1", "sit-itc-business", taxUnitName, date);
		return fileName;
	}

}
