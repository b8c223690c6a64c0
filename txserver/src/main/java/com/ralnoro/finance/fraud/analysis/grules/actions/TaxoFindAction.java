package com.ralnoro.finance.fraud.analysis.grules.actions;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.actions.options.IndexNameOption;
import com.ralnoro.finance.fraud.analysis.actions.options.LimitOption;
import com.ralnoro.finance.fraud.analysis.actions.options.QueryOption;
import com.ralnoro.finance.fraud.analysis.actions.options.RiskOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SchemaOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SelectOption;
import com.ralnoro.finance.fraud.analysis.actions.options.WindowOption;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSession;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.lucene.GuidedRuleConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.stream.Scope;
import com.ralnoro.finance.fraud.txserver.plugins.FraudScope;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNodeDto;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.util.UriUtils;

/**
 * This performs a find against a facet-index (e.g. taxo facet index).
 * <p>
 * Example commandline:
 * <ul>
 * <li><code>&lt;taxo:facets;Q=kw1,kw2&gt;</code></li>
 * </ul>
 *
 * <p>For every query the filtered facet values and counts are returned, keyed by the URI-encoded query.
 * With the risk option set, the fraud scope query is used as the numerator query.</p>
 */
public class TaxoFindAction extends AbstractAction {
    private static final String TAXO_FACET_COUNTS = "Taxo Facet Counts";

    private static final String FACETS = "facets";
    private static final String FACETS_SHORT_OPT = "f";

    /**
     * Trace logger
     */
    private static final Logger trace = LogManager.getLogger(TaxoFindAction.class);

    /**
     * this is the local configuration
     */
    private final GuidedRuleConfigAdapter cfg;

    /**
     * Constructs this object with the input parameters.
     *
     * @param factory the IndexSessionFactory that allows opening of sessions to the classpath
     * @param cfg is the configuration (SPRING bootstrap)
     */
    public TaxoFindAction(IndexSessionFactory factory, GuidedRuleConfigAdapter cfg) {
        super(factory);

        this.cfg = cfg;

        addOption(new QueryOption());
        addOption(new SelectOption());
        addOption(new SchemaOption());
        addOption(new IndexNameOption());
        addOption(new WindowOption());
        addOption(new RiskOption());
        addOption(new LimitOption());
    }

    /** {@inheritDoc} */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Object execute(ActionContext ctx) throws TASException {
        // encoded query -> facet values and counts
        Map ret = new LinkedHashMap();

        String encoding = Charset.defaultCharset().name();

        // Call the DAO
        IndexSession sess = null;
        try {
            // try and eliminate un-available data
            if (cfg.unavailableSnapshot(ctx.getSchemaName(), ctx.getIndexName())) {
                return ret;
            }

            sess = getSessionFactory(IndexSessionFactory.class).openDefaultSession();
            FacetReadableIndexResource<String, String> fro = sess.getReadOnlyFacetIndexResource(ctx.getSchemaName(), ctx.getIndexName(), String.class);
            FacetIndexDAO fDAO = fro.getFacetDAO();

            // the query option can contain multiple queries
            List<String> queries = ctx.getQueries("*");

            // use the time-line (scope) to filter
            Scope scope = ctx.getScope(Scope.class);

            int i = 0; // use this as an array lookup
            int outcomesSize = ctx.getOutcomes().size();
            int limit = ctx.getLimit();

            for (String query : queries) {
                // totally optional; end-users may want to sort (and sub-filter)
                String[] outcomes = (outcomesSize - 1 >= i) ? ctx.getOutcomes().get(i++) : null;

                SearchPayloadDTO payload = ctx.getBody();
                // data users may use this, we are using this for facet data
                FieldValuesTreeNodeDto node = fDAO.getFilteredValuesAndCounts(query, payload, outcomes, getNumertorQuery(ctx), scope, limit);

                // this is harmless, but encode before putting into the map
                String encodedQuery = UriUtils.encodeQuery(query, encoding);
                ret.put(encodedQuery, node);
            }
        } catch (Exception e) {
            trace.error(e.getLocalizedMessage(), e);
            throw new TASException(e.getMessage(), e);
        }
        finally {
            if (sess != null) {
                sess.close();
            }
        }
        return ret;
    }


    private String getNumertorQuery(ActionContext ctx) {
        String numeratorQuery = null;

        // return only what the numerator can offer
        boolean isRisk = (ctx.getRisk() == Boolean.TRUE);
        if (isRisk) {
            FraudScope scope = new FraudScope();

            numeratorQuery = scope.getQuery().toString();
        }

        return numeratorQuery;
    }


    /** {@inheritDoc} */
    @Override
    public OptionGroup initOptionGroups(OptionGroup group) {
        OptionGroup ret = super.initOptionGroups(group);

        // in this case nothing relative to actions at all
        Option opt = new Option(FACETS_SHORT_OPT, FACETS, false, TAXO_FACET_COUNTS);

        return ret.addOption(opt);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean updateContext(ActionContext ctx, CommandLine line) {
        return (isValidSchema(ctx.getSchemaName()) && super.updateContext(ctx, line, FACETS));
    }

    /** {@inheritDoc} */
    @Override
    protected boolean updateContext(ActionContext ctx, URI uri, String query) {
        return (isValidSchema(ctx.getSchemaName()) && super.updateContext(ctx, uri, query, FACETS));
    }

    private boolean isValidSchema(String schemaName) {
        return ConnectorType.LUCENE_CLIENT.schemaName().equalsIgnoreCase(schemaName);
    }
}
