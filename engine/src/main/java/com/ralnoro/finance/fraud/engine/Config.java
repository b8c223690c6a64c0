/*
 * Walks the bean properties declared by OSEConfig, reading each one from this object by reflection
 * and passing its name and value to a PropertyVisitor; a failed read is logged under the property
 * name and the exception itself becomes the value.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.util.PropertyVisitor;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;

/**
 * Provides a way to iterate over the OSE configuration parameters.
 */
public class Config {

    private final Logger logger = Logger.getLogger(Config.class);
    
    public void visit(PropertyVisitor visitor) {
        for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(OSEConfig.class)) {
            String key = pd.getName();
            Object val;
            try {
                val = pd.getReadMethod().invoke(this);
            }
            catch (IllegalAccessException e) {
                // The visitor still gets this key, with the caught exception as its value, so one
                // failing getter does not stop the walk over the remaining properties.
                logger.error(key, e); val = e; 
            }
            catch (IllegalArgumentException e) {
                logger.error(key, e); val = e;
            } 
            catch (InvocationTargetException e) {
                logger.error(key, e); val = e;
            }
            visitor.visit(key, val);
        }
    }
}
