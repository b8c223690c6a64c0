/*
 * Reports per-field term statistics for one Lucene index of a schema snapshot, limited to the
 * fields named through the output option. execute prints the registered field types, then resolves
 * the snapshot and the index from the context's schema and index names and reads the index files
 * directly with a DirectoryReader. For each selected field it fills a FieldTermCount with the
 * numeric min and max, taken from the field's LuceneFieldType, and a term count. It stores that
 * count on the LuceneIndex and finally sets the total term count. The constructor registers the
 * select, schema and index name options this needs.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractAction;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;
import com.ralnoro.finance.fraud.txserver.common.TxDAO;
import com.ralnoro.finance.fraud.txserver.common.exceptions.TASException;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.lucene.FieldTermCount;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneField;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneFieldType;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndex;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndexType;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneSnapshot;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.MultiTermsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class StatsAction extends AbstractAction {
  private static final Logger trace = Logger.getLogger(StatsAction.class);
  private static final String STATS_DATA = "Stats Data";
  private static final String STAT_LONG_OPTION = "stats";
  private static final String STAT_SHORT_OPTION = "t";
  private final TxDAO dao;
  private final LuceneConfiguration cfg;

  public StatsAction(IndexSessionFactory factory, TxDAO dao, LuceneConfiguration cfg) {
    super(factory);
    this.dao = dao;
    this.cfg = cfg;
    addOption(new SelectOption());
    addOption(new SchemaOption());
    addOption(new IndexNameOption());
  }

  @Override
  protected Object execute(ActionContext ctx) throws TASException {
    // Fields not in this set are skipped, so an empty set gives an index with no field counts and
    // zero terms.
    Set<String> outcomeSet = ctx.getOutcomeSet();
    LuceneIndexType indexType = cfg.getIndexType();
    Writer sw = new StringWriter();
    try {
      // An IOException while exporting only prints its stack trace, and execution continues with
      // whatever was written.
      indexType.exportRegisteredFieldTypes(sw);
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    System.out.println(sw);
    LuceneSnapshot snapshot = indexType.getSnapshot(ctx.getSchemaName());
    LuceneIndex index = snapshot.getLuceneIndex(ctx.getIndexName());

    // The Lucene files are read from an index subdirectory of the index root; the reader and
    // directory are closed by try-with-resources.
    File indexPath = new File(index.getIndexRootDir(), "index");
    try (FSDirectory fsd = FSDirectory.open(indexPath.toPath());
        IndexReader reader = DirectoryReader.open(fsd)) {
      int numTerms = 0;
      // get all the fields
      Fields fields = MultiFields.getFields(reader);
      Iterator<String> fe = fields.iterator();
      TermsEnum te = null;

      while (fe.hasNext()) {
        String fld = fe.next();
        if (!outcomeSet.contains(fld)) {
          continue;
        }

        FieldTermCount ftc = new FieldTermCount(fld);
        Terms terms = fields.terms(fld);
        LuceneField lf = indexType.getRegisteredField(fld);
        LuceneFieldType fieldType = null;
        // Min and max are set only for fields registered as numbers that resolve to a
        // LuceneFieldType and have terms; other fields keep the FieldTermCount defaults.
        if (lf != null && lf.isNumber()) {
          fieldType = LuceneFieldType.valueOf(lf);
          if (fieldType != null && terms != null) {
            Number max = fieldType.getMax(terms, lf);
            Number min = fieldType.getMin(terms, lf);
            ftc.setMax(max);
            ftc.setMin(min);
          }
        }

        if (terms != null) {
            System.out.println("----terms stats-------");
            System.out.println(terms.getMax().utf8ToString());
            System.out.println(terms.getMin().utf8ToString());
            System.out.println(terms.getStats());
            System.out.println(terms.getSumDocFreq());
            System.out.println(terms.getSumTotalTermFreq());
            System.out.println("----------eof---------");
          te = terms.iterator();
          if (te instanceof MultiTermsEnum) {
            MultiTermsEnum mte = (MultiTermsEnum)te;
            System.out.println(mte.docFreq());
            System.out.println(mte.totalTermFreq());
          }
          // get number of terms
          BytesRef ret = null;
          BytesRef prev = null;
          long p_pcl = -1;
          long c_pcl = -1;
          // For numeric fields, counting stops at the first term that does not compare greater
          // than the previous one, so terms comparing as 1, 5, 9, 3 count 3; non-numeric fields
          // count every term.
          while ((ret = te.next()) != null) {
            if (fieldType != null && lf.isNumber()) {
              LuceneFieldType lft = LuceneFieldType.valueOf(lf);
              if (ret != null && prev != null) {
                int val = lft.compareTo(ret, prev, lf);
                if (val <= 0) {
                  break;
                }
              }
            }
            ftc.setTermCount(ftc.getTermCount() + 1);
            // A deep copy is kept because a TermsEnum may reuse the BytesRef it returns from next.
            prev = BytesRef.deepCopyOf(ret);
            // numTerms totals the counted terms over all selected fields and becomes the index's
            // term count.
            numTerms++;
          }

          System.out.println("Max:" + ftc.getMax());
          System.out.println("Min:" + ftc.getMin());
          System.out.println("Term Count:" + ftc.getTermCount());
        }

        // Selected fields without terms are still added, with no count.
        index.add(fld, ftc);
      }
      index.setNumTerms(numTerms);
    } catch (IOException e) {
      trace.error(e.getLocalizedMessage(), e);
    }

    return index;
  }

  @Override
  protected OptionGroup initOptionGroups(OptionGroup group) {
    OptionGroup ret = super.initOptionGroups(group);
    // Adds a -t/--stats flag without argument to the group built by the base class.
    Option opt = new Option(STAT_SHORT_OPTION, STAT_LONG_OPTION, false, STATS_DATA);

    return ret.addOption(opt);
  }

  @Override
  protected boolean updateContext(ActionContext ctx, CommandLine line) {
    return super.updateContext(ctx, line, STAT_LONG_OPTION);
  }

  @Override
  protected boolean updateContext(ActionContext ctx, URI uri, String query) {
    return super.updateContext(ctx, uri, query, STAT_LONG_OPTION);
  }

}
