/*
 * Holds four string properties of a portfolio, two colors, a card type and a company, behind plain
 * getters and setters with no checks. toString builds a log-friendly dump by reading the runtime
 * class's declared fields through reflection, one "name = value" line per field under a header. If
 * no field could be read, the whole dump is swapped for a short proxy notice.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.lang.reflect.Field;

public class PortfolioDescriptor {

    //-----------------------------------------------------------------------

    private String _backgroundColor;
    private String _cardType;
    private String _company;
    private String _foregroundColor;

    //-----------------------------------------------------------------------

    public String getBackgroundColor() {
        return _backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        _backgroundColor = backgroundColor;
    }

    public String getCardType() {
        return _cardType;
    }

    public void setCardType(String cardType) {
        _cardType = cardType;
    }

    public String getCompany() {
        return _company;
    }

    public void setCompany(String company) {
        _company = company;
    }

    public String getForegroundColor() {
        return _foregroundColor;
    }

    public void setForegroundColor(String foregroundColor) {
        _foregroundColor = foregroundColor;
    }

    //-----------------------------------------------------------------------

    public String toString(){
        StringBuffer sb = new StringBuffer(3000);
        // getDeclaredFields returns only the fields declared on the runtime class, so on a
        // subclass this lists the subclass's own fields. Private fields of another class cannot be
        // read from this method and land in the IllegalAccessException branch.
        Field[] fields = this.getClass().getDeclaredFields();
        sb.append("\nPortfolio Descriptor -------------------------------------------------\r\n");

        int nFieldNotAccessible = 0;
        for( int i = 0; i < fields.length; i++ ) {
            try{
                // A null property prints as the text "null", since StringBuffer.append(Object)
                // writes "null" for a null reference.
                sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
            }catch(IllegalArgumentException e){
                // This field is skipped with only a stack trace: it writes no line and does not
                // add to the inaccessible count.
                e.printStackTrace();
            }catch(IllegalAccessException e){
                // Keeps a placeholder line so the dump still shows one entry per unreadable field.
                sb.append("<field not accessible>\r\n");
                nFieldNotAccessible++;
            }
        }
        // With no declared fields at all this also holds, because 0 equals 0, so even a field-less
        // class gets the proxy text in place of the header.
        if( nFieldNotAccessible == fields.length ) {
            // No field could be read, e.g. when this is a proxy object
            sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields" );
        }
        return sb.toString();
    }

}
