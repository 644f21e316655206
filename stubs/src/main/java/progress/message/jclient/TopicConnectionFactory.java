/*
 * Stand-in for the SonicMQ client's topic connection factory, whose broker can't be had here: built
 * from a broker host, it connects to an embedded, non-persistent ActiveMQ broker in the same JVM and
 * accepts any user and password.
 */
package progress.message.jclient;

import org.apache.activemq.ActiveMQConnectionFactory;

public class TopicConnectionFactory extends ActiveMQConnectionFactory {
    public TopicConnectionFactory(String brokerHost) {
        // The broker host is ignored, unlike SonicMQ's factory, which connects to the broker it
        // names.
        super("vm://localhost?broker.persistent=false&broker.useJmx=false");
    }
}
