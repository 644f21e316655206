/*
 * Stand-in for the TIBCO EMS administration client's exception: a request the stand-in server refuses.
 */
package com.tibco.tibjms.admin;

public class TibjmsAdminException extends Exception {
    public TibjmsAdminException(String message) {
        super(message);
    }
}
