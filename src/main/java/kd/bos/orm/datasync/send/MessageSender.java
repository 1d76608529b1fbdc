/*
 * A stateless singleton around MessageQueue.publish that passes the route key through unchanged.
 */
package kd.bos.orm.datasync.send;

import java.util.Map;

import kd.bos.mq.MessageQueue;

/** Hands the agent's messages to the host's message queue. */
public class MessageSender {

  private static final MessageSender instance = new MessageSender();

  public static MessageSender get() {
    return instance;
  }

  public void send(String region, String queueName, Map<String, Object> message, String routeKey) {
    MessageQueue.publish(region, queueName, message, routeKey);
  }
}
