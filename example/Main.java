// The host's part of the example: loads a seed into the store, runs one entry as the platform would, prints the answer and the records saved.

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.sit.sitbp.common.util.SITMServiceUtils;

public class Main {

    public static void main(String[] args) throws Exception {
        if (args.length < 4 || !"service".equals(args[1])) {
            System.out.println("usage: <seed.json> service <BizService name> <method> <args.json>");
            return;
        }
        try (InputStream in = new FileInputStream(args[0])) {
            DataStore.seed(in);
        }
        DataStore.clearJournal();
        JSONArray params = JSON.parseArray(new String(Files.readAllBytes(Paths.get(args[4])), "UTF-8"));
        Object result = SITMServiceUtils.invokeSITService("itc", args[2], args[3], params.toArray());
        System.out.println(JSON.toJSONString(plain(result), SerializerFeature.PrettyFormat));
        for (DynamicObject saved : DataStore.journal()) {
            System.out.println("saved " + saved);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof Table) {
            return plain(((Table<?, ?, ?>) value).rowMap());
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), plain(item)));
            return map;
        }
        return value;
    }
}
