package org.ixretia.transport.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.naming.NamingException;

import org.junit.Test;

public class TibcoReductionTest {

    @Test
    public void resolvesNamesAndCreatesWhatIsMissing() throws Exception {
        TibcoReduction reduction = new TibcoReduction();
        assertTrue(reduction.check());
        reduction.startResolving(null);
        QueueConnectionFactory factory = reduction.resolveQueueConnectionFactory("TibcoQCF");
        Queue queue = reduction.resolveQueue("tibco.orders");
        assertEquals("tibco.news", reduction.resolveTopic("tibco.news").getTopicName());
        assertNotNull(reduction.resolveTopicConnectionFactory("TibcoTCF"));
        // The second resolve must find the queue the first one created and bound, not fail on
        // creating it again.
        assertEquals(queue, reduction.resolveQueue("tibco.orders"));
        reduction.stopResolving();

        assertEquals("tibco.orders", queue.getQueueName());
        SwiftMQReductionTest.assertArrives(factory, queue);
    }

    @Test
    public void createsOnTheServerThePropertiesName() throws Exception {
        Map properties = new HashMap();
        properties.put("provider_url", "tibjmsnaming://localhost:7333");
        properties.put(TibcoReduction.SERVERURL, "tcp://localhost:7333");
        TibcoReduction reduction = new TibcoReduction();
        reduction.startResolving(properties);
        assertEquals("other.orders", reduction.resolveQueue("other.orders").getQueueName());
    }

    @Test
    public void failsOnAnExistingDestinationBoundToNothing() throws Exception {
        // Created on the server at 7222 but bound to no JNDI name; the test expects resolveQueue
        // to fail rather than bind it.
        new TibjmsAdmin("tcp://localhost:7222", "admin", null).createQueue(new QueueInfo("unbound"));
        TibcoReduction reduction = new TibcoReduction();
        reduction.startResolving(new HashMap());
        try {
            reduction.resolveQueue("unbound");
            fail();
        } catch (NamingException expected) {
        }
    }
}
