/*
 * Opens the named Lucene index straight from disk. For each indexed field that is in the context's
 * outcome set, it builds a FieldTermCountDto holding the field's term count and, for fields
 * registered as numbers, their minimum and maximum point values. Each dto is added to the
 * LuceneIndex taken from the schema's snapshot; that index also receives the total term count over
 * those fields and is what execute returns. Along the way it prints the registered field types and
 * per-field term statistics to standard output. Select, schema and index-name options fill the
 * context, and -t/--stats selects the action.
 */
package com.ralnoro.finance.fraud.analysis.grules.actions;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.actions.options.IndexNameOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SchemaOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SelectOption;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.lucene.GuidedRuleConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneFieldType;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndexType;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneSnapshot;
import com.ralnoro.finance.fraud.analysis.sql.TxDAO;
import com.ralnoro.finserv.common.analysis.data.model.FieldTermCountDto;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.MultiTermsEnum;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class StatsAction extends AbstractAction {

	private static final Logger trace = LogManager.getLogger(StatsAction.class);

	private static final String STATS_DATA = "Stats Data";

	private static final String STAT_LONG_OPTION = "stats";
	private static final String STAT_SHORT_OPTION = "t";

	private final TxDAO dao;
	private final GuidedRuleConfigAdapter cfg;

	public StatsAction(IndexSessionFactory factory, TxDAO dao, GuidedRuleConfigAdapter cfg) {
		super(factory);
		this.dao = dao;
		this.cfg = cfg;

		addOption(new SelectOption());
		addOption(new SchemaOption());
		addOption(new IndexNameOption());
	}

	@Override
	public Object execute(ActionContext ctx) throws TASException {

		Set<String> outcomeSet = ctx.getOutcomeSet();
		LuceneIndexType indexType = cfg.getIndexType();

		Writer sw = new StringWriter();
		try {
			// A failure while exporting the field types is only printed, and the statistics run
			// continues.
			indexType.exportRegisteredFieldTypes(sw);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		System.out.println(sw);

		LuceneSnapshot snapshot = indexType.getSnapshot(ctx.getSchemaName());
		LuceneIndex index = snapshot.getLuceneIndex(ctx.getIndexName());
		// The Lucene files sit in an "index" subdirectory of the index root directory.
		File indexPath = new File(index.getIndexRootDir(), "index");
		IndexReader reader;
		// Try-with-resources closes the directory after the inner finally has closed the reader.
		try (FSDirectory fsd = FSDirectory.open(indexPath.toPath())) {

			
			reader = DirectoryReader.open(fsd);
			try {

			int numTerms = 0;
			// Only fields indexed in the reader are visited, so an outcome field missing from the
			// index gets no dto.
			Collection<String> fields = FieldInfos.getIndexedFields(reader);
			Iterator<String> fe = fields.iterator();
			
			TermsEnum te = null;
			while (fe.hasNext()) {
				String fld = fe.next();
				
				// Fields not named in the context's outcome set are skipped entirely and get no
				// dto.
				if (!outcomeSet.contains(fld)) 
					continue;
				
				FieldTermCountDto ftc = new FieldTermCountDto();
				ftc.setTermName(fld);

				// Null when the field has no terms; the dto is then added with only its name set.
				Terms t = MultiTerms.getTerms(reader, fld);
				
				SchemaField lf = indexType.getRegisteredField(fld);
				LuceneFieldType fieldType = null;
				// Min and max are filled only for fields registered as numbers whose type resolves
				// and which have terms; other fields keep the dto's defaults.
				if (lf != null && lf.isNumber()) {
					fieldType = LuceneFieldType.valueOf(lf);
					if (fieldType != null && t!= null) {
						// The minimum and maximum are the smallest and largest point values of the
						// field, decoded to numbers by the field's type.
						Number max = fieldType.getMax(PointValues.getMaxPackedValue(reader, fld), lf);
						Number min = fieldType.getMin(PointValues.getMinPackedValue(reader, fld), lf);
						System.out.println("field:" + fld + " max:" + max + " min:" + min);

						ftc.setMax(max);
						ftc.setMin(min);
					}
				}
				if (t != null) {
					System.out.println("----terms stats-------");
					System.out.println(t.getMax().utf8ToString());
					System.out.println(t.getMin().utf8ToString());
					System.out.println(t.getStats());
					System.out.println(t.getSumDocFreq());
					System.out.println(t.getSumTotalTermFreq());
					System.out.println("----------eof---------");

					// te is reused across fields, but each field gets a fresh iterator from its
					// own Terms.
					te = t.iterator();

					BytesRef ret = null;
					BytesRef prev = null;
					long p_pcl = -1;
					long c_pcl = -1;
					while ((ret = te.next()) != null) {

						// stop once the numeric term sequence is no longer ascending (the terms of a
						// numeric field are the text copies of its values)
						if (fieldType != null && lf.isNumber()) {
							LuceneFieldType lft = LuceneFieldType.valueOf(lf);
							if (prev != null) {
								// Compares raw bytes as unsigned values; a term equal to or below
								// the previous one ends the count for this field, so terms b, c, a
								// give a count of 2.
								int val = ret.compareTo(prev);
								if (val <= 0) {
									break;
								}
									
							}
						}

						// Each term that gets past the check adds one to the field's count and one
						// to numTerms.
						ftc.setTermCount(ftc.getTermCount() + 1);
						
						// The BytesRef returned by next may be reused by the enum on its next
						// call, so prev must be a deep copy to stay valid for the comparison.
						prev = BytesRef.deepCopyOf(ret);
						
						numTerms++;
						 
					}

				

					System.out.println("Max:" + ftc.getMax());
					System.out.println("Min:" + ftc.getMin());
					System.out.println("Term Count:" + ftc.getTermCount());
				}
				// Every outcome field found in the reader is added, whether or not it had terms.
				index.add(fld, ftc);
			}
			
			// This is the total over all selected fields, not a per-field count; for example, two
			// fields with 3 and 5 terms give 8.
			index.setNumTerms(numTerms);

			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// An I/O failure while opening or reading the index is logged, and the index is still
			// returned with whatever dtos were added before the failure.
			trace.error(e.getLocalizedMessage(), e);
		}

		return index;
	}

	/**
	 * Initialize the option groups for the action
	 */
	@Override
	public OptionGroup initOptionGroups(OptionGroup group) {
		OptionGroup ret = super.initOptionGroups(group);
		// A flag with no argument, -t/--stats; its long name is what both updateContext overloads
		// pass on.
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
