/*
 * Immutable record of one expression alert, holding the alert and transaction ids, the entity
 * value, and the rule with its version. It also carries an optional highlight transaction and an
 * optional link transaction, each paired with an ExpressionArgs. Most getters mirror the public
 * final fields, but the two expression-id getters reach through the paired ExpressionArgs.
 */
package com.ralnoro.finserv.creditfraud.ags.highlights;

public class ExpressionAlertDetail {

	public final long expAlertId;
	public final long tranId;
	public final String entityValue;

	public final int ruleId;
	public final int ruleVersionId;
	
	public final long highlightTranId;
	public final ExpressionArgs highlightArgs;

	public final long linkTranId;
	public final ExpressionArgs linkArgs;

	public ExpressionAlertDetail(long expAlertId, long tranId, String entityValue,
			int ruleId, int ruleVersionId, long highlightTranId, ExpressionArgs highlightExpression, 
			long linkTranId, ExpressionArgs linkExpression) {

		this.expAlertId = expAlertId;
		this.tranId = tranId;
		this.entityValue = entityValue;
		
		this.ruleId = ruleId;
		this.ruleVersionId = ruleVersionId;
		
		this.highlightTranId  = highlightTranId;
		this.highlightArgs = highlightExpression;
	
		this.linkTranId  = linkTranId;
		this.linkArgs = linkExpression;
	}

	public long getExpAlertId() {
		return expAlertId;
	}

	public long getTranId() {
		return tranId;
	}

	public String getEntityValue() {
		return entityValue;
	}

	public int getRuleId() {
		return ruleId;
	}

	public int getRuleVersionId() {
		return ruleVersionId;
	}

	public long getHighlightTranId() {
		return highlightTranId;
	}

	/**
	 * Boxed Long so that a null highlightArgs yields null instead of an id. The id is read at call
	 * time, so a later setExpressionId on the same ExpressionArgs shows up here.
	 */
	public Long getHighlightExpressionId() {
		return (highlightArgs != null ? highlightArgs.getExpressionId() : null);
	}
	
	public long getLinkTranId() {
		return linkTranId;
	}

	public Long getLinkExpressionId() {
		return (linkArgs != null ? linkArgs.getExpressionId() : null);
	}
}
