/*
 * Holds the two DAOs, the type model and the configuration that Spring injects through the
 * constructor, and exposes them through getters. It is registered under the bean name
 * "txServerApplication", which ApplicationInitializer.getApplication looks up. At startup
 * TAServerMain calls setAllCurrentSchema, then getDaoMetadata, then initUnconnectedModel on it.
 * This order sets each DAO's schema before its metadata is read.
 */
package com.ralnoro.finance.fraud.analysis.system.app;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;
import com.ralnoro.finance.fraud.analysis.exceptions.DbException;
import com.ralnoro.finance.fraud.analysis.sql.SorDAO;
import com.ralnoro.finance.fraud.analysis.sql.TxDAO;
import com.ralnoro.finserv.common.model.domain.ComponentTypeModel;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.SegmentTypeModel;
import com.ralnoro.finserv.common.model.domain.TransactionTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRuleModel;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * The Application for Transaction Analysis Server.
 * This class is instantiated by the spring context provided by {@link ApplicationInitializer}
 */
@Component("txServerApplication")
@ComponentScan()
public class Application {

	private final TxDAO tdrDao;
	private final SorDAO sorDao;
	private final TypeModel typeModel;
	private final ApplicationConfig config;

	@Inject
	public Application(TxDAO tdrDao, SorDAO sorDao, TypeModel typeModel, ApplicationConfig config) {
		this.tdrDao = tdrDao;
		this.sorDao = sorDao;
		this.typeModel = typeModel;
		this.config = config;
		
		// The fields are assigned first, but a null config fails here with
		// IllegalArgumentException before the next line would dereference it.
		Assert.notNull(config, "SASFraudTransactionConfig must not be null");
		// Walks config.getExplore().getElasticsearch().getIndex(), so every link of that chain
		// must be non-null for construction to succeed.
		System.out.println("@@@@SFTConfig = " + config.getExplore().getElasticsearch().getIndex().getStoredFields());
	}

	public TxDAO getTxDAO() {
		return tdrDao;
	}

	public SorDAO getSorDAO() {
		return sorDao;
	}

	public TypeModel getTypeModel() {
		return typeModel;
	}
	
	public ApplicationConfig getConfig() {
		return config;
	}
	
	public void setAllCurrentSchema() {
		getTxDAO().setCurrentSchema();
		getSorDAO().setCurrentSchema();		
	}
	
	/**
	 * Concatenates the toString forms of the two maps with no separator, TxDAO first; a
	 * DbException from either call stops it and propagates to the caller.
	 */
	public String getDaoMetadata() throws DbException {
		StringBuilder ret = new StringBuilder();
		Map<String, String> tdrMetaData = getTxDAO().getGeneralMetaData();
		ret.append(tdrMetaData.toString());
		Map<String, String> sorMetaData = getSorDAO().getGeneralMetaData();
		ret.append(sorMetaData.toString());
		return ret.toString();
	}

	/**
	 * Each of the five sub-models is initialised only while it is still empty, so calling this
	 * again leaves already-filled models as they are.
	 */
	public void initUnconnectedModel() {
		
		TransactionTypeModel transactionTypeModel = getTypeModel().getTransactionTypeModel();
		if (transactionTypeModel.isEmpty())
			transactionTypeModel.init();
		
		SegmentTypeModel segmentTypeModel = getTypeModel().getSegmentTypeModel();
		if (segmentTypeModel.isEmpty())
			segmentTypeModel.init();
		
		FieldTypeModel fieldTypeModel = getTypeModel().getFieldTypeModel();
		if (fieldTypeModel.isEmpty())
			fieldTypeModel.init();
		
		ComponentTypeModel compTypeModel = getTypeModel().getComponentTypeModel();
		if (compTypeModel.isEmpty())
			compTypeModel.init();
		
		RuntimeRuleModel runtimeRuleModel = getTypeModel().getRuntimeRuleModel();
		if (runtimeRuleModel.isEmpty())
			runtimeRuleModel.init();
		
	};

	/**
	 * Overrides the default implementation
	 * @return The Class's simple name
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// TODO Add useful and meaningful information to the implementation
		return getClass().getSimpleName();
	}

}
