package com.zaldatix;

import java.security.GeneralSecurityException;

class ZaldatixSecurityException extends GeneralSecurityException
{
    private Throwable cause;

    /**
     * Constructs a ZaldatixSecurityException with no detail message. A detail message is
     * a String that describes this particular exception.
     */
    public ZaldatixSecurityException()
    {
        super();
    }
    
    
    /**
     * Constructs a ZaldatixSecurityException specifying a detail message. A detail message is a 
     * String that describes this particular exception.
     *
     * @param msg the detail message.
     */
    public ZaldatixSecurityException(String msg)
    {
        super(msg);
    }
    
    
    /**
     * Constructs a ZaldatixSecurityException with the specified detail 
     * message and cause. A detail message is a 
     * String that describes this particular exception.  Note 
     * that the detail message associated with cause is not automatically
     * incorporated into this exception's detail message.
     *
     * @param msg the detail message.
     *
     * @param cause the cause.  (A null value is permitted, and indicates 
     * that the cause is nonexistent or unknown.)
     */

    public ZaldatixSecurityException(String msg, Throwable cause)
    {
        super(msg);
        this.cause = cause;
    }

    private static final long serialVersionUID = 6027981323731768824L;
}
