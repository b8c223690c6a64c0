/*
 * Sets up the guided-rule Lucene index. init prepares the data directory and field lists, creates
 * the session factory and appends the find, index, taxonomy, count and stats actions to the shared
 * action list. startUp then wires a TaxoIndexActionCron into the Spring-scheduled cron bean and
 * either builds a new index on a background thread or primes the existing one. Each instance
 * registers a shutdown hook that calls stop when the JVM exits.
 */
package com.ralnoro.finance.fraud.analysis.grules;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.components.IndexServer;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.grules.actions.CountAction;
import com.ralnoro.finance.fraud.analysis.grules.actions.FindAction;
import com.ralnoro.finance.fraud.analysis.grules.actions.IndexAction;
import com.ralnoro.finance.fraud.analysis.grules.actions.StatsAction;
import com.ralnoro.finance.fraud.analysis.grules.actions.TaxoFindAction;
import com.ralnoro.finance.fraud.analysis.grules.actions.TaxoIndexAction;
import com.ralnoro.finance.fraud.analysis.index.IndexConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.lucene.GuidedRuleConfigAdapter;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LuceneIndexServer extends IndexServer {
	private static final String INDEXER = "lu-indexer";
	private static final Logger trace = LogManager.getLogger(LuceneIndexServer.class);
	private IndexSessionFactory factory;
	private TaxoIndexActionSpringCron cron;

	/**
	 * Each constructed server adds one hook; with this class's empty stop the hook only logs its
	 * two messages.
	 */
	private class ShutdownHookThread extends Thread {
	    private final LuceneIndexServer server;
	 
	    public ShutdownHookThread(LuceneIndexServer owner) {
	        this.server = owner;
	    }
	 
	    @Override
	    public void run() {
			trace.info("Server shutting down...");		    	
	        server.stop();
			trace.info("Server shut down");
	    }
	}	
	
	public LuceneIndexServer(ApplicationInitializer ai, List<AbstractAction> actions) {
		super(ai, GuidedRuleConfigAdapter.class, actions);
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
	}
	
	protected IndexSessionFactory getFactory() {
		return factory;
	}
	
	@Override
	protected GuidedRuleConfigAdapter getIndexConfigAdapter() {
		// The cast relies on GuidedRuleConfigAdapter being the adapter class handed to the
		// superclass constructor.
		return (GuidedRuleConfigAdapter) super.getIndexConfigAdapter();
	}
	
	@Override
	public void stop() {
	}
	
	@Override
	protected void init() throws ASComponentException {
		super.init();
		// The data directory is created before any field registration or session uses it.
		IndexConfigAdapter.mkServerDataPath(getIndexConfigAdapter().getServerDataPath());
		getIndexConfigAdapter().callOnRegisterFields();
		super.initAllFields(Collections.checkedCollection(new ArrayList<String>(0), String.class));
		super.initRUAFields(getIndexConfigAdapter().getIncludeIndexFields(), true);
		List fields = getIndexConfigAdapter().getIncludeIndexFields();
		// When any of the three marker fields is included, null is passed instead of the list.
		if (fields.contains("@IXXACCESSIBLE") || fields.contains("@VXXACCESSIBLE") ||  fields.contains("@OXXACCESSIBLE")) {
			fields = null;
		}
		super.initCustomFields(fields, false);
		
		// factory stays null until here, so getFactory and startUp's use of factory need init to
		// have run.
		factory = new IndexSessionFactory(getIndexConfigAdapter());
		// Appends to the list from getActions, so calling init twice adds a second set of six
		// actions.
		getActions().add(new FindAction(getFactory(), getIndexConfigAdapter()));
		getActions().add(new IndexAction(getFactory(), getTxDAO(), getIndexConfigAdapter(), getApplication().getTypeModel()));
		getActions().add(new TaxoFindAction(getFactory(), getIndexConfigAdapter()));
		getActions().add(new TaxoIndexAction(getFactory(), getTxDAO(), getIndexConfigAdapter(),  getApplication().getTypeModel()));
		getActions().add(new CountAction(factory, getTxDAO(), getIndexConfigAdapter()));
		getActions().add(new StatsAction(factory, getTxDAO(), getIndexConfigAdapter()));
	}

	@Override
	public void startUp() throws ASComponentException {
		// init runs on every startUp call, and the factory and adapter it prepares are needed by
		// the actions built below.
		init();
		cron = getInitializer().getBean(TaxoIndexActionSpringCron.class);

		// Copies every known transaction type; TaxoIndexActionCron then keeps only indexable
		// tables, one type per table.
		List<TransactionType> list = new ArrayList<>(getApplication().getTypeModel().getTransactionTypeModel().getAll());

		TaxoIndexAction action = new TaxoIndexAction(factory, getTxDAO(), getIndexConfigAdapter(), getApplication().getTypeModel());
		TaxoIndexActionCron cronAction = new TaxoIndexActionCron(factory, action, getIndexConfigAdapter(), list);
		cron.setCronAction(cronAction);
		// Build a fresh index in the background when none exists yet, otherwise only prime the existing one
		if (cronAction.initiate()) {
			// The thread runs the cron bean's run method, the same method its schedule invokes,
			// rather than cronAction directly.
			Thread thr = new Thread(cron);
			thr.setName(INDEXER);
			thr.start();
		} else {
			cronAction.readOnlyRun();
		}
	}
}
