package com.ralnoro.finserv.common.util;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;
import org.apache.commons.beanutils.converters.LongConverter;

/**
 * Wrapper wround org.apache.commons.beanutils.BeanUtilsBean.
 * Adding additional conversion types such as long.  
 */
public class BeanUtils {
	
	/**
	 * Sometimes overriding object method initialValue() provides
	 * the flexibility of copying anything (other than primitive) per 
	 * thread basis. 
	 */
	private static ThreadLocal<BeanUtilsBean> _beanUtils = new ThreadLocal<BeanUtilsBean>() {
		// Each thread builds its own BeanUtilsBean on its first get(), so these converters never
		// touch the library's shared default instance.
		protected BeanUtilsBean initialValue() {
			
			ConvertUtilsBean cub = new ConvertUtilsBean();

			// add additional conversion types not supported by default
			cub.register(new IntegerConverter(null), Integer.class);
			// A null default makes a value that cannot be converted become null instead of
			// throwing. For example, an empty string populated into a Long property leaves it
			// null.
			cub.register(new LongConverter(null), Long.class);
			cub.register(new DoubleConverter(null), Double.class);
			cub.register(new DateConverter(null), Date.class);
			
			PropertyUtilsBean pub = new PropertyUtilsBean();
			return new BeanUtilsBean(cub, pub);
		};
	};

	// no instances can be constructed
	private BeanUtils() {
		super();
	}

	// c'est l'instance
	private static BeanUtils _instance = new BeanUtils();

	/**
	 * Convenience method for 
	 * org.apache.commons.beanutils.BeanUtilsBean.copyProperties(Object, Object) 
	 * that can be called anywhere without the need to call a constructor.                       
	 *
	 * @param dest
	 * @param orig
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static void copyProperties(final Object dest, final Object orig)
			throws IllegalAccessException, InvocationTargetException {
		// The static entry points delegate to the single private instance; callers never construct
		// one.
		_instance._copyProperties(dest, orig);
	}
	
	/**
	 * The actual copy properties. 
	 *
	 * @param dest
	 * @param orig
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private void _copyProperties(final Object dest, final Object orig)
			throws IllegalAccessException, InvocationTargetException {
		// get() returns the calling thread's BeanUtilsBean, which is built on first use.
		_beanUtils.get().copyProperties(dest, orig);
	}

	/**
	 * Convenience method for
	 * org.apache.commons.beanutils.BeanUtilsBean.populate(Object, Map<String, ? extends Object>)
	 * that can be called anywhere without the need to call a constructor.
	 * 
	 * @param bean
	 * @param prop
	 */
	public static void populate(final Object bean, final Map prop) throws IllegalAccessException, InvocationTargetException {
		
		prop.get(""); // fails early with a NullPointerException when prop is null
		
		_instance._populate(bean, prop);
	}
	
	/**
	 * The actual populate method. 
	 *
	 * @param bean
	 * @param prop
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private void _populate(final Object bean, final Map prop) throws IllegalAccessException, InvocationTargetException {
		
		_beanUtils.get().populate(bean, prop);
	}

} // end class BeanUtils
