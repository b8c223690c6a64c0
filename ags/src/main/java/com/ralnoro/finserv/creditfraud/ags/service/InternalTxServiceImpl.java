package com.ralnoro.finserv.creditfraud.ags.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.core.MessageStats;
import com.ralnoro.finserv.creditfraud.ags.util.BlankShooter;

import java.util.List;
import java.util.Map;

/**
 * Service object to handle common methods needed for maintaining and retrieving data
 * in the Transaction table. This class sleeps on a thread instead of performing a database action.
 */
public class InternalTxServiceImpl extends TxServiceImpl {
	public static final String BEAN_NAME = "agsTxServiceInternal";
	
	public void executeBatch(List batchCommands, List batchParams, List batchMessages, MessageStats agsPerf) throws ServiceException {
		// The pause scales with batch size: both mean and spread are multiplied by the number of
		// parameter rows, e.g. 10 rows give ten times the single-row values.
		BlankShooter.sleepInstead(BlankShooter.transactionSleepAvg * batchParams.size(), BlankShooter.transactionSleepStd * batchParams.size());
	}
	
	public Long updateTransactionTrable(String tranId, Map data,MessageStats agsPerf) {
		return BlankShooter.sleepInstead(BlankShooter.transactionSingleSleepAvg, BlankShooter.transactionSingleSleepStd);
	}
	
	protected Long createNakedTransaction(String batchCommand, Map batchParam) {
		// The three-argument result is passed through intValue before boxing, so only its int part
		// is returned.
		return new Long(BlankShooter.sleepInstead(BlankShooter.transactionSleepAvg, BlankShooter.transactionSleepStd, batchCommand).intValue());
	}

}
