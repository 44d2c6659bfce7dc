// Host part of the stand-in platform: the message queues in memory; publishers append to them and a consumer is handed one message with an acker that records its answer.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public final class Messages {

    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();

    private Messages() {
    }

    public static void publish(String queue, Object message) {
        QUEUES.computeIfAbsent(queue, key -> new ArrayList<>()).add(message);
    }

    public static List<Object> published(String queue) {
        return QUEUES.getOrDefault(queue, new ArrayList<>());
    }

    /**
     * Hands the message to the consumer; gives "ack", "discard" or "none" (the consumer answered nothing).
     */
    public static String deliver(MessageConsumer consumer, Object message) {
        String msgId = String.valueOf(DataStore.nextId());
        String[] answer = {"none"};
        consumer.onMessage(message, msgId, false, new MessageAcker() {
            @Override
            public void ack(String id) {
                answer[0] = "ack";
            }

            @Override
            public void discard(String id) {
                answer[0] = "discard";
            }
        });
        return answer[0];
    }
}
