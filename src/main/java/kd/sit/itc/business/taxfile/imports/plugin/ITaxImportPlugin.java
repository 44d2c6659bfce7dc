package kd.sit.itc.business.taxfile.imports.plugin;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.ImportLogger;

/**
 * @Description: 导入插件定义
 */
public interface ITaxImportPlugin {
    /**
     * 设置导入字段查询属性值
     *
     * @param entityId    实体标识
     * @param selectProps 导入字段查询属性
     */
    default void setDataBaseSelectProp(String entityId, Set<String> selectProps) {
    }

    /**
     * 填充基础资料引用类型字段。
     * 扩展[特殊使用状态]
     *
     * @param dp                   字段
     * @param currentDataEntity    导入数据所在的行
     * @param basedataDyc          基础资料对象
     * @param rowIndex             当前解析行数
     * @param importLogger         错误日志容器
     * @return                     是否存在特殊使用情况, TRUE-存在特殊使用
     */
    default boolean fillBasedataWithSpecialUseStatus(DynamicProperty dp, DynamicObject currentDataEntity, DynamicObject basedataDyc, int rowIndex, ImportLogger importLogger) {
        // The default reports no special use status, so a plugin that doesn't override this leaves
        // basedata filling to the caller's normal path.
        return false;
    }
}
