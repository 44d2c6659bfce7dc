// Stand-in for the SIT base's WorkbookInfoGenerator: builds an export workbook from parameters; generators are found by name through ServiceLoader.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.exception.KDBizException;

public interface WorkbookInfoGenerator {

    WorkbookInfo generate(Map<String, Object> params);

    default String name() {
        return getClass().getName();
    }

    static WorkbookInfo generateWith(String name, Map<String, Object> params) {
        for (WorkbookInfoGenerator generator : ServiceLoader.load(WorkbookInfoGenerator.class)) {
            if (generator.name().equals(name)) {
                return generator.generate(params);
            }
        }
        throw new KDBizException("no workbook generator " + name);
    }
}
