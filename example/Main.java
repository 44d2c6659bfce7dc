// The host's part of the example: loads a seed into the store, runs one entry as the platform would, prints the answer and the records saved.

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Messages;
import kd.bos.host.Scheduler;
import kd.bos.mq.MessageConsumer;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * Acts as a command-line host: it checks the arguments against one of three modes, seeds the data
 * store from a JSON file and clears its journal, then runs a scheduled task, delivers a message to
 * a consumer, or calls a named business service. plain() flattens the result into string-keyed
 * maps, which are printed as indented JSON, followed by each record journaled during the run.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // With fewer than three arguments the mode is empty, so the check below fails and usage is
        // printed.
        String mode = args.length > 2 ? args[1] : "";
        // Service needs at least five arguments and mq at least four; task needs three, and a
        // fourth, the params file, is optional.
        if (!("service".equals(mode) && args.length > 4 || "task".equals(mode) || "mq".equals(mode) && args.length > 3)) {
            System.out.println("usage: <seed.json> service <BizService name> <method> <args.json> | task <AbstractTask class> [params.json]"
                    + " | mq <MessageConsumer class> <message.json>");
            return;
        }
        try (InputStream in = new FileInputStream(args[0])) {
            DataStore.seed(in);
        }
        // Cleared after seeding, so the journal printed at the end starts empty when the entry
        // runs.
        DataStore.clearJournal();
        Object result;
        if ("task".equals(args[1])) {
            Map<String, Object> params = args.length > 3 ? JSON.parseObject(read(args[3])) : new HashMap<>();
            // Only the simple class name of what run returns is shown, followed by " done", not
            // its content.
            result = Scheduler.run(args[2], params).getClass().getSimpleName() + " done";
        } else if ("mq".equals(args[1])) {
            result = Messages.deliver((MessageConsumer) Class.forName(args[2]).getDeclaredConstructor().newInstance(), JSON.parseObject(read(args[3])));
        } else {
            result = SITMServiceUtils.invokeSITService("itc", args[2], args[3], JSON.parseArray(read(args[4])).toArray());
        }
        System.out.println(JSON.toJSONString(plain(result), SerializerFeature.PrettyFormat));
        for (DynamicObject saved : DataStore.journal()) {
            System.out.println("saved " + saved);
        }
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
    }

    private static Object plain(Object value) {
        // A Guava Table becomes its row map (row to column to value) and then goes through the map
        // case below.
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
