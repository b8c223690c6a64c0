/*
 * Copies the statistics of a LuceneIndex into a SampleStatsDto: name, document, field and term
 * counts, disk size and term counts.
 */
package com.ralnoro.finance.fraud.txserver.controllers.util;

import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;
import com.ralnoro.finserv.common.analysis.data.model.SampleStatsDto;

public class DataMapper {

	public SampleStatsDto toDto(LuceneIndex index) {
		SampleStatsDto ret = new SampleStatsDto();

		// A null index yields an empty DTO rather than null, so callers need no null check.
		if( index == null )
			return ret;

		ret.setName(index.getName());
		ret.setNumDocuments(index.getNumDocuments());
		ret.setNumFields(index.getNumFields());
		ret.setNumTerms(index.getNumTerms());
		ret.setDiskSize(index.getDiskSize());
		ret.setTermCounts(index.getTermCounts());

		return ret;
	}

}
