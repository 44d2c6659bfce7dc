/*
 * Builds the import plugins for an entity: getPluginNameList maps the entity id to fully qualified
 * class names, and generate instantiates each class by reflection, keeping the list order.
 */
package kd.sit.itc.business.taxfile.imports.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ImportPluginGenerate {

    private static Log log = LogFactory.getLog(ImportPluginGenerate.class);

    /**
     * Only "itc_taxfile" maps to a plugin; any other id gets an empty list, never null.
     */
    private static List<String> getPluginNameList(String entityId) {

        List<String> pluginNameList = new ArrayList<>(10);

        // 按实体标识选择对应的导入插件
        switch (entityId) {
            case "itc_taxfile": {
                pluginNameList.add("kd.sit.itc.business.taxfile.imports.plugin.TaxFileImportPlugin");
                break;
            }
            default:
                break;
        }

        return pluginNameList;
    }

    public static List<ITaxImportPlugin> generate(String entityId) {
        // A null or empty id returns null rather than an empty list, so callers must handle both
        // results.
        if (StringUtils.isEmpty(entityId)) {
            return null;
        }
        List<String> pluginNameList = getPluginNameList(entityId);
        List<ITaxImportPlugin> pluginList = new ArrayList<>(pluginNameList.size());
        for (String pluginName : pluginNameList) {
            try {
                // The class needs a public no-arg constructor. Any failure, including a class that
                // does not implement ITaxImportPlugin, is logged and rethrown as a business
                // exception, so one bad name aborts the whole list.
                ITaxImportPlugin plugin = (ITaxImportPlugin) Class.forName(pluginName).newInstance();
                pluginList.add(plugin);
            } catch (Throwable e) {
                log.error(e);
                throw new KDBizException(
                        ResManager.loadKDString("导入插件%s无法实例化：{0}。", "ImportPluginGenerate_0", "sit-itc-business",
                                pluginName, ImportLogger.formatException(e)));
            }
        }
        return pluginList;
    }
}
