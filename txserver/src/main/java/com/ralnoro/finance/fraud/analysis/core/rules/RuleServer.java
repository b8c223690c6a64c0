/*
 * Runs the rule index server: construction registers a rule search action and a JVM shutdown hook,
 * and startUp later loads the field types and the runtime rule model before it registers a rule
 * indexing action. The session factory built from the rule config adapter is shared by the search
 * action, the availability probe, the rule index model and the index action. startUp calls init
 * first, so the indexable field types and the state file are set before the index action receives
 * them. If the search cluster has no reachable node at startup, the search action is the only
 * action this class adds.
 */
package com.ralnoro.finance.fraud.analysis.core.rules;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.components.IndexServer;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexableMap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.index.IndexConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.SimpleIndexSession;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.transport.NoNodeAvailableException;

public class RuleServer extends IndexServer
{

  private static final Logger trace = LogManager.getLogger(RuleServer.class);

  private File stateFile;

  /**
   * Field initializers run after the superclass constructor returns, so the adapter read here is
   * the one that constructor set up, and the factory exists before the constructor body hands it
   * to the search action.
   */
  private IndexSessionFactory factory = new IndexSessionFactory(getIndexConfigAdapter());

  @SuppressWarnings("unchecked")
  public RuleServer(ApplicationInitializer ai, List<AbstractAction> actions)
  {
    super(ai, RuleMetricConfigAdapter.class, actions);
    this.getActions().add(new RuleSearchAction(factory, this.getIndexConfigAdapter()));
    // The hook calls stop, which shuts down the config adapter when the JVM exits.
    Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
  }

  @Override
  protected RuleMetricConfigAdapter getIndexConfigAdapter()
  {
    // The superclass was constructed with RuleMetricConfigAdapter.class, and this cast relies on
    // its adapter being of that type.
    return (RuleMetricConfigAdapter) super.getIndexConfigAdapter();
  }

  private class ShutdownHookThread extends Thread
  {
    private final RuleServer server;

    public ShutdownHookThread(RuleServer server)
    {
      this.server = server;
    }

    public void run()
    {
      trace.info("Rules Server shutting down...");
      this.server.stop();
      trace.info("Rules Server shut down");
    }
  }

  protected void init() throws ASComponentException
  {
    super.init();
    IndexConfigAdapter.mkServerDataPath(getIndexConfigAdapter().getServerDataPath());
    Set<String> allfields = getIndexConfigAdapter().getFields(this.getApplication().getSorDAO(),
        this.getApplication().getTypeModel());

    Map<String, SchemaField> fixedFields = super.initAllFields(allfields);

    // A separate map is filled so the adapter receives its own map rather than the one returned by
    // initAllFields.
    Map<String, SchemaField> indexableFields = new HashMap<String, SchemaField>();

    indexableFields.putAll(fixedFields);
    this.getIndexConfigAdapter().setIndexableFieldTypes(indexableFields);
    trace.info("Indexable Fields:" + indexableFields.keySet());

    stateFile = this.getIndexConfigAdapter().getStateFile();
  }

  public void startUp() throws ASComponentException
  {
    init();
    Collection<TransactionType> transactionTypes = this.getApplication().getTypeModel().getTransactionTypeModel()
        .getAll();

    // Without a reachable node the rule model is not loaded and no index action is added, yet
    // startUp still returns normally.
    if (!isNodeAvailable())
    {
      return;
    }
    RuleIndexModel rulIdxModel = new RuleIndexModel(getIndexConfigAdapter(), factory);
    rulIdxModel.init();
    rulIdxModel.loadAll(getApplication().getTypeModel().getRuntimeRuleModel());

    RuleIndexAction indexAction = new RuleIndexAction(factory, this.getApplication(), rulIdxModel,
        this.getIndexConfigAdapter(), transactionTypes, stateFile);

    this.getActions().add(indexAction);
  }

  public boolean isNodeAvailable()
  {
    // Only NoNodeAvailableException turns the result false; any other failure is logged and the
    // method still reports true.
    boolean isNodeAvailable = true;
    String idxName = this.getIndexConfigAdapter().getIndexName();

    IndexResource<ESIndexableMap, Serializable> ir;
    // The read session is closed by try-with-resources whether or not the probe succeeds.
    try (SimpleIndexSession<ESIndexableMap, Serializable> sess = factory.openSimpleReadSession(null, idxName,
        ESIndexableMap.class))
    {

      ir = sess.getReadOnlyIndexResource(null, idxName, ESIndexableMap.class);
      ir = ir.open();
      SortedSet<String> indices = ((ESReadableIndexResource) ir).getIndices();
      trace.info("rule.indices.size= " + indices.size());

    } catch (NoNodeAvailableException e)
    {
      isNodeAvailable = false;
      trace.warn(e.getLocalizedMessage());
    } catch (Exception e)
    {
      trace.error(e.getLocalizedMessage(), e);
    }

    return isNodeAvailable;
  }

  public void stop()
  {
    this.getIndexConfigAdapter().shutdown();
  }
}
