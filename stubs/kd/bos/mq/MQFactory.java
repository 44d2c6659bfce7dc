// Stand-in for the Cosmic platform's MQFactory: publishers that keep what they publish in the host's in-memory queues.
package kd.bos.mq;

import kd.bos.host.Messages;

public class MQFactory {

    public static MQFactory get() {
        return new MQFactory();
    }

    public MessagePublisher createSimplePublisher(String appId, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                Messages.publish(queue, message);
            }

            @Override
            public void close() {
            }
        };
    }
}
