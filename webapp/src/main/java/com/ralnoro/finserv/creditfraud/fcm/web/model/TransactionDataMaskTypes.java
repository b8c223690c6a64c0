package com.ralnoro.finserv.creditfraud.fcm.web.model;

import java.io.Serializable;

/**
 * TransactionDataMaskTypes holds the rows of the transaction data masking screen as parallel
 * arrays (field id, version, masking type, hyperlink template), plus the multi-org node they are
 * saved for.
 */
public class TransactionDataMaskTypes implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long[] ids;
	private int[] versions;
	private String[] maskingTypes;
	private String[] hyperlinkTemplates;
	private String transDataMaskingNodeId;

	public Long[] getIds() {
		return ids;
	}
	public void setIds(Long[] ids) {
		this.ids = ids;
	}
	public int[] getVersions() {
		return versions;
	}
	public void setVersions(int[] versions) {
		this.versions = versions;
	}
	public String[] getMaskingTypes() {
		return maskingTypes;
	}
	public void setMaskingTypes(String[] maskingTypes) {
		this.maskingTypes = maskingTypes;
	}
	public String[] getHyperlinkTemplates() {
		return hyperlinkTemplates;
	}
	public void setHyperlinkTemplates(String[] hyperlinkTemplates) {
		this.hyperlinkTemplates = hyperlinkTemplates;
	}
	public String getTransDataMaskingNodeId() {
		return transDataMaskingNodeId;
	}
	public void setTransDataMaskingNodeId(String transDataMaskingNodeId) {
		this.transDataMaskingNodeId = transDataMaskingNodeId;
	}
}
