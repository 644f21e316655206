/*
 * Gives each concrete reduction a log category named after its runtime class, and check(String),
 * which answers false instead of throwing when Class.forName cannot find the named class.
 */
package org.ixretia.transport.jms;

import com.idoox.debug.Category;

/**
 * Base of the reductions that administer a provider through its own client classes.
 */
public abstract class AbstractReduction implements Reduction {
    protected Category log = Category.getCategory(getClass().getName());

    /**
     * @return <code>true</code>, if the class loads, otherwise <code>false</code>.
     */
    protected boolean check(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
