package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.lang.reflect.Field;

/**
 * Portfolio descriptor component for
 * FCM specific portfolio info
 *
 */
public class PortfolioDescriptor {

	private String _backgroundColor;
	private String _cardType;
	private String _company;
	private String _foregroundColor;

	/**
	 * @return the _backgroundColor
	 */
	public String getBackgroundColor() {
		return _backgroundColor;
	}
	/**
	 * @param backgroundColor the _backgroundColor to set
	 */
	public void setBackgroundColor(String backgroundColor) {
		this._backgroundColor = backgroundColor;
	}
	/**
	 * @return the _cardType
	 */
	public String getCardType() {
		return _cardType;
	}
	/**
	 * @param cardType the _cardType to set
	 */
	public void setCardType(String cardType) {
		this._cardType = cardType;
	}
	/**
	 * @return the _company
	 */
	public String getCompany() {
		return _company;
	}
	/**
	 * @param company the _company to set
	 */
	public void setCompany(String company) {
		this._company = company;
	}
	/**
	 * @return the _foregroundColor
	 */
	public String getForegroundColor() {
		return _foregroundColor;
	}
	/**
	 * @param foregroundColor the _foregroundColor to set
	 */
	public void setForegroundColor(String foregroundColor) {
		this._foregroundColor = foregroundColor;
	}
	
	public String toString() {

    	// 3000 is only the starting capacity. The buffer grows as needed.
    	StringBuffer sb = new StringBuffer(3000);

	    // getClass() is the runtime class, so a subclass lists its own fields. Those fields are
	    // private to another class and fail the access check here.
	    Field[] fields = getClass().getDeclaredFields();
	    sb.append("\nPortfolio Descriptor -------------------------------------------------\r\n");
	    int nFieldNotAccessible = 0;
	    for (int i=0;i<fields.length; i++) {
	    	try {
				sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
			} catch (IllegalArgumentException e) {
				// The field is skipped, and nothing is appended for it.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				sb.append("<field not accessible>\r\n");
				nFieldNotAccessible++;
			}
	    }
	    // When every field is inaccessible, the whole text is replaced. A class with no declared
	    // fields also takes this branch, because 0 equals 0.
	    if ( nFieldNotAccessible == fields.length) {
	    	sb.replace(0,sb.length(), "Appears to be a proxy object.. no accessible fields");
	    }
		return sb.toString();		

	}
}
