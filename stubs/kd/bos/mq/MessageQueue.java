package kd.bos.mq;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in of the host platform's message queue: keeps each queue's messages, in the order they
 * were published, in this process until a consumer polls them off.
 */
public class MessageQueue {

  private static final Map<String, Queue<Message>> queues = new ConcurrentHashMap<>();

  private static Queue<Message> queue(String region, String queueName) {
    return queues.computeIfAbsent(region + "/" + queueName, k -> new ConcurrentLinkedQueue<>());
  }

  public static void publish(String region, String queueName, Object body, String routeKey) {
    queue(region, queueName).add(new Message(body, routeKey));
  }

  /** Takes the oldest message off the queue; null when it is empty. */
  public static Message poll(String region, String queueName) {
    return queue(region, queueName).poll();
  }

  /** A message with the route key it was published with. */
  public static class Message {

    private final Object body;
    private final String routeKey;

    Message(Object body, String routeKey) {
      this.body = body;
      this.routeKey = routeKey;
    }

    public Object getBody() {
      return body;
    }

    public String getRouteKey() {
      return routeKey;
    }
  }
}
