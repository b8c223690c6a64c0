/*
 * Spring-managed holder that receives the transaction DAO, the SOR DAO and the type model through
 * constructor injection and hands them out unchanged, while transaction repositories are built
 * fresh on each request.
 */
package com.ralnoro.finance.fraud.txserver.common;

import com.ralnoro.finance.fraud.txserver.TransactionRepository;
import com.ralnoro.finance.fraud.txserver.db.DbTransactionRepository;
import com.ralnoro.finserv.common.model.domain.TypeModel;

import javax.inject.Inject;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Application holds the bootstrapping classes instantiated by the
 * {@link ApplicationInitializer}
 */
@Component
@ComponentScan
public class Application {

	private final TxDAO tdrDao;
	private final SorDAO sorDao;
	private final TypeModel typeModel;

	@Inject
	public Application(TxDAO tdrDao, SorDAO sorDao, TypeModel typeModel) {

		this.tdrDao = tdrDao;
		this.sorDao = sorDao;
		this.typeModel = typeModel;
	}

	public TxDAO getDAO() {
		return tdrDao;
	}

	public SorDAO getSorDAO() {
		return sorDao;
	}

	public TypeModel getTypeModel() {
		return typeModel;
	}

	/**
	 * Builds a new DbTransactionRepository on every call, so callers never share one instance, and
	 * the object is created outside the Spring container, so it gets no injection from it.
	 */
	public TransactionRepository getTransactionRepository() {
		return new DbTransactionRepository();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Returns only the simple class name, e.g. "Application", which main prints to show that
		// the bean loaded.
		return this.getClass().getSimpleName();
	}

}
