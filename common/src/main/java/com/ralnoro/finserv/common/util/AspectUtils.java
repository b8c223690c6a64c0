package com.ralnoro.finserv.common.util;

import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.util.ClassUtils;

/**
 * General utilities to help when applying aspects.
 */
public final class AspectUtils {

	/** 
	 * constructor that prevents instantiation.  
	 * 
	 */
	private AspectUtils() {
		super();
	}

	/**
	 * This method extracts the actual class of the Java Bean object
	 * out of the possible wrapper that is added by the aspect
	 * 
	 * @param bean the possibly proxied bean
	 * @return the class of the bean, or its superclass for a CGLIB proxy
	 */
	public static final Class<?> getActualClass(final Object bean) {
		
		// bean must not be null. Only one level of CGLIB subclassing is removed, so the superclass
		// is the class the proxy was generated from.
		Class<?> ret = bean.getClass();

		if (ClassUtils.isCglibProxy(bean)) {
			
			ret = bean.getClass().getSuperclass(); 
		}
		
		return ret;
	}
	
	/**
	 * This method extracts the actual target object
	 * out of the possible wrapper that is added by the aspect.
	 * Only JDK dynamic proxies are unwrapped; any other object is returned as is.
	 * 
	 * @param proxy the possibly proxied object
	 * @return the target object
	 * @throws Exception 
	 */
	public static <T> T getTargetObject(final Object proxy) throws Exception {

		T ret = (T) proxy;

		if (AopUtils.isJdkDynamicProxy(proxy)) {

			// Recurses until the target is no longer a JDK dynamic proxy. The cast requires the
			// JDK proxy to implement Advised, as Spring AOP proxies do.
			ret = (T) getTargetObject(((Advised) proxy).getTargetSource().getTarget());

		}

		return ret;
	}
}
