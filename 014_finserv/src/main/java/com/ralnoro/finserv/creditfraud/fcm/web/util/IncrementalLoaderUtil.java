/*
 * Reads and writes properties on bean objects through cglib FastClass, loading the bean class from
 * the class name held by a Table or given directly. Getter and setter names come from the caller
 * or a Column. Any failure in the reflective methods is logged and rethrown as
 * ApplicationException carrying only the message. The class also looks up resource strings and
 * reads one value from a multi-valued request parameter.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Column;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Table;

import jakarta.servlet.http.HttpServletRequest;

import net.sf.cglib.reflect.FastClass;
import net.sf.cglib.reflect.FastMethod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncrementalLoaderUtil 
{
	/**
	 * Logger
	 */
	private static final Logger log = LogManager.getLogger(IncrementalLoaderUtil.class);
	/**
	 * this method is called to get the resource 
	 * @param resStr
	 * @return
	 * @throws ApplicationException
	 */
	public static String getResource(String resStr)throws ApplicationException
 	{
		// The lookup is keyed by this class, so keys resolve against the resources bound to
		// IncrementalLoaderUtil.
		String newStr=ResourceFactory.getString(IncrementalLoaderUtil.class,resStr);
		return newStr;
		
	}
	
	public static Object getMethod(final Object updaterBean,final Table table, final String methodName) throws ApplicationException
	{
		try {
		// updaterBean must be an instance of the loaded class, or the invoke fails and is
		// rethrown.
		Class beanClass = Class.forName(table.getBeanClass());
		FastClass c= FastClass.create(beanClass);
				
		// Null parameter types select the overload that takes no arguments, so this reaches
		// getters.
		FastMethod beanMethod = c.getMethod(methodName, null);

		return beanMethod.invoke(updaterBean, null);
		} catch (Exception e) {
			log.error("Error is "+e.getMessage());
			throw new ApplicationException(e.getMessage());
		}
	}	
	
	
	public static void setStringMethod(final Object updaterBean, Table table,
									String argValue,
									final String methodName) throws ApplicationException
	{ 
		// Uses the bean class name stored in the table.
		setStringMethod(updaterBean,table.getBeanClass(),argValue,methodName);
	}
	
	public static void setStringMethod(final Object updaterBean, String beanName,
									String argValue,
									final String methodName) throws ApplicationException
	{
		try {
		Class beanClass = Class.forName(beanName);
		FastClass c= FastClass.create(beanClass);

		Class[] clsArr = new Class[1];
		clsArr[0] = String.class;
		
		// Only a public method taking exactly one String parameter matches.
		FastMethod beanMethod = c.getMethod(methodName, clsArr);
				
		Object[] objArr = new Object[1];
		objArr[0] = argValue;
		
		beanMethod.invoke(updaterBean, objArr);
		
		} catch (Exception e) {
			log.error("Error is "+e.getMessage());
			throw new ApplicationException(e.getMessage());
		}
	}	
	
	public static void setBeanProperties(final Object updaterBean,final String argValue,
											final Column argColumn, Table table)throws ApplicationException
	{
		try
		{
			Class beanClass = Class.forName(table.getBeanClass());
			FastClass c= FastClass.create(beanClass);		
			Class[] clsArr = new Class[1];
					
			 Object[] objArr = new Object[1];
			
			// A column with a blank type is skipped and no setter is called.
			if(!StringUtil.isEmptyIgnoreSpace(argColumn.getType()))
			{
				if("long".equals(argColumn.getType()))
					{
						clsArr[0] = Long.TYPE;
						// A blank value becomes zero, so "" gives 0L. A non-numeric value throws
						// NumberFormatException, which is wrapped below.
						objArr[0] = new Long(!StringUtil.isEmptyIgnoreSpace(argValue) ? argValue : "0");
					}
				else if("int".equals(argColumn.getType()))
				{
					clsArr[0] = Integer.TYPE;
					objArr[0] = new Integer(!StringUtil.isEmptyIgnoreSpace(argValue) ? argValue : "0");
				}
				else
				{
					// Any other type name is passed as the raw string.
					clsArr[0] = String.class;
					objArr[0] = argValue;
				}
				// For example, bean method "Amount" with type "long" resolves to setAmount(long).
				int m = c.getIndex("set"+argColumn.getBeanMethod(), clsArr);
				c.invoke(m, updaterBean, objArr);
			}
		}
		catch(Exception e)
		{
			log.error("Error is "+e.getMessage());
			throw new ApplicationException(e.getMessage());
		}
	}
	
	public static String getRequestValue(HttpServletRequest req, int modeCnt, String param)
	{
		String value = null;
		Object[] o = req.getParameterValues(param);
		
		// modeCnt picks one value of a repeated parameter. A missing parameter or a null slot
		// yields "".
		if(o != null && o[modeCnt] != null)
			value = (String)o[modeCnt];
		else
			value = "";
			
		// The result is never null.
		return value.trim();
	}
}
