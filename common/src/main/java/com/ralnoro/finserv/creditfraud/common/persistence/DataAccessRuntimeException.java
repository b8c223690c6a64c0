/*
 * Unchecked wrapper for data access failures that adds detail when read: the message gains chained
 * SQL exception text for bad-grammar causes, and the error code is found by walking the cause
 * chain.
 */
package com.ralnoro.finserv.creditfraud.common.persistence;

import java.sql.SQLException;

import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jms.JmsException;

public class DataAccessRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 7449413973961411940L;

	public DataAccessRuntimeException() {
        super();
    }

    public DataAccessRuntimeException(String message) {
        super(message);
    }

    public DataAccessRuntimeException(Throwable cause) {
        super(cause);
    }

    public DataAccessRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /*
     * Includes nested SQL exception messages for bad SQL grammar errors
     */
    public String getMessage(){
            Throwable cause = this.getCause();
            // Only a direct BadSqlGrammarException cause is expanded; deeper causes keep the plain
            // message.
            if (cause instanceof BadSqlGrammarException){
            	   StringBuffer sb = new StringBuffer(super.getMessage());
            		SQLException sqlException = ((BadSqlGrammarException) cause).getSQLException();
                    // Appends each chained exception after the first in order, so chained errors A
                    // then B give base: Nested Exception is: A: Nested Exception is: B.
                    java.sql.SQLException nextException = sqlException.getNextException();
                    while(nextException != null){
                            sb.append(": Nested Exception is: ").append(nextException.getMessage());
                            nextException = nextException.getNextException();
                    }
                    return sb.toString();
            }
    	return super.getMessage();
    }
    
    /**
     * Gets error code from any JMS or SQL exceptions from the stacktrace
     * 
     * @return <code>null</code> if error code not available else the SQL or JMS error code if available
     */
    public String getErrorCode() {
    	Throwable cause = this.getCause();
    	// The nearest JMS or SQL cause wins, even if its code is null; a SQL code is the vendor
    	// int as text, so 0 becomes "0".
    	while (cause != null) {
    		if (cause instanceof JmsException) {
    			return ((JmsException) cause).getErrorCode();
    		} else if (cause instanceof SQLException) {
    			return (String.valueOf(((SQLException) cause).getErrorCode()));
    		}
    		
    		cause = cause.getCause();
    	}
    	
    	return null;
    }
}
