/*
 * Holds an IXX segment's identification, build number, encoding label and raw encoded bytes on top
 * of the map content inherited from Segment. Building it with a transaction adds it to that
 * transaction's IXX segments. The id and bytes accessors are protected, so in this final class
 * they are reachable only within the package.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;

public final class IXXSegment extends Segment {

	private String ixxSegIdVersion;
	private Integer ixxBuildNum;
	private String encoding;
	private String ixxId;
	private byte[] encodedBytes;


	private static final long serialVersionUID = 6598480807744981141L;

	public IXXSegment() {
		this(null);
	}

	/**
	 * The parent is not handed to the Segment constructor; the link is made only through the
	 * transaction's addIXXSegment.
	 */
	public IXXSegment(Transaction parent) {
		if (parent != null) {
			parent.addIXXSegment(this);
		}
	}

	public String getIxxSegIdVersion() {
		return ixxSegIdVersion;
	}

	public void setIxxSegIdVersion(String ixxSegIdVersion) {
		this.ixxSegIdVersion = ixxSegIdVersion;
	}

	public Integer getIxxBuildNum() {
		return ixxBuildNum;
	}

	public void setIxxBuildNum(Integer ixxBuildNum) {
		this.ixxBuildNum = ixxBuildNum;
	}

	/**
	 * Resolves the stored label through Encoding.withLabel, and returns null when no label has
	 * been set.
	 */
	public Encoding getEncodingEnum() {
		if (encoding != null) {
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

	protected String getIxxId() {
		return ixxId;
	}

	protected void setIxxId(String ixxId) {
		this.ixxId = ixxId;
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
		return "IXXSegment [ixxSegIdVersion=" + ixxSegIdVersion + ", ixxBuildNum=" + ixxBuildNum + ", encoding="
				+ encoding + "] - map" + super.toString();
	}

}
