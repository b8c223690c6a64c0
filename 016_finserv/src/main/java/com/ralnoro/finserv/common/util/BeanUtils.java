/*
 * Copies and populates bean properties by reflection through one Commons BeanUtils engine held in
 * a private singleton, which the two static methods forward to. Its converter registry swaps in
 * Integer, Long and Double converters whose default is null, so a value that cannot be converted
 * leaves those wrapper properties null instead of failing.
 */
package com.ralnoro.finserv.common.util;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;
import org.apache.commons.beanutils.converters.LongConverter;

/**
 * This class provides methods to manage Java objects using reflection.
 */
public class BeanUtils {
    private static BeanUtils _instance = new BeanUtils();
    private BeanUtilsBean _beanUtils;

    /**
     * Argument order is target first, then source, matching BeanUtilsBean.copyProperties(dest,
     * orig).
     */
    public static void copyProperties(Object tgt, Object src)
        throws IllegalAccessException, InvocationTargetException {
        _instance._copyProperties(tgt, src);
    }

    public static void populate(Object bean, Map prop)
        throws IllegalAccessException, InvocationTargetException {
        _instance._populate(bean, prop);
    }

    private BeanUtils() {
        ConvertUtilsBean cub = new ConvertUtilsBean();
        // Only the wrapper classes are replaced; primitive int, long and double properties keep
        // the stock converters.
        cub.register(new IntegerConverter(null), Integer.class);
        cub.register(new LongConverter(null), Long.class);
        cub.register(new DoubleConverter(null), Double.class);

        PropertyUtilsBean pub = new PropertyUtilsBean();
        _beanUtils = new BeanUtilsBean(cub, pub);
    }

    private void _copyProperties(Object tgt, Object src)
        throws IllegalAccessException, InvocationTargetException {
        _beanUtils.copyProperties(tgt, src);
    }

    private void _populate(Object bean, Map prop)
        throws IllegalAccessException, InvocationTargetException {
        _beanUtils.populate(bean, prop);
    }

}
