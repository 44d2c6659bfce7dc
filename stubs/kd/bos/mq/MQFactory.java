// Stand-in for the Cosmic platform's MQFactory: publishers that keep what they publish in memory, by region and queue.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private static final Map<String, List<Object>> PUBLISHED = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        List<Object> messages = PUBLISHED.computeIfAbsent(region + "/" + queue, key -> new ArrayList<>());
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                synchronized (messages) {
                    messages.add(message);
                }
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * The messages published to a queue (host use).
     */
    public static List<Object> published(String region, String queue) {
        List<Object> messages = PUBLISHED.computeIfAbsent(region + "/" + queue, key -> new ArrayList<>());
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
