/*
 * Connector kinds, each tied to a short type string; getOption prefixes it with a dash, e.g.
 * "-esc", and value maps a string back to its constant.
 */
package com.ralnoro.finance.fraud.analysis.connectors;

public enum ConnectorType {

	ALL_CLIENTS("*"),
	
	ELASTICSEARCH_CLIENT("esc"),
	
	LUCENE_CLIENT("native"),
	
	VIYA_CLIENT("viyac");
	
	private final String type;
	
	private ConnectorType(String type) {
		this.type = type;
	}
	
	public String typeName() {
		return this.type;
	}
	
	public String getOption() {
		return "-" + this.type;
	}
	
	/**
	 * Unknown strings throw IllegalArgumentException carrying the input; a null input fails in the
	 * switch with NullPointerException.
	 */
	public static ConnectorType value(String val) {
		
		ConnectorType ret;
		
		switch(val) {
			case "esc":
				ret = ConnectorType.ELASTICSEARCH_CLIENT;
				break;
			case "native":
				ret = ConnectorType.LUCENE_CLIENT;
				break;
			case "viyac":
					ret = ConnectorType.VIYA_CLIENT;
					break;
			case "*":
				ret = ConnectorType.ALL_CLIENTS;
				break;
			default:
				throw new IllegalArgumentException(val);
		}
		
		return ret;
	}
}
