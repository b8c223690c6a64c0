/*
 * Checks a username and password in three steps. It first rejects empty values and values longer
 * than eight characters. It then passes both to the AUTHENTICATE stored procedure through a data
 * source. Only if that succeeds does it ask the parent to build the principal. The procedure
 * returns a code in out-parameter 3: zero accepts, minus one means the procedure could not relay
 * the check, and any other value is a refusal whose reason text comes from out-parameter 4.
 */
package com.ralnoro.finserv.common.security.authentication.http.defaultimplementations;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authentication.AuthenticationException;
import com.ralnoro.finserv.common.security.authentication.http.InternalHttpAuthenticationService;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * A password authentication service. Checks that the username and password 
 * are not empty and at most 8 characters long, then verifies them by calling 
 * the AUTHENTICATE stored procedure, which relays the check over MQ. If the 
 * check fails, then returns an error explaining so.
 *
 */
public class HSBCMQAuthentication	extends InternalHttpAuthenticationService
{
	/**
	 * Looked up lazily on the first call that passes the length checks; it has package access, so
	 * it may also be set directly beforehand.
	 */
	DataSource _dataSource;
    
    public AuthorizedPrincipal authenticate(String username, String password)
            throws AuthenticationException
    {
	    if (StringUtil.isEmpty(username))
	    {
	        throw new AuthenticationException(new ResourceEntry(
	                 "fcm.exp.defaultPasswordAuthenticationService.noUsername.txt"));
	    }
	    
	    if (StringUtil.isEmpty(password))
	    {
	        throw new AuthenticationException(new ResourceEntry(
	                 "fcm.exp.defaultPasswordAuthenticationService.noPassword.txt"));
	    }
	    
	  // The limit is inclusive: an eight-character name passes and a nine-character name fails.
	  if (username.length() > 8)
      {
          throw new AuthenticationException(new ResourceEntry(
                   "fcm.exp.hsbcMQAuthentication.invalidName.txt"));
      }
	    if (password.length() > 8)
	    {
	        throw new AuthenticationException(new ResourceEntry(
	                 "fcm.exp.hsbcMQAuthentication.invalidPassword.txt"));
	    }
        // The registry lookup runs only while the field is null, so each later call reuses the
        // same data source.
        if (_dataSource == null) {
        	_dataSource = (DataSource) AppRegistryFactory.getAppRegistry().getBean("dataSource");
        }
	    
	    Connection connection = null;
	    CallableStatement proc = null;
	    
	    try {
		    connection = _dataSource.getConnection();
		    proc = connection.prepareCall("CALL AUTHENTICATE(?,?,?,?)");
			proc.setString(1, username);
			proc.setString(2, password);
			// Both out-parameters must be registered before execute so that getInt(3) and
			// getString(4) can be read afterwards.
			proc.registerOutParameter(3, java.sql.Types.INTEGER);
			proc.registerOutParameter(4, java.sql.Types.CHAR);
			proc.execute();
			
			int rc = proc.getInt(3);
			if (rc != 0) {
				// For example, rc of -1 gives the relay-failure message, while rc of 5 reads the
				// reason text and gives the refusal message.
				if (rc == -1) {
                    proc.close();
                    connection.close();

                    log.error("Error in communicating with MQ: Authentication not possible.");				   
                   
                    // communications error to MQ
                    throw new AuthenticationException(new ResourceEntry(
                        "fcm.exp.hsbcMQAuthentication.noAuthenticate.txt"));
                   
				}
				else {
					// received message on MQ with authentication failured message
		    		String rMsg = proc.getString(4);
                    proc.close();
                    connection.close();
                    
			        // The reason text from the procedure becomes the single format argument of the
			        // message resource.
			        throw new AuthenticationException(new ResourceEntry(
			                 "fcm.exp.hsbcMQAuthentication.noAuthenticate2.fmt.txt", new String[]{rMsg}));
			        		        
				}

			}
            // Reached only when the return code is zero; each refusal branch closes the statement
            // and connection itself before throwing.
            proc.close();
            connection.close();	
		} catch (SQLException sqe) {
			// Only SQL failures reach this handler, because the AuthenticationExceptions thrown
			// above are not SQLExceptions.
			log.error("Error in Executing Authentication procedure: " + sqe.getLocalizedMessage());
			// Each close is guarded on its own, so a failure closing the statement still lets the
			// connection close. Both close errors are ignored, so the caller sees the
			// authentication error below.
			if (proc != null) {
			    try {
                    proc.close();
                } catch (SQLException sqe2){
                    // nothing
                }
            }
			if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // nothing
                }			    
			}
			
            // Database failure while calling the authentication procedure
            throw new AuthenticationException(new ResourceEntry(
                     "fcm.exp.hsbcMQAuthentication.noAuthenticate3.txt"));
		}

        // The parent builds the principal only after the procedure has accepted the credentials.
        return(super.authenticate(username, password));
    }
    
}
