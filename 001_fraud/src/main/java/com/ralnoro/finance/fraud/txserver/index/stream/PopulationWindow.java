/*
 * A Window subclass that only passes its name to the Window constructor.
 */
package com.ralnoro.finance.fraud.txserver.index.stream;

public class PopulationWindow  extends Window {

	public PopulationWindow(String name) {
		super(name);
	}

}
