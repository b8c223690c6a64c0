/*
 * Wraps selected beans in AspectJ proxies that carry every registered ECM event aspect, running as
 * a Spring bean post-processor. Aspects arrive through setAspectsByEventAction, target bean names
 * through setBeanNames and the bean factory through setBeanFactory. The init method checks that
 * bean names are configured and, when at least one aspect is registered, that the "ECMISendDest"
 * bean is a queue that is not an UnavailableQueue. postProcessAfterInitialization reads the
 * bean-name list on every call, so setBeanNames must have run before any bean is processed.
 */
package com.ralnoro.finserv.creditfraud.ecm.aop;

import com.ralnoro.finserv.creditfraud.common.jms.UnavailableQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Wraps specified beans in Spring AOP proxies with all avaliable event aspects. Aspects are
 * provided via setAspectsByEventAction so that they are always in sync with configured ECM event
 * domain objects.
 * 
 */
public class ECMIEventsAspectBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware {

    private static final Log log = LogFactory.getLog(ECMIEventsAspectBeanPostProcessor.class);

    /**
     * Keys are upper-cased on insert, so "checkin" and "CHECKIN" collapse into one entry, and the
     * later one in the given map's iteration order wins.
     */
    private Map<String, EventAspect> _aspectsByEventAction = new HashMap<String, EventAspect>();

    private List<String> _beanNames;

    private BeanFactory _beanFactory;

    public void init() {
        log.debug("Initializing ECMI events ...");
        if (_beanNames == null) {
            throw new IllegalStateException(
                    "Spring configuration error: Proeprty BeanNames is required!");
        }
        // The send queue is only demanded when there is something to send; with no aspects a
        // missing queue is tolerated.
        if (_aspectsByEventAction.size() > 0) {
            Queue queue = (Queue) _beanFactory.getBean("ECMISendDest");
            if (queue == null || (queue instanceof UnavailableQueue)) {
                throw new IllegalStateException("ECMI queue definition is required");
            }
        } else {
            log.debug("No ECMI events are registered");
        }
    }

    public Object postProcessAfterInitialization(Object bean, String beanName)
            throws BeansException {
        if (log.isDebugEnabled()) {
            log.debug("Analyzing bean for ECMI events: " + beanName);
        }
        // Beans are returned unchanged unless their name is listed and at least one aspect exists.
        if (_beanNames.contains(beanName)) {
            if (_aspectsByEventAction.size() > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Adding ECMI aspects to " + beanName);
                }
                // Each matching bean gets its own proxy holding every registered aspect; the map
                // keys only serve for iteration here.
                AspectJProxyFactory factory = new AspectJProxyFactory(bean);
                for (String key : _aspectsByEventAction.keySet()) {
                    factory.addAspect(_aspectsByEventAction.get(key));
                }
                // The proxy replaces the original bean in the container, so callers of that bean
                // go through the aspects.
                return factory.getProxy();
            }
        }
        return bean;
    }

    /**
     * Nothing is done before initialization; proxying waits until the bean is fully set up.
     */
    public Object postProcessBeforeInitialization(Object bean, String beanName)
            throws BeansException {
        return bean;
    }

    /**
     * A null map is ignored, and repeated calls add to or overwrite entries rather than clearing
     * earlier ones.
     */
    public void setAspectsByEventAction(Map<String, EventAspect> aspectsByEventAction) {
        // event action keys are stored in upper case
        if (aspectsByEventAction != null) {
            for (Map.Entry<String, EventAspect> entry : aspectsByEventAction.entrySet()) {
                _aspectsByEventAction.put(entry.getKey().toUpperCase(), entry.getValue());
            }
        }
    }

    public void setBeanNames(List<String> beanNames) {
        _beanNames = beanNames;
    }

    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        _beanFactory = beanFactory;
    }
    
}
