/*
 * Each call carries one request's body bytes, its input properties, output properties, the
 * reduction and the reply-to destination.
 */
package org.ixretia.transport.jms;

import java.util.Map;

import javax.jms.Destination;

/**
 * Takes the requests that a reduction's listener receives; the transport hands one in.
 */
public interface JmsDataHandler {

    void processData(byte[] data, Map properties, Map outputProperties, Reduction reduction,
                     Destination replyTo);
}
