package org.ixretia.transport.jms;

/**
 * Base of the reductions that resolve through an application server's JNDI.
 */
public abstract class ReductionTemplate implements Reduction {
}
