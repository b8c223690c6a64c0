/*
 * Calls getters and setters by name on a bean whose class is named by a Table definition, using
 * cglib FastClass for lookup and invocation. It also reads indexed request parameters and resource
 * strings. Each reflective helper catches any exception, logs its message and rethrows
 * ApplicationException carrying only that message text.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Column;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Table;

import javax.servlet.http.HttpServletRequest;

import net.sf.cglib.reflect.FastClass;
import net.sf.cglib.reflect.FastMethod;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A helper class of IncrementalLoader Action Class.
 * 
 * @com.ralnoro.finserv.docType doc/action
 */
public class IncrementalLoaderUtil {
	private static final Log log = LogFactory.getLog(IncrementalLoaderUtil.class);

	public static String getResource(String resStr) throws ApplicationException{
		String newStr = ResourceFactory.getString(IncrementalLoaderUtil.class,resStr);
		return newStr;
	}

	/**
	 * Loads the bean class by name on every call, looks up a no-argument method called methodName
	 * and returns its result when invoked on updaterBean, which must be an instance of that class.
	 */
	public static Object getMethod(Object updaterBean, Table table,String methodName) throws ApplicationException {

		try {
			Class beanClass = Class.forName(table.getBeanClass());

			FastClass c = FastClass.create(beanClass);
			FastMethod beanMethod = c.getMethod(methodName, null);

			return beanMethod.invoke(updaterBean, null);

		} catch (Exception e) {
			log.error("Error is " + e.getMessage());
			throw new ApplicationException(e.getMessage());
		}
	}

	public static void setStringMethod(Object updaterBean, Table table,String argValue,String methodName) throws ApplicationException {
		setStringMethod(updaterBean, table.getBeanClass(), argValue, methodName);
	}
	
	/**
	 * Only a method taking exactly one String parameter is found, so a setter with any other
	 * parameter type ends in ApplicationException.
	 */
	public static void setStringMethod(Object updaterBean, String beanName,String argValue,String methodName) throws ApplicationException {
		try {
			Class beanClass = Class.forName(beanName);
		
			FastClass c = FastClass.create(beanClass);
			
			Class[] clsArr = new Class[1];
			clsArr[0] = String.class;
			FastMethod beanMethod = c.getMethod(methodName, clsArr);
			Object[] objArr = new Object[1];
			objArr[0] = (Object)argValue;
			beanMethod.invoke(updaterBean, objArr);
			
 		} catch (Exception e) {
			log.error("Error is " + e.getMessage());
			throw new ApplicationException(e.getMessage());
		}
	}
	
	/**
	 * The setter name is set plus the column's bean method, and its parameter type follows the
	 * column type. For type long, bean method Amount and a blank value, setAmount(0L) is called. A
	 * blank column type skips the call silently, and a non-numeric long or int value fails with
	 * ApplicationException.
	 */
	public static void setBeanProperties(Object updaterBean, String argValue, Column argColumn, Table table) throws ApplicationException {
		
		try {
			Class beanClass = Class.forName(table.getBeanClass());

			FastClass c = FastClass.create(beanClass);

			Class[] clsArr = new Class[1];
			Object[] objArr = new Object[1];
			
			if (!StringUtil.isEmptyIgnoreSpace(argColumn.getType())){
				if ("long".equals(argColumn.getType())){
					clsArr[0] = Long.TYPE;
					objArr[0] =  new Long(!StringUtil.isEmptyIgnoreSpace(argValue)?argValue:"0");
				}else if ("int".equals(argColumn.getType())){
					clsArr[0] = Integer.TYPE;
					objArr[0] =  new Integer(!StringUtil.isEmptyIgnoreSpace(argValue)?argValue:"0");
				}else{
					clsArr[0] = String.class;		
					objArr[0] =  argValue;
				}
		
				int m = c.getIndex("set" + argColumn.getBeanMethod(), clsArr);
				
				c.invoke(m, updaterBean, objArr );
			}
 		} catch (Exception e) {
			log.error("Error is " + e.getMessage());
			throw new ApplicationException(e.getMessage());
		}
	}


	/**
	 * Returns the trimmed value at position modeCnt among all values sent for param, or an empty
	 * string when the parameter is absent or that entry is null; modeCnt must be below the number
	 * of values or the array access throws.
	 */
	public static String getRequestValue(HttpServletRequest req,int modeCnt, String param){
		String value = null;
		Object[] o = req.getParameterValues(param);
		if (o != null && o[modeCnt] != null){
			value = (String)o[modeCnt];		
		}else{
 			value = "";
		}
		return value.trim();
	}
}
