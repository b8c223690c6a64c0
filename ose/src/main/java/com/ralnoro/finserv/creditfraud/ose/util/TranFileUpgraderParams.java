/*
 * Holds the upgrader's SegUpgrade and SegAdd acronym lists, read from Properties and registered
 * with put().
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

public class TranFileUpgraderParams extends UtilParams {
	public final AtomicReference<String> SegAdd = new AtomicReference<String>();
	public final AtomicReference<String> SegUpgrade = new AtomicReference<String>();
	@Override
	public void use(Properties p){
		super.use(p);
		parseString(p,"SegAdd", SegAdd);
		parseString(p,"SegUpgrade", SegUpgrade);
		put("SegAdd", SegAdd);
		put("SegUpgrade", SegUpgrade);
		
	}
}
