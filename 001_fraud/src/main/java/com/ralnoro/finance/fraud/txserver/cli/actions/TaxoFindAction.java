/*
 * Runs facet count queries against the taxonomy index of a schema snapshot and returns the results
 * keyed by query. execute first checks that the snapshot exists, then opens a default session and
 * takes the facet taxonomy DAO from a read-only facet resource. For each query it asks that DAO
 * for filtered values and counts, using the matching outcome array, an optional risk numerator
 * query, the context scope and the limit. The session is closed whether the queries succeed or
 * fail.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractAction;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;
import com.ralnoro.finance.fraud.txserver.common.exceptions.TASException;
import com.ralnoro.finance.fraud.txserver.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.FieldValuesTreeNode;
import com.ralnoro.finance.fraud.txserver.index.IndexSession;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.txserver.index.stream.Scope;
import com.ralnoro.finance.fraud.txserver.plugins.FraudScope;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;
import org.springframework.web.util.UriUtils;

public class TaxoFindAction extends AbstractAction {
  private static final String TAXO_FACET_COUNTS = "Taxo Facet Counts";
  private static final String FACETS = "facets";
  private static final String F = "f";
  private static final Logger trace = Logger.getLogger(TaxoFindAction.class);
  private final LuceneConfiguration cfg;

  public TaxoFindAction(IndexSessionFactory factory,
      LuceneConfiguration cfg) {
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

  @Override
  protected Object execute(ActionContext ctx) throws TASException {
    Map<String, FieldValuesTreeNode> ret = new LinkedHashMap<String, FieldValuesTreeNode>();
    // The platform default charset is used to URI-encode the result keys.
    String encoding = Charset.defaultCharset().name();
    if (!cfg.isSnapshotAvailable(ctx.getSchemaName(), ctx.getIndexName())) {
      // A missing snapshot yields an empty map rather than an error.
      return ret;
    }
    IndexSession sess = null;
    try {
      sess = getIndexSessionFactory().openDefaultSession();
      FacetReadableIndexResource<String, String> fro = sess.getReadOnlyFacetIndexResource(ctx.getSchemaName(), ctx.getIndexName(), String.class);
      FacetIndexDAO fDAO = fro.getFacetTaxoIndexDAO();
 
      List<String> queries = ctx.getQueries("*");
      Scope scope = ctx.getScope(Scope.class);
      // Filtered indices
      int i = 0;
      int outcomesSize = ctx.getOutcomes().size();
      int limit = ctx.getLimit();
      for (String query : queries) {
        // Queries and outcome arrays are paired by position; with three queries and two outcome
        // arrays, the third query gets null outcomes.
        String[] outcomes = (outcomesSize - 1) >= i ? ctx.getOutcomes().get(i++) : null;
        FieldValuesTreeNode node = fDAO.getFilteredValuesAndCounts(query, outcomes, getNumertorQuery(ctx), scope, limit);
        // URI-encode the query string to use it as the result key
        String encodedQuery = UriUtils.encodeQuery(query, encoding);
        // The LinkedHashMap keeps query order, and a repeated query replaces the earlier result
        // under the same encoded key.
        ret.put(encodedQuery, node);
     }
    } catch (Exception e) {
      trace.error(e.getLocalizedMessage(), e);
      // Any failure is logged and rethrown as TASException, so callers see one exception type.
      throw new TASException(e.getMessage(), e);
    } finally {
      if (sess != null) {
        sess.close();
      }
    }

    return ret;
  }


  private String getNumertorQuery(ActionContext ctx) {
    String numeratorQuery = null;
    // A numerator query is built from a new FraudScope only when getRisk returns Boolean.TRUE;
    // otherwise null is passed to the DAO.
    boolean isRisk = (ctx.getRisk() == Boolean.TRUE);
    if(isRisk) {
        FraudScope scope = new FraudScope();
        numeratorQuery = scope.getQuery().toString();
    }

    return numeratorQuery;
  }

  @Override
  protected OptionGroup initOptionGroups(OptionGroup group) {
    OptionGroup ret = super.initOptionGroups(group);
    // Adds the -f/--facets flag without argument to the group built by the base class.
    Option opt = new Option(F, FACETS, false, TAXO_FACET_COUNTS);

    return ret.addOption(opt);
  }

  @Override
  protected boolean updateContext(ActionContext ctx, CommandLine line) {
    return super.updateContext(ctx, line, FACETS);
  }

  @Override
  protected boolean updateContext(ActionContext ctx, URI uri, String query) {
    return super.updateContext(ctx, uri, query, FACETS);
  }

}
