package com.ralnoro.finserv.creditfraud.fcm.web.util;

import org.apache.commons.beanutils.BeanUtils;
import org.extremecomponents.table.bean.Row;
import org.extremecomponents.table.core.TableModel;
import org.extremecomponents.table.interceptor.RowInterceptor;

/**
 * Alert Trigger Interceptor for FCM UI Overview Table
 * 
 * This simply adds a "alertInd" attribute to the row if the value in the CMX_CREATE_ALERT_IND
 * property of the row bean is > 1.
 * 
 */
public class AlertTriggerInterceptor implements RowInterceptor
{
	public void addRowAttributes(TableModel model, Row row)
	{
		// ignore this interceptor method
	}

	public void modifyRowAttributes(TableModel model, Row row)
	{
		Object bean = model.getCurrentRowBean();
		
		try {
			String alertTriggerInd = BeanUtils.getProperty(bean, "CMX_CREATE_ALERT_IND");
			// The test is strict, so an indicator of exactly 1 leaves the row unmarked; only 2 and
			// above set the attribute.
			if (Integer.parseInt(alertTriggerInd) > 1) {
				// DynamicGridView.rowStart compares this attribute with the string "1", so the
				// value must stay "1".
				row.addAttribute("alertInd", "1");
			}
		}
		catch(Exception e) {
			// rows without a readable numeric indicator are left unmarked
		}
	}
}
