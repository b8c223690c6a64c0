/*
 * Wraps one named Spring bean in an AspectJ proxy that carries every configured event aspect, so
 * the aspects apply to that bean's methods. The aspect map and the bean name come from
 * configuration. init then checks that a bean name is set and, when any aspect is registered, that
 * the ECMISendDest queue is a real queue. During bean creation, postProcessAfterInitialization
 * replaces the matching bean with the proxy and returns every other bean unchanged.
 */
package com.ralnoro.finserv.creditfraud.ecm.aop;

import com.ralnoro.finserv.creditfraud.common.jms.UnavailableQueue;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class ECMIEventsAspectBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware {
	
    private static final Log log = LogFactory.getLog(ECMIEventsAspectBeanPostProcessor.class);

    /**
     * Keys are stored upper-cased, so keys that differ only by case collapse into one entry, and
     * the later one in the given map's iteration order wins.
     */
    private Map<String, EventAspect> _aspectsByEventAction = new HashMap<String, EventAspect>();
    private String _beanName;
    private BeanFactory _beanFactory;
	
    public void init() {
    	log.debug("Initializing ECMI events ...");
    	
    	if (_beanName == null) {
        	throw new IllegalStateException("Bean name is required");
        }

    	// The queue is required only when aspects exist; an UnavailableQueue is treated the same
    	// as a missing one.
    	if (_aspectsByEventAction.size() > 0) {
    		Queue queue = (Queue) _beanFactory.getBean("ECMISendDest");
    		if (queue == null || queue instanceof UnavailableQueue) {
    			throw new IllegalStateException("ECMI queue definition is required");
    		}
    	} else {
    		log.debug("No ECMI events are registered");
    	}
    }
    
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		if (log.isDebugEnabled()) {
			log.debug("Analyzing bean for ECMI events: " + beanName);
		}
		// The name must match exactly and case-sensitively; with an empty map even the named bean
		// is returned unwrapped.
		if (_beanName.equals(beanName) && _aspectsByEventAction.size() > 0) {
			if (log.isDebugEnabled()) {
				log.debug("Adding ECMI aspects to " + beanName);
			}
			AspectJProxyFactory factory = new AspectJProxyFactory(bean);
			// Every aspect is added; the keys matter only for removing duplicates.
			for (String key : _aspectsByEventAction.keySet()) {
				factory.addAspect(_aspectsByEventAction.get(key));
			}
			return factory.getProxy();
		}
		return bean;
	}

	/**
	 * Nothing happens here; proxying waits until after initialization, so the proxy wraps a fully
	 * initialized bean.
	 */
	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}
	
	public void setAspectsByEventAction(Map<String, EventAspect> aspectsByEventAction) {	
		if (aspectsByEventAction != null) {
			for (Map.Entry<String, EventAspect> entry : aspectsByEventAction.entrySet()) {
				_aspectsByEventAction.put(entry.getKey().toUpperCase(), entry.getValue());
			}
		}
	}
	
	public void setBeanName(final String beanName) {
		_beanName = beanName;
	}
	
	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		_beanFactory = beanFactory;
	}
}
