/*
 * Declares the data access contract for highlight and hyperlink expressions and their alert
 * details. Each operation may throw DataAccessRuntimeException, and alert details can be removed
 * either by a list of alert ids or by one tranId.
 */
package com.ralnoro.finserv.creditfraud.ags.service;

import com.ralnoro.finserv.creditfraud.ags.highlights.ExpressionAlertDetail;
import com.ralnoro.finserv.creditfraud.ags.highlights.ExpressionArgs;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;

import java.util.List;
import java.util.Set;

/**
 * Highlight and hyperlink expressions of XAMS alerts, kept in the RH database.
 */
public interface HighlightService {

	public ExpressionArgs queryOrInsertExpressionArgs(long templateId, List<String> args) throws DataAccessRuntimeException;

	public void insertAlertBatch(List<ExpressionAlertDetail> expressionAlertList) throws DataAccessRuntimeException;

	public Set<Long> queryAlertTranIds() throws DataAccessRuntimeException;

	public List<ExpressionAlertDetail> queryExpressionAlertDetails(Long tranId) throws DataAccessRuntimeException;

	public List<String> queryExpressionResults(Long expressionId) throws DataAccessRuntimeException;

	public void deleteAlertDetails(List<Long> expAlertIds) throws DataAccessRuntimeException;

	/**
	 * Overloads the list form above, so a bare null argument matches both and will not compile
	 * unless it is cast to Long or List.
	 */
	public void deleteAlertDetails(Long tranId) throws DataAccessRuntimeException;

	public boolean populateExpressionResults() throws DataAccessRuntimeException;

	public void clearExpressionResults() throws DataAccessRuntimeException;

	public void cleanExpressions() throws DataAccessRuntimeException;
}
