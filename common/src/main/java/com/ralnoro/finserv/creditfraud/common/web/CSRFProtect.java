package com.ralnoro.finserv.creditfraud.common.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marker annotation to indicate that AspectJ should ensure this method is
 * protected from cross site request forgery attacks.  The method being
 * annotated should be an Action DispatchAction method (public void xxx)
 * using the standard struts signature (ActionMapping, ActionForm, 
 * HttpServletRequest, HttpServletResponse)
 * 
 */
@Target({ElementType.METHOD})
public @interface CSRFProtect {
	

}
