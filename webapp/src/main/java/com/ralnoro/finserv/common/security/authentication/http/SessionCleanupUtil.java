package com.ralnoro.finserv.common.security.authentication.http;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * 
 * SessionCleanupUtil is a java bean to provide support to remove
 * session attributes when the session is invalidated.
 * 
 * Implements HttpSessionBindingListener so we get called when this
 * attribute is removed from the session.
 *
 * From the API documentation:
 * valueUnbound
 *   - value unbound indiates the object was removed 
 *     from the session or has invalidated the session.
 * 
 * Note: Use of this class is optional.
 *
 */
public class SessionCleanupUtil implements HttpSessionBindingListener {

   
    /*
     * This method does nothing.
     */
    public void valueBound (HttpSessionBindingEvent event){
    } 
    
    /*
     * For this bean we remove session attributes
     * username and "PRINCIPAL", if found.
     * 
     */
    public void valueUnbound(HttpSessionBindingEvent event){
        HttpSession session =  event.getSession();
        
        if ( session == null ) return;
        synchronized (session) { 
            session.removeAttribute("username");
            session.removeAttribute("PRINCIPAL");
        }        
        
    }
}
