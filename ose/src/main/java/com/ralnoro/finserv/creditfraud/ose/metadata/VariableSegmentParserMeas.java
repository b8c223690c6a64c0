/*
 * Records, for one segment definition, what happened to that segment while a transaction was
 * processed. It keeps task ids for each kind of access (read, select, count, insert, write,
 * delete), one-way outcome flags, signature-version strings, and size counters. Most state comes
 * in pairs: the K-suffixed member serves the RESOLVEKEYS iteration, and the plain member serves
 * every other iteration. The start* and finish* methods take the current id for an operation and
 * use it to fetch or add a TaskMeas in the instance's own TransactionMeas, which they drive
 * through startTask and finishTask. Atomic fields let several threads set and read state without
 * locks, and access to the TaskMeas table is synchronized on the instance.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.Constants.OseIteration;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionMeas;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionMeas.TaskMeas;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class VariableSegmentParserMeas {

	/**
	 * Set to true only by setMultiSegmentAccess; nothing in this class sets it back to false.
	 */
	private final AtomicBoolean UseMultiRecordSelects = new AtomicBoolean(false);

	/**
	 * Each instance owns one TransactionMeas. It is reached only through the synchronized helpers
	 * so that concurrent callers do not touch it at the same time.
	 */
	private final TransactionMeas stats = TransactionMeas.create();

	public final SegmentDefinition def;

	public final int index;

	/**
	 * Task-id slots. The Type members are returned by the get*IdType methods, and the plain
	 * members key into stats. The K members replace them for RESOLVEKEYS. This class only reads
	 * them; other code fills them through these public fields.
	 */
	public final AtomicInteger perSegTypeRead = new AtomicInteger(0);
	public final AtomicInteger perSegRead = new AtomicInteger(0);
	public final AtomicInteger perSegTypeReadK = new AtomicInteger(0);
	public final AtomicInteger perSegReadK = new AtomicInteger(0);

	public final AtomicInteger perSegTypeSelect = new AtomicInteger(0);
	public final AtomicInteger perSegSelect = new AtomicInteger(0);
	public final AtomicInteger perSegTypeSelectK = new AtomicInteger(0);
	public final AtomicInteger perSegSelectK = new AtomicInteger(0);
	
	public final AtomicInteger perSegCount = new AtomicInteger(0);
	public final AtomicInteger perSegCountK = new AtomicInteger(0);
	
	public final AtomicInteger perSegTypeCount = new AtomicInteger(0);
	public final AtomicInteger perSegTypeCountK = new AtomicInteger(0);	

	public final AtomicInteger perSegTypeInsert = new AtomicInteger(0);
	public final AtomicInteger perSegInsert = new AtomicInteger(0);
	public final AtomicInteger perSegTypeInsertK = new AtomicInteger(0);
	public final AtomicInteger perSegInsertK = new AtomicInteger(0);

	public final AtomicInteger perSegTypeWrite = new AtomicInteger(0);
	public final AtomicInteger perSegWrite = new AtomicInteger(0);

	public final AtomicInteger perSegTypeDelete = new AtomicInteger(0);
	public final AtomicInteger perSegDelete = new AtomicInteger(0);

	/**
	 * The read slots are written by markInserted, by markRead and by markReadStub when isSelect is
	 * false. The selected slots are written by the select variants, and the write slot by
	 * markMehWriteSigVersion. Each call overwrites the previous value.
	 */
	public final AtomicReference<String> meh_readSigVersion = new AtomicReference<String>();
	public final AtomicReference<String> meh_readSigVersionK = new AtomicReference<String>();
	public final AtomicReference<String> meh_selectedSigVersion = new AtomicReference<String>();
	public final AtomicReference<String> meh_selectedSigVersionK = new AtomicReference<String>();
	public final AtomicReference<String> meh_writeSigVersion = new AtomicReference<String>();

	/**
	 * Like the other outcome flags, these are only ever set to true here, so once an outcome is
	 * recorded it stays recorded for the life of the instance.
	 */
	public final AtomicBoolean meh_readNonStubK = new AtomicBoolean(false);
	public final AtomicBoolean meh_readNonStub = new AtomicBoolean(false);

	public final AtomicBoolean meh_readStubK = new AtomicBoolean(false);
	public final AtomicBoolean meh_readStub = new AtomicBoolean(false);
	
	public final AtomicBoolean meh_insertedStubK = new AtomicBoolean(false);
	public final AtomicBoolean meh_insertedStub = new AtomicBoolean(false);

	public final AtomicBoolean meh_selectedK = new AtomicBoolean(false);
	public final AtomicBoolean meh_selected = new AtomicBoolean(false);

	/**
	 * Set by markCounted. No accessor in this class reads them, and toMehFlagString leaves them
	 * out.
	 */
	public final AtomicBoolean meh_counted = new AtomicBoolean(false);
	public final AtomicBoolean meh_countedk = new AtomicBoolean(false);

	public final AtomicBoolean meh_selectedStubK = new AtomicBoolean(false);
	public final AtomicBoolean meh_selectedStub = new AtomicBoolean(false);
	public final AtomicBoolean meh_selectedNonStubK = new AtomicBoolean(false);
	public final AtomicBoolean meh_selectedNonStub = new AtomicBoolean(false);

	public final AtomicBoolean meh_missing = new AtomicBoolean(false);
	public final AtomicBoolean meh_missingK = new AtomicBoolean(false);
	
	public final AtomicBoolean meh_found = new AtomicBoolean(false);
	public final AtomicBoolean meh_foundK = new AtomicBoolean(false);

	public final AtomicBoolean meh_nokeyval = new AtomicBoolean(false);
	public final AtomicBoolean meh_nokeyvalK = new AtomicBoolean(false);

	public final AtomicBoolean meh_nokeyname = new AtomicBoolean(false);
	public final AtomicBoolean meh_nokeynameK = new AtomicBoolean(false);

	public final AtomicBoolean meh_updated = new AtomicBoolean(false);

	public final AtomicBoolean meh_deleted = new AtomicBoolean(false);

	/**
	 * This class never changes these counters. toShortString prints each one only when it is above
	 * zero.
	 */
	public final AtomicLong isSegTruncated = new AtomicLong(0);
	public final AtomicLong isSegExpanded = new AtomicLong(0);

	public final AtomicLong isDataTruncated = new AtomicLong(0);

	/**
	 * Byte counters kept for other code; this class neither reads nor updates them.
	 */
	public final AtomicLong mehBytesRead = new AtomicLong(0);
	public final AtomicLong mehEncodedBytesRead = new AtomicLong(0);
	public final AtomicLong mehEncodedBytesWritten = new AtomicLong(0);

	/**
	 * def and index are assigned before the instance is passed to ProcessorContext.setTaskIds. As
	 * a result, the callee sees both final fields already set if it reads them.
	 */
	public VariableSegmentParserMeas(SegmentDefinition d, int i) {
		def = d;
		index = i;
		ProcessorContext.setTaskIds(d, this);
	}

	/**
	 * Uses the same id lookup as startDelete, so the start and finish calls reach the same
	 * TaskMeas only if the id value has not changed between the two calls.
	 */
	public void finishDelete(boolean isRetry, boolean isReprep) {
		getAndAddTaskMeas(getDeleteId()).finishTask(isRetry, isReprep);
	}

	public void finishInsert(OseIteration iteration, boolean isRetry, boolean isReprep) {
		getAndAddTaskMeas(getInsertId(iteration)).finishTask(isRetry, isReprep);
	}

	public void finishRead(OseIteration iteration, boolean isRetry, boolean isReprep) {
		getAndAddTaskMeas(getReadId(iteration)).finishTask(isRetry, isReprep);
	}
	
	public void finishSelect(OseIteration iteration, boolean isRetry, boolean isReprep) {
		getAndAddTaskMeas(getSelectId(iteration)).finishTask(isRetry, isReprep);
	}
	
	public void finishCount(OseIteration iteration, boolean isRetry, boolean isReprep) {
		getAndAddTaskMeas(getCountId(iteration)).finishTask(isRetry, isReprep);
	}

	public void finishWrite(boolean isRetry, boolean isReprep) {
		getAndAddTaskMeas(getWriteId()).finishTask(isRetry, isReprep);
	}

	/**
	 * The synchronized modifier locks this instance. Every start and finish call therefore adds to
	 * or reads stats one at a time per segment.
	 */
	private synchronized TaskMeas getAndAddTaskMeas(int t) {
		return stats.getAndAddTaskMeas(t);
	}

	/**
	 * Unlike getAndAddTaskMeas, this calls stats.get, so the getDelete, getRead and similar
	 * getters look an entry up rather than adding one.
	 */
	private synchronized TaskMeas getTaskMeas(int t) {
		return stats.get(t);
	}

	public SegmentDefinition getDef() {
		return def;
	}

	public TaskMeas getDelete() {
		return getTaskMeas(getDeleteId());
	}

	public int getDeleteId() {
		return perSegDelete.get();
	}

	public int getDeleteIdType() {
		return perSegTypeDelete.get();
	}

	public TaskMeas getInsert(OseIteration iteration) {
		return getTaskMeas(getInsertId(iteration));
	}

	/**
	 * Only RESOLVEKEYS selects the K counter. Any other iteration, null included, fails the
	 * identity check and returns the plain counter. The other id and flag accessors that take an
	 * iteration follow the same rule.
	 */
	public int getInsertId(OseIteration iteration) {
		int id = perSegInsert.get();
		if (iteration == OseIteration.RESOLVEKEYS) {
			id = perSegInsertK.get();
		}
		return id;
	}

	public int getInsertIdType(OseIteration iteration) {
		int id = perSegTypeInsert.get();
		if (iteration == OseIteration.RESOLVEKEYS) {
			id = perSegTypeInsertK.get();
		}
		return id;
	}

	public String getMehReadSigVersion(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			return meh_readSigVersionK.get();
		}
		return meh_readSigVersion.get();
	}

	public String getMehWriteSigVersion() {
		return meh_writeSigVersion.get();
	}

	public TaskMeas getRead(OseIteration iteration) {
		return getTaskMeas(getReadId(iteration));
	}

	public int getReadId(OseIteration iteration) {
		int id = perSegRead.get();
		if (iteration == OseIteration.RESOLVEKEYS) {
			id = perSegReadK.get();
		}
		return id;
	}

	public int getReadIdType(OseIteration iteration) {
		int id = perSegTypeRead.get();
		if (iteration == OseIteration.RESOLVEKEYS) {
			id = perSegTypeReadK.get();
		}
		return id;
	}
	
	public TaskMeas getSelect(OseIteration iteration) {
		return getTaskMeas(getSelectId(iteration));
	}
	
	public TaskMeas getCount(OseIteration iteration) {
		return getTaskMeas(getCountId(iteration));
	}

	public int getSelectId(OseIteration iteration) {
		int id = perSegSelect.get();
		if (iteration == OseIteration.RESOLVEKEYS) {
			id = perSegSelectK.get();
		}
		return id;
	}
	
	public int getSelectIdType(OseIteration iteration) {
		int id = perSegTypeSelect.get();
		if (iteration == OseIteration.RESOLVEKEYS) {
			id = perSegTypeSelectK.get();
		}
		return id;
	}
	
	public int getCountIdType(OseIteration iteration) {
		int id = perSegTypeCount.get();
		if (iteration == OseIteration.RESOLVEKEYS) {
			id = perSegTypeCountK.get();
		}
		return id;
	}
	
	public int getCountId(OseIteration iteration) {
		int id = perSegCount.get();
		if (iteration == OseIteration.RESOLVEKEYS) {
			id = perSegCountK.get();
		}
		return id;
	}

	public TaskMeas getWrite() {
		return getTaskMeas(getWriteId());
	}

	public int getWriteId() {
		return perSegWrite.get();
	}

	public int getWriteIdType() {
		return perSegTypeWrite.get();
	}

	public boolean isDeleted() {
		return meh_deleted.get();
	}

	/**
	 * Reports the flag set by markFound for the matching iteration.
	 */
	public boolean isFound(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			return meh_foundK.get();
		}
		return meh_found.get();
	}

	/**
	 * Reads the insertedStub flags, which only markInserted sets.
	 */
	public boolean isInserted(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			return meh_insertedStubK.get();
		}
		return meh_insertedStub.get();
	}

	public boolean isL00Segment() {
		return def.isL00Segment();
	}

	public boolean isMissing(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			return meh_missingK.get();
		}
		return meh_missing.get();
	}

	public boolean isMultiSegmentAccess() {
		return UseMultiRecordSelects.get();
	}

	public boolean isNoKeyName(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			return meh_nokeynameK.get();
		}
		return meh_nokeyname.get();
	}

	public boolean isNoKeyVal(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			return meh_nokeyvalK.get();
		}
		return meh_nokeyval.get();
	}

	/**
	 * Reports only non-stub reads made with isSelect false. A read routed as a select sets the
	 * selected flags instead.
	 */
	public boolean isRead(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			return meh_readNonStubK.get();
		}
		return meh_readNonStub.get();
	}

	public boolean isReadStub(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			return meh_readStubK.get();
		}
		return meh_readStub.get();
	}

	public boolean isSelected(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			return meh_selectedK.get();
		}
		return meh_selected.get();
	}

	public boolean isSelectedStub(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			return meh_selectedStubK.get();
		}
		return meh_selectedStub.get();
	}

	/**
	 * Returns false when either version is empty, so a missing side never counts as a change.
	 * Otherwise both values are trimmed and compared without regard to case. For example, read "
	 * A1 " against write "a1" compares "A1" with "a1", which match, so the result is false.
	 */
	public boolean isSigVersionChanged() {
		String readver = getReadSigVersion();
		String writever = meh_writeSigVersion.get();
		if (StringUtil.isEmpty(readver)) {
			return false;
		}
		if (StringUtil.isEmpty(writever)) {
			return false;
		}
		return !(readver.trim().equalsIgnoreCase(writever.trim()));
	}

	/**
	 * Picks the first non-empty value in this order: selected K, selected, read K, read. For
	 * example, with selected K empty, selected "V2" and read K "V3", the result is "V2". If all
	 * four are empty, the plain read value is returned as it stands.
	 */
	public String getReadSigVersion() {
		String s = meh_selectedSigVersionK.get();
		if (StringUtil.isEmpty(s)) {
			s = meh_selectedSigVersion.get();
			if (StringUtil.isEmpty(s)) {
				s = meh_readSigVersionK.get();
			}
			if (StringUtil.isEmpty(s)) {
				s = meh_readSigVersion.get();
			}
		}
		return s;
	}

	public boolean isUpdated() {
		return meh_updated.get();
	}

	public boolean isV00Segment() {
		return def.isV00Segment();
	}

	public boolean isZ00Segment() {
		return def.isZ00Segment();
	}

	public void markDeleted() {
		meh_deleted.set(true);
	}

	public void markFound(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			meh_foundK.set(true);
		} else {
			meh_found.set(true);
		}
	}

	/**
	 * An insert also stores its version in the read slot, so getReadSigVersion and
	 * isSigVersionChanged treat an inserted stub like a read one.
	 */
	public void markInserted(OseIteration iteration, String sigversion) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			meh_insertedStubK.set(true);
			meh_readSigVersionK.set(sigversion);
		} else {
			meh_insertedStub.set(true);
			meh_readSigVersion.set(sigversion);
		}
	}

	/**
	 * Sets the value that isSigVersionChanged compares against the result of getReadSigVersion.
	 */
	public void markMehWriteSigVersion(String val) {
		meh_writeSigVersion.set(val);
	}

	public void markMissing(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			meh_missingK.set(true);
		} else {
			meh_missing.set(true);
		}
	}

	public void markNoKeyName(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			meh_nokeynameK.set(true);
		} else {
			meh_nokeyname.set(true);
		}
	}

	public void markNoKeyVal(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			meh_nokeyvalK.set(true);
		} else {
			meh_nokeyval.set(true);
		}
	}

	private void markRead(OseIteration iteration, String sigversion) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			meh_readNonStubK.set(true);
			meh_readSigVersionK.set(sigversion);
		} else {
			meh_readNonStub.set(true);
			meh_readSigVersion.set(sigversion);
		}
	}

	/**
	 * With isSelect true, the outcome goes to the selected flag and the selected version slot, and
	 * that slot outranks the read slots in getReadSigVersion.
	 */
	public void markRead(OseIteration iteration, String sigversion, boolean isSelect) {
		if (isSelect) {
			markSelected(iteration, sigversion);
		} else {
			markRead(iteration, sigversion);
		}
	}

	private void markReadStub(OseIteration iteration, String sigversion) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			meh_readStubK.set(true);
			meh_readSigVersionK.set(sigversion);
		} else {
			meh_readStub.set(true);
			meh_readSigVersion.set(sigversion);
		}
	}

	/**
	 * Works like markRead, but sets the stub flags on the read path or the selectedStub flags on
	 * the select path.
	 */
	public void markReadStub(OseIteration iteration, String sigversion, boolean isSelect) {
		if (isSelect) {
			markSelectedStub(iteration, sigversion);
		} else {
			markReadStub(iteration, sigversion);
		}
	}

	private void markSelected(OseIteration iteration, String sigversion) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			meh_selectedK.set(true);
			meh_selectedSigVersionK.set(sigversion);
		} else {
			meh_selected.set(true);
			meh_selectedSigVersion.set(sigversion);
		}
	}

	private void markSelectedStub(OseIteration iteration, String sigversion) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			meh_selectedStubK.set(true);
			meh_selectedSigVersionK.set(sigversion);
		} else {
			meh_selectedStub.set(true);
			meh_selectedSigVersion.set(sigversion);
		}
	}
	
	public void markCounted(OseIteration iteration) {
		if (iteration == OseIteration.RESOLVEKEYS) {
			meh_countedk.set(true);
		} else {
			meh_counted.set(true);
		}
	}	

	public void markUpdated() {
		meh_updated.set(true);
	}

	/**
	 * Sets the flag first, then asks ProcessorContext to apply its multi-record-select task ids to
	 * this instance.
	 */
	public void setMultiSegmentAccess() {
		UseMultiRecordSelects.set(true);
		ProcessorContext.setTaskIdsForMuliRecordSelect(this);
	}

	/**
	 * The start methods mirror the finish methods. Each one resolves the id for the iteration and
	 * calls startTask with the retry and reprep markers passed through unchanged.
	 */
	public void startDelete(boolean isRetry, boolean isReprep) {
		getAndAddTaskMeas(getDeleteId()).startTask(isRetry, isReprep);
	}

	public void startInsert(OseIteration iteration, boolean isRetry, boolean isReprep) {
		getAndAddTaskMeas(getInsertId(iteration)).startTask(isRetry, isReprep);
	}

	public void startRead(OseIteration iteration, boolean isRetry, boolean isReprep) {
		getAndAddTaskMeas(getReadId(iteration)).startTask(isRetry, isReprep);
	}
	
	public void startSelect(OseIteration iteration, boolean isRetry, boolean isReprep) {
		getAndAddTaskMeas(getSelectId(iteration)).startTask(isRetry, isReprep);
	}

	public void startCount(OseIteration iteration, boolean isRetry, boolean isReprep) {
		getAndAddTaskMeas(getCountId(iteration)).startTask(isRetry, isReprep);
	}

	public void startWrite(boolean isRetry, boolean isReprep) {
		getAndAddTaskMeas(getWriteId()).startTask(isRetry, isReprep);
	}

	/**
	 * Appends the atomic holders themselves, so each prints through its own toString. An unset
	 * version prints as "null", and a flag prints as true or false. Labels ending in 2 show the
	 * RESOLVEKEYS members.
	 */
	public String toMehFlagString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" rsig=" + meh_readSigVersion);
		sb.append(" wsig=" + meh_writeSigVersion);

		sb.append(" read=" + meh_readNonStub);
		sb.append(" readstb=" + meh_readStub);
		sb.append(" miss=" + meh_missing);
		sb.append(" ins=" + meh_insertedStub);
		sb.append(" sel=" + meh_selected);
		sb.append(" selstb=" + meh_selectedStub);

		sb.append(" read2=" + meh_readNonStubK);
		sb.append(" readstb2=" + meh_readStubK);
		sb.append(" miss2=" + meh_missingK);
		sb.append(" ins2=" + meh_insertedStubK);
		sb.append(" sel2=" + meh_selectedK);
		sb.append(" selstb2=" + meh_selectedStubK);

		sb.append(" upd=" + meh_updated);
		sb.append(" del=" + meh_deleted);
		return sb.toString();
	}

	/**
	 * Builds the acronym, the lookup field name, and one letter per non-K flag that is set, in the
	 * fixed order R, S, I, U, D. For example, a read segment that was updated gives "RU". Counters
	 * and non-empty versions are added after the letters.
	 */
	public String toShortString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getDef().getAcronym());
		sb.append(" ");
		sb.append(getDef().getTransactionLookUpFieldName() + " ");
		if (meh_readNonStub.get()) {sb.append("R");}
		if (meh_readStub.get()) {sb.append("S");}
		if (meh_insertedStub.get()) {sb.append("I");}
		if (meh_updated.get()) {sb.append("U");}
		if (meh_deleted.get()) {sb.append("D");}
		if (isDataTruncated.get() > 0) {sb.append(" dtrunc:" + isDataTruncated.get());}
		if (isSegTruncated.get() > 0) {sb.append(" strunc:" + isSegTruncated.get());}
		if (isSegExpanded.get() > 0) {sb.append(" sgrow:" + isSegExpanded.get());}
		if (!StringUtil.isEmpty(meh_readSigVersion.get())) {sb.append(" RSig:" + meh_readSigVersion.get() + ":");}
		if (!StringUtil.isEmpty(meh_selectedSigVersion.get())) {sb.append(" SSig:" + meh_selectedSigVersion.get() + ":");}
		if (!StringUtil.isEmpty(meh_readSigVersionK.get())) {sb.append(" RSigK:" + meh_readSigVersionK.get() + ":");}
		if (!StringUtil.isEmpty(meh_selectedSigVersionK.get())) {sb.append(" SSigK:" + meh_selectedSigVersionK.get() + ":");}
		if (!StringUtil.isEmpty(meh_writeSigVersion.get())) {sb.append(" Wsig:" + meh_writeSigVersion.get() + ":");}
		return sb.toString();
	}

	/**
	 * Joins the short form, the flag dump and the TransactionMeas text, separated by single
	 * spaces.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(toShortString());
		sb.append(" ");
		sb.append(toMehFlagString());
		sb.append(" ");
		sb.append(stats.toString());
		return sb.toString();
	}

}
