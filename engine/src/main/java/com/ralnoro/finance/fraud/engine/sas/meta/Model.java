/*
 * Builds, for one named model, per-table arrays of MEHSegment indexed by table type ordinal. Each
 * table is chosen by the first character of the segment type name. Repeated segment types are
 * merged, keeping the entry with the largest actual length. A second grid holds only the segments
 * with no configured key name. The segment grid is built first because the composite grid is
 * derived from it.
 */
package com.ralnoro.finance.fraud.engine.sas.meta;

import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.transaction.MessageAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class Model {
	public static final Model[] EMPTY_ARRAY = new Model[] { };
	public final String name;
	public final MEHSegment[][] segments;
	public final MEHSegment[][] compositeKeySegments;
	
	/**
	 * Sorts the caller's list in place by type, which keeps each table's segments and each
	 * repeated type adjacent, so runs can be flushed whenever the table changes.
	 */
	private MEHSegment[][] constructMehSegments(MEHDatabase db, MessageAPI api, ArrayList<ModelSegment> msegs) {
		if (msegs.isEmpty())
			return MEHSegment.EMPTY_ARRAY_OF_ARRAY_OF_MEH_SEGMENT;
		
		MEHTable[] tables = db.tables;
		MEHSegment[][] rv = new MEHSegment[tables.length][];
		Arrays.fill(rv, MEHSegment.EMPTY_MEH_SEGMENT_ARRAY);
		
		ArrayList<MEHSegment> list = new ArrayList<MEHSegment>(msegs.size());
		MEHTable.Type lastTbl = null;
		
		Collections.sort(msegs, ModelSegment.segmentTypeComparator);
		for (ModelSegment mseg: msegs) {
			char tbl = mseg.type.name().charAt(0);
			int t = MEHTable.Type.valueOf(tbl).ordinal();
			MEHTable mehTbl = tables[t];
			
			if (mehTbl.type != lastTbl && lastTbl != null) {
				assert rv[lastTbl.ordinal()] == MEHSegment.EMPTY_MEH_SEGMENT_ARRAY;
				rv[lastTbl.ordinal()] = list.toArray(new MEHSegment[list.size()]);
				list.clear();
			}

			// A repeated type must use the same key name, ignoring case. The entry with the larger
			// actual length is kept, so 200 followed by 350 rebuilds the segment from the 350
			// entry.
			if (!list.isEmpty()) {
				MEHSegment last = list.get(list.size() - 1);
				
				if (last.type == mseg.type) {
					assert mseg.mehKeyFieldName.equalsIgnoreCase(last.mehKeyFieldName);
					if (mseg.reference.actualLen > last.actualLength)
						list.set(list.size() - 1, new MEHSegment(api, mehTbl, mseg));
					continue;
				}
			}
			
			MEHSegment seg = new MEHSegment(api, mehTbl, mseg);
			list.add(seg);
			lastTbl = mehTbl.type;
		}
		
		// The list cannot be empty here, since msegs was non-empty and its first entry is always
		// added.
		int t = list.get(0).table.type.ordinal();
		assert rv[t] == MEHSegment.EMPTY_MEH_SEGMENT_ARRAY;
		rv[t] = list.toArray(new MEHSegment[list.size()]);
		
		return rv;
	}
	
	
	/**
	 * Reads the segments field, so it must run after segments is assigned. It walks the grid in
	 * table order, so each table's segments stay contiguous for the same flush-on-change grouping.
	 */
	private MEHSegment[][] constructCompositeSegments(MEHDatabase db) {
		if (segments.length == 0)
			return segments;
		
		ArrayList<MEHSegment> cplx = new ArrayList<MEHSegment>(segments.length);
		for (MEHSegment[] tsegs: segments) {
			for (MEHSegment seg: tsegs) {
				if (seg.requiresResolve)
					cplx.add(seg);
			}
		}
		
		if (cplx.isEmpty())
			return MEHSegment.EMPTY_ARRAY_OF_ARRAY_OF_MEH_SEGMENT;
		
		MEHTable[] tables = db.tables;
		MEHSegment[][] rv = new MEHSegment[tables.length][];
		Arrays.fill(rv, MEHSegment.EMPTY_MEH_SEGMENT_ARRAY);
		ArrayList<MEHSegment> list = new ArrayList<MEHSegment>(cplx.size());
		MEHTable.Type lastTbl = null;
		
		for (MEHSegment  seg: cplx) {
			char tbl = seg.type.name().charAt(0);
			int t = MEHTable.Type.valueOf(tbl).ordinal();
			MEHTable mehTbl = tables[t];
			
			if (mehTbl.type != lastTbl && lastTbl != null) {
				assert rv[lastTbl.ordinal()] == MEHSegment.EMPTY_MEH_SEGMENT_ARRAY;
				rv[lastTbl.ordinal()] = list.toArray(new MEHSegment[list.size()]);
				list.clear();
			}
			list.add(seg);
			lastTbl = mehTbl.type;
		}
		
		int t = list.get(0).table.type.ordinal();
		assert rv[t] == MEHSegment.EMPTY_MEH_SEGMENT_ARRAY;
		rv[t] = list.toArray(new MEHSegment[list.size()]);

		return rv;
	}

	/** A model over MEH segments already built, e.g. merged from a parent multi-org's model. */
	public Model(MEHDatabase db, String name, MEHSegment[][] segments) {
		this.name = name;
		// The given grid is used as is, and the composite grid is derived from it.
		this.segments = segments;
		compositeKeySegments = constructCompositeSegments(db);
	}

	public Model(MEHDatabase db, MessageAPI api, String name, ArrayList<ModelSegment> msegs) {
		this.name = name;
		segments = constructMehSegments(db, api, msegs);
		compositeKeySegments = constructCompositeSegments(db);

	}
}
