/*
 * Stand-in for the TIBCO EMS administration client's exception: the destination or name exists.
 */
package com.tibco.tibjms.admin;

public class TibjmsAdminNameExistsException extends TibjmsAdminException {
    public TibjmsAdminNameExistsException(String message) {
        super(message);
    }
}
