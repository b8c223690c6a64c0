/*
 * Static XMLBeans helpers that serialize an XmlObject to a string, validate it against its schema
 * and parse alert XML into an AlertDocument. Instance toString methods build tab-separated debug
 * text for an alert, a fired rule and a fired-rules list.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlValidationError;

public class XAMSGeneratedXMLHelper {
	
	public static String toXML(XmlObject doc) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XmlOptions options = new XmlOptions();
		// With this option, a namespace used in the document is written as the default namespace
		// rather than with a generated prefix.
		options.setUseDefaultNamespace();
		doc.save(baos, options);
		// Bytes are decoded with the platform default charset.
		return baos.toString();
	}

	public static List<XmlValidationError> validate(XmlObject doc) {
		XmlOptions validationOptions = new XmlOptions();
		ArrayList<XmlValidationError> validationErrors = new ArrayList<XmlValidationError>();
		// XMLBeans adds each validation error to this list as it validates.
		validationOptions.setErrorListener((java.util.Collection) validationErrors);

		boolean valid = doc.validate(validationOptions);

		StringBuilder sb = new StringBuilder();
		sb.append("Unable to validate message: ");

		if( !valid ) {
			// Returns the collected errors when the document is invalid and null when it is valid,
			// so callers must check for null.
			return validationErrors;
		}
		return null;
	}

	public static AlertDocument fromXml(String xmlData) throws XmlException {
		// Throws XmlException if the string is not well-formed XML or does not parse as an alert
		// document.
		AlertDocument doc = AlertDocument.Factory.parse(xmlData);
		return doc;
	}

	public String toString(AlertDocument doc) {
		AlertDataType adt = doc.getAlert();
		String TAB = "    ";
 
	    StringBuilder retValue = new StringBuilder();
	    	
	    // Each field is appended through its own toString and followed by a four-space tab.
	    retValue.append("Alert ( ")
	        .append(super.toString()).append(TAB)
	        .append("type = ").append(adt.getType()).append(TAB)
	        .append("entityID = ").append(adt.getEntityID()).append(TAB)
	        .append("acctNumber = ").append(adt.getAcctNumber()).append(TAB)
	        .append("custNumber = ").append(adt.getCustNumber()).append(TAB)
	        .append("multiOrg = ").append(adt.getMultiOrg()).append(TAB)
	        .append("fraudScore = ").append(adt.getFraudScore()).append(TAB)
	        .append("createTimestamp = ").append(adt.getCreateTimestamp()).append(TAB)
	        .append("firedRules = ").append(adt.getFiredRules()).append(TAB)
	        .append(" )");
	    return retValue.toString();
	}

	public String toString(FiredRulesType.Rule rule) {
		 String TAB = "    ";
		    
		    StringBuilder retValue = new StringBuilder();
		    	
		    retValue.append("Rule ( ")
		        .append(super.toString()).append(TAB)
		        .append("id = ").append(rule.getId()).append(TAB)
		        .append("version = ").append(rule.getVersion()).append(TAB)
		        .append("name = ").append(rule.getName()).append(TAB)
		        .append("reason = ").append(rule.getReason()).append(TAB)
		        .append("values = ").append(rule.getValues()).append(TAB)
		        .append("highlights = ").append(rule.getHighlights()).append(TAB)
		        .append(" )");
		    return retValue.toString();
	}

	public String toString(FiredRulesType frt) {
	    String TAB = "    ";
	    
	    String retValue = "";
	    retValue = "FiredRulesType ( " + super.toString() + TAB +
	            "rules = " + frt.getRuleList() + TAB + " )";
	    return retValue;
	}

}
