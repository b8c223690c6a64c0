/*
 * Reads ECM event settings at startup and hands each enabled setting to the EventAspect registered
 * for its type. It then wraps one named bean in an AspectJ proxy that carries every aspect that
 * received a setting. init must run after the aspect map, bean name, bean factory and config
 * service are set, and before the target bean is post-processed; otherwise _registeredEventAspects
 * is still empty and the bean is returned unwrapped. When any aspect is registered, init also
 * requires an ECMISendDest queue bean that is not an UnavailableQueue.
 */
package com.ralnoro.finserv.creditfraud.ecm.aop;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.jms.UnavailableQueue;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting;
import com.ralnoro.finserv.creditfraud.ecm.service.ECMConfigService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Adds ECMI event aspects to target beans as indicated by caller configuration. This also activates the
 * ECMI integration environment and requires a ECM JMS destination.
 * 
 */
public class ECMIEventsAspectBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware {
    private static final Log log = LogFactory.getLog(ECMIEventsAspectBeanPostProcessor.class);

    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * Used when a setting has no type, so such settings go to the aspect mapped under CHECKIN.
     */
    private static final String DEFAULT_EVENT_TYPE = "CHECKIN";

    private Map<String, EventAspect> _aspectsByEventAction = new HashMap<String, EventAspect>();
    /**
     * This is a set, so an aspect that receives several settings is added to the proxy only once.
     */
    private Set<Object> _registeredEventAspects = new HashSet<Object>();

    private String _beanName;

    private BeanFactory _beanFactory;

    private ECMConfigService _ecmService;

    public void init() {
        try {
            // Load ECM event settings
            log.debug("Retrieving ECM event settings...");
            List<ECMEventSetting> list = _ecmService.getECMEventSettings();
            log.debug("# ECM event settings = " + list.size());
            if (list.size() > 0) {
                // Add relevant event type to the EventAspect
                for (ECMEventSetting eventSetting : list) {
                    log.debug("ECM event: " + eventSetting.getName());
                    // Disabled settings are skipped and never reach an aspect.
                    if (eventSetting.isSendECMEnabled()) {
                        // setAspectsByEventAction upper-cases the map keys, but this type is used
                        // as it is, so only an upper-case type finds its aspect.
                        String eventAspectType = eventSetting.getType();
                        if (eventAspectType == null) {
                            eventAspectType = DEFAULT_EVENT_TYPE;
                        }
                        EventAspect eventAspect = _aspectsByEventAction.get(eventAspectType);
                        if (eventAspect != null) {
                            log.debug("Registering event:  "+eventSetting.getName());
                            eventAspect.addEventType(eventSetting);
                            _registeredEventAspects.add(eventAspect);
                        }else{
                          // This is thrown outside the ServiceException catch, so an unknown type
                          // stops startup with this message.
                          throw new IllegalArgumentException("The event type was not supported or registered: "+eventAspectType);
                        }
                    }
                }
            }
       } catch (ServiceException e) {
            /*  Could not load Event type information.  Abort */
            throw new IllegalStateException("Failed to load ECM event settings.", e);
        }

        // Checked only after the settings are loaded, so a missing name fails even when no events
        // are enabled.
        if(_beanName == null){
         throw new IllegalStateException("Bean name is required");
        }else if (_registeredEventAspects.size()> 0) {
            // verify necessary infrastructure
            Queue queue = (Queue) _beanFactory.getBean("ECMISendDest");
            if (queue == null || queue instanceof UnavailableQueue) {
                throw new IllegalStateException("ECMI queue definition is required");
            }
        }else if(DEBUG){
         log.debug("No ECMI events are registered");   
        }
    }

    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Logged for every bean the container processes, not only the target bean.
        log.debug("Adding ECMI aspects to bean : "+beanName);
        if (_beanName.equals(beanName)) {
            if (_registeredEventAspects.size() > 0) {
                if (DEBUG) {
                    log.debug("Adding ECMI aspects to " + beanName);
                }
                // configure the bean for ECMI aspects as indicated
                AspectJProxyFactory factory = new AspectJProxyFactory(bean);
                for (Object eventAspects : _registeredEventAspects) {
                    factory.addAspect(eventAspects);
                }
                // The container uses this proxy in place of the bean, and the aspects' advice runs
                // only for calls that go through it.
                return factory.getProxy();
            }
        }
        return bean;
    }

    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    public void setAspectsByEventAction(Map<String, EventAspect> aspectsByEventAction) {
        if (aspectsByEventAction != null) {
            for (Map.Entry<String, EventAspect> entry : aspectsByEventAction.entrySet()) {
                // Keys are upper-cased, so a later key that differs only in case replaces an
                // earlier one.
                _aspectsByEventAction.put(entry.getKey().toUpperCase(), entry.getValue());
            }
        }
    }

    public void setBeanName(String beanName) {
        _beanName = beanName;
    }

    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        _beanFactory = beanFactory;
    }

    public void setECMService(ECMConfigService service) {
        _ecmService = service;
    }
}
