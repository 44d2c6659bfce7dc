// Stand-in for the SIT base's WorkbookInfoGenerator: builds an export workbook from parameters; the SIT base's own list generators by their names, the others through ServiceLoader, or by the name-to-class lines of META-INF/workbook-generators.properties.
package kd.sit.sitbp.business.helper.excel.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import kd.bos.exception.KDBizException;
import kd.sit.sitbp.business.helper.excel.BillListWorkbookInfoGenerator;

public interface WorkbookInfoGenerator {

    WorkbookInfo generate(Map<String, Object> params);

    default String name() {
        return getClass().getName();
    }

    static WorkbookInfo generateWith(String name, Map<String, Object> params) {
        if (BillListWorkbookInfoGenerator.NAMES.contains(name)) {
            return new BillListWorkbookInfoGenerator().generate(params);
        }
        for (WorkbookInfoGenerator generator : ServiceLoader.load(WorkbookInfoGenerator.class)) {
            if (generator.name().equals(name)) {
                return generator.generate(params);
            }
        }
        try {
            Enumeration<URL> files = WorkbookInfoGenerator.class.getClassLoader().getResources("META-INF/workbook-generators.properties");
            while (files.hasMoreElements()) {
                Properties names = new Properties();
                try (InputStream in = files.nextElement().openStream()) {
                    names.load(in);
                }
                if (names.containsKey(name)) {
                    Class<?> type = Class.forName(names.getProperty(name));
                    return ((WorkbookInfoGenerator) type.getDeclaredConstructor().newInstance()).generate(params);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
        throw new KDBizException("no workbook generator " + name);
    }
}
