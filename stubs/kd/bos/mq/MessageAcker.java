// Stand-in for the Cosmic platform's MessageAcker: the consumer's answer to a message.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void discard(String messageId);
}
