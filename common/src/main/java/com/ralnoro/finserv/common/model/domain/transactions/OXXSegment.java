/*
 * Holds an OXX segment's identification, build number, encoding label and raw encoded bytes on top
 * of the map content inherited from Segment. Building it with a transaction adds it to that
 * transaction's OXX segments. The id and bytes accessors are protected, so in this final class
 * they are reachable only within the package.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;

public final class OXXSegment extends Segment {
	
	
	private String oxxSegIdVersion;
	private Integer oxxBuildNum;
	private String encoding;
	private String oxxId;
	private byte[] encodedBytes;
	
	private static final long serialVersionUID = 6598480807744981141L;

	public OXXSegment() {
		this(null);
	}

	/**
	 * The parent is not handed to the Segment constructor; the link is made only through the
	 * transaction's addOXXSegment.
	 */
	public OXXSegment(Transaction parent) {
		if (parent !=null) {
			parent.addOXXSegment(this);
		}
	}
	
	public String getOxxSegIdVersion() {
		return oxxSegIdVersion;
	}

	public void setOxxSegIdVersion(String oxxSegIdVersion) {
		this.oxxSegIdVersion = oxxSegIdVersion;
	}

	public Integer getOxxBuildNum() {
		return oxxBuildNum;
	}

	public void setOxxBuildNum(Integer oxxBuildNum) {
		this.oxxBuildNum = oxxBuildNum;
	}

	/**
	 * Resolves the stored label through Encoding.withLabel, and returns null when no label has
	 * been set.
	 */
	public Encoding getEncodingEnum() {
		if (encoding!=null){
		return Encoding.withLabel(encoding);
		}
		return null;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	protected String getOxxId() {
		return oxxId;
	}

	protected void setOxxId(String oxxId) {
		this.oxxId = oxxId;
	}

	protected byte[] getEncodedBytes() {
		return encodedBytes;
	}

	protected void setEncodedBytes(byte[] encodedBytes) {
		this.encodedBytes = encodedBytes;
	}

	/**
	 * The id and the encoded bytes are left out of the text.
	 */
	@Override
	public String toString() {
		return "OXXSegment [oxxSegIdVersion=" + oxxSegIdVersion + ", oxxBuildNum="
				+ oxxBuildNum + ", encoding=" + encoding + "] - map" + super.toString();
	}
	
	
}
