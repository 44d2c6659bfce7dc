package kd.sit.itc.business.taxfile.imports.plugin;

/**
 * @Description: 个税档案导入插件，沿用导入插件定义的默认处理
 */
public class TaxFileImportPlugin implements ITaxImportPlugin {
}
