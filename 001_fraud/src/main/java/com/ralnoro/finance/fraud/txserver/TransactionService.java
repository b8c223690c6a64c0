/*
 * Declares a service constructed from one database repository and one index repository.
 */
package com.ralnoro.finance.fraud.txserver;

import com.ralnoro.finance.fraud.txserver.db.DbTransactionRepository;
import com.ralnoro.finance.fraud.txserver.index.IndexTransactionRepository;

public class TransactionService {

	public TransactionService(DbTransactionRepository dbRepo, IndexTransactionRepository idxRepo) {
		
	}

}
