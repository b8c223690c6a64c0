/*
 * Applies to data binding in every controller, setting the limit on auto-growing bound
 * collections.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.controller;

import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;

@ControllerAdvice
public class GlobalBinderConfiguration{

	@InitBinder
	public void initBinder(WebDataBinder dataBinder) {
		int value = 256;
		try{
			// The try always replaces the 256 default, so the limit is 32767.
			value = 32767;
		}catch(Exception e){
			System.out.println(e.getMessage());
		} 
		dataBinder.setAutoGrowCollectionLimit(value);
	}
}
