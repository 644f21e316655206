/*
 * Captures standard output while ReductionExample drives SwiftMQReduction, then checks four of the
 * five printed lines; the factory lines at indexes 1 and 3 are not compared.
 */
package org.ixretia.transport.jms;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ReductionExampleTest {

    @Test
    public void printsCheckAndTheFourResolvedNames() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            ReductionExample.main(new String[] {"org.ixretia.transport.jms.SwiftMQReduction",
                    "QueueConnectionFactory", "example#router1", "TopicConnectionFactory", "example.news",
                    "provider_url=smqp://localhost:4001/"});
        } finally {
            System.setOut(stdout);
        }
        String[] lines = out.toString().split("\\R");
        assertEquals("check: true", lines[0]);
        assertEquals("queue example#router1: queue://example@router1", lines[2]);
        assertEquals("topic example.news: topic://example.news", lines[4]);
        assertEquals(5, lines.length);
    }
}
