/*
 * Wraps chosen Spring beans in AspectJ proxies that carry every registered ECMI event aspect.
 * Spring supplies the aspects, the bean names and the bean factory through setters. init checks
 * that configuration, and postProcessAfterInitialization then proxies each listed bean as it is
 * created.
 */
package com.ralnoro.finserv.creditfraud.ecm.aop;

import com.ralnoro.finserv.creditfraud.common.jms.UnavailableQueue;

import javax.jms.Queue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * The Spring Bean Post Processor for ECM Events. This class will add ECM events
 * on demand. To do this, weave the aspects found in <code>aspectsByEventAction</code>
 * into the beans named in <code>beanNames</code>.
 */
public class ECMIEventsAspectBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware {

	private static final Logger log = LogManager.getLogger(ECMIEventsAspectBeanPostProcessor.class);

	/**
	 * Keys are stored in upper case, so two keys that differ only in case collapse into one entry.
	 */
	private Map<String, EventAspect> _aspectsByEventAction = new HashMap<String, EventAspect>();
	private List<String> _beanNames;
	private BeanFactory _beanFactory;

	/**
	 * Post initialization code. Check the spring configuration.
	 */
	public void init() {
		log.debug("Initializing ECMI events ...");

		if (_beanNames == null) {
			throw new IllegalStateException("Spring configuration error: Proeprty BeanNames is required!");
		}
		// Once any aspect is registered, the "ECMISendDest" bean must be a real queue. A null or
		// UnavailableQueue fails startup.
		if (_aspectsByEventAction.size() > 0) {
			Queue queue = (Queue) this._beanFactory.getBean("ECMISendDest");
			if (queue == null || queue instanceof UnavailableQueue) {
				throw new IllegalStateException("ECMI queue definition is required");
			}
		} else {
			log.debug("No ECMI events are registered");
		}
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.config.BeanPostProcessor#postProcessAfterInitialization(java.lang.Object, java.lang.String)
	 */
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		if (log.isDebugEnabled()) {
			log.debug("Analyzing bean for ECMI events: " + beanName);
		}
		// Only listed beans are proxied, and only when at least one aspect is registered. Every
		// other bean is returned as it is.
		if (_beanNames.contains(beanName) && _aspectsByEventAction.size() > 0) {
			if (log.isDebugEnabled()) {
				log.debug("Adding ECMI aspects to " + beanName);
			}
			AspectJProxyFactory factory = new AspectJProxyFactory(bean);
			// Each aspect is added to every listed bean, whatever its key.
			for (String key : this._aspectsByEventAction.keySet()) {
				factory.addAspect(_aspectsByEventAction.get(key));
			}
			return factory.getProxy();
		}
		return bean;
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.config.BeanPostProcessor#postProcessBeforeInitialization(java.lang.Object, java.lang.String)
	 */
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	public void setAspectsByEventAction(Map<String, EventAspect> aspectsByEventAction) {
		if (aspectsByEventAction != null) {
			for (Map.Entry<String, EventAspect> entry : aspectsByEventAction.entrySet()) {
				// Entries are added to the map already held and never replace it. A null map adds
				// nothing, and a repeated key after upper-casing keeps the value put last.
				_aspectsByEventAction.put(entry.getKey().toUpperCase(), entry.getValue());
			}
		}
	}

	public void setBeanNames(List<String> beanNames) {
		_beanNames = beanNames;
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.BeanFactoryAware#setBeanFactory(org.springframework.beans.factory.BeanFactory)
	 */
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		_beanFactory = beanFactory;
	}
}
