// Stand-in for the Cosmic platform's MessageConsumer: takes one message and answers through the acker.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
