/*
 * An exception that carries a message for users, a separate message for logs, a flag marking
 * business errors and an optional numeric code; the user message is also passed up as the standard
 * exception message, so getMessage returns it.
 */
package utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ItgMsException extends Exception {

    /**
     * Stays 0 when one of the two constructors without a code is used.
     */
    private long errorCode;	
    private String userMessage;
    private String logMessage;
    private boolean isBusinessError;

    /**
     * The cause goes to the superclass, so it shows up in getCause and in the printed stack trace.
     */
    public ItgMsException(String userMessage, String logMessage, boolean isBusinessError, Throwable cause) {
        super(userMessage, cause);
        this.userMessage = userMessage;
        this.logMessage = logMessage;
        this.isBusinessError = isBusinessError;
    }
    
    public ItgMsException(String userMessage, String logMessage, boolean isBusinessError) {
        super(userMessage);
        this.userMessage = userMessage;
        this.logMessage = logMessage;
        this.isBusinessError = isBusinessError;
    }
    
    public ItgMsException(long errorCode, String userMessage, String logMessage, boolean isBusinessError, Throwable cause) {
        super(userMessage, cause);
        this.errorCode = errorCode;
        this.userMessage = userMessage;
        this.logMessage = logMessage;
        this.isBusinessError = isBusinessError;
    }
    
    public ItgMsException(long errorCode, String userMessage, String logMessage, boolean isBusinessError) {
        super(userMessage);
        this.errorCode = errorCode;
        this.userMessage = userMessage;
        this.logMessage = logMessage;
        this.isBusinessError = isBusinessError;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public boolean isBusinessError() {
        return isBusinessError;
    }

    public long getErrorCode() {
        return errorCode;
    }	
    
    /**
     * Renders the full stack trace, causes included, into a string by printing into an in-memory
     * writer instead of standard error.
     */
    public String getStackTraceString(){
    	StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		this.printStackTrace(pw);
		return sw.toString();
   }
    
}
