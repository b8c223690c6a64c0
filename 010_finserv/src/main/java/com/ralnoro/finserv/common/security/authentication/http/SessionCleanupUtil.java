package com.ralnoro.finserv.common.security.authentication.http;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * This class keeps track of the various attribute values in the HttpSession. Once its unbound it will remove the various elements associated with
 * this HttpSession.
 */
public class SessionCleanupUtil implements HttpSessionBindingListener {
	
	public void valueBound(HttpSessionBindingEvent event) {
	}

	public void valueUnbound(HttpSessionBindingEvent event) {
		HttpSession session=event.getSession();
		if(session==null){
			return;
		}

		synchronized(session){
			session.removeAttribute(AuthenticationConstants.APP_USERNAME);
			session.removeAttribute(AuthenticationConstants.APP_USER_PRINCIPAL);
		}		
	}

}
