/*
 * Reads and writes the persist indicator, lookup key, signature version and variable data length
 * fields of one variable segment through the wrapped SegmentParser. Each accessor picks a
 * field-name template by segment kind (Z, V, L or CQV). mungeName then puts the segment's two
 * digits in place of XX, and the value goes through getFieldValue or setFieldValue. Access
 * bookkeeping lives in a VariableSegmentParserMeas built in the constructor, which the start,
 * finish, mark and is methods forward to. toString joins a short summary with that object's flag
 * string.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.Constants.OseIteration;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import org.apache.log4j.Logger;

public class VariableSegmentParser extends SegmentParserWrapper {

   @SuppressWarnings("hiding")
private static final Logger log = Logger.getLogger(TransactionParser.class);

   /**
    * Characters 4 and 5 of the segment id, which replace XX in each template for non-CQV segments.
    * For example, an id whose fifth and sixth characters are "07" gives "07" here and 7 in index.
    */
   private final String digits;

   /**
    * Stays -1 when digits is not a number; the constructor logs this and carries on.
    */
   public int index = -1;

   private static final String L_content_id_version = "lXX_content_id_version";

   private static final String L_variable_data_length = "lXX_variable_data_length";

   /**
    * The lookup key templates end in a space, and mungeName keeps it, so the resolved field name
    * ends with that space too.
    */
   private static final String L_lookup_key = "lXX_lookup_key ";

   private static final String V_build_num = "vXX_build_num";

   private static final String V_persist_ind = "vXX_persist_ind";

   private static final String V_variable_data_length = "vXX_variable_data_length";

   private static final String V_lookup_key = "vXX_lookup_key ";

   private static final String Z_content_id_version = "zXX_content_id_version";

   private static final String Z_persist_ind = "zXX_persist_ind";

   private static final String Z_variable_data_length = "zXX_variable_data_length";

   private static final String Z_lookup_key = "zXX_lookup_key ";

   private final VariableSegmentParserMeas stats;

   public VariableSegmentParser(SegmentParser p, String segId) {
      super(p);
      // Throws StringIndexOutOfBoundsException when segId has fewer than six characters.
      digits = segId.substring(4, 6);
      try {
         index = Integer.parseInt(digits);
      } catch (IllegalArgumentException t) {
         LogHelper.ignoreIllegalArgException(log, t);
      }
      // The stats object receives the index even when parsing failed and it is still -1.
      this.stats = new VariableSegmentParserMeas(p.getDef(), index);
   }

   /**
    * Only Z and V segments carry a persist indicator, so every other kind answers false without
    * reading a field.
    */
   public boolean isMehPersistInd() throws OseCodedException {
      String persistind = null;
      String fieldName = null;
      if (isZ00Segment())
         fieldName = Z_persist_ind;
      else if (isV00Segment())
         fieldName = V_persist_ind;
      else
         return false;
      persistind = (String) getFieldValue(mungeName(fieldName));

      // Matches "Y" or "M" in either case. A null or empty value fails the first test and gives
      // false.
      if ((!StringUtil.isEmpty(persistind))
            && (("Y".equalsIgnoreCase(persistind)) || ("M".equalsIgnoreCase(persistind))))

         return true;

      return false;
   }

   /**
    * True only for an "X" indicator in either case. Like isMehPersistInd, it answers false for
    * segments other than Z and V.
    */
   public boolean isMehDeleteInd() throws OseCodedException {
      String persistind = null;
      String fieldName = null;
      if (isZ00Segment())
         fieldName = Z_persist_ind;
      else if (isV00Segment())
         fieldName = V_persist_ind;
      else
         return false;
      persistind = (String) getFieldValue(mungeName(fieldName));
      if ((!StringUtil.isEmpty(persistind)) && ("X".equalsIgnoreCase(persistind)))
         return true;
      return false;
   }

   /**
    * Returns "" for kinds without a lookup key, CQV included. For Z, V and L it returns the field
    * value, which may be null.
    */
   public String getLookupKey() throws OseCodedException {
      String lukey = null;
      String fieldName = null;
      if (isZ00Segment())
         fieldName = Z_lookup_key;
      else if (isV00Segment())
         fieldName = V_lookup_key;
      else if (isL00Segment())
         fieldName = L_lookup_key;
      else
         return "";

      lukey = (String) getFieldValue(mungeName(fieldName));

      return lukey;
   }

   /**
    * Returns the raw, untrimmed indicator, or "" when the segment is neither Z nor V.
    */
   public String getMehPersistInd() throws OseCodedException {
      String persistind = null;
      String fieldName = null;
      if (isZ00Segment())
         fieldName = Z_persist_ind;
      else if (isV00Segment())
         fieldName = V_persist_ind;
      else
         return "";
      persistind = (String) getFieldValue(mungeName(fieldName));
      return persistind;
   }

   /**
    * V segments keep their signature version in the build number field. Other kinds without a
    * version field get "", while a missing or blank field gives null.
    */
   public String getMehSignatureVersion() throws OseCodedException {
      String fieldName = null;
      if (isZ00Segment())
         fieldName = Z_content_id_version;
      else if (isV00Segment())
         fieldName = V_build_num;
      else if (isL00Segment())
         fieldName = L_content_id_version;
      else
         return "";

      String v = (String) getFieldValue(mungeName(fieldName));
      if (v == null)
         return null;
      // Trimming first makes a value of only spaces count as empty, so it is reported as null. For
      // example, " 12 " comes back as "12".
      v = v.trim();
      if (StringUtil.isEmpty(v)) {
         return null;
      }

      return v;
   }

   public int getSegIdx() {
      return index;
   }

   /**
    * Picks the same field as getVariableDataLength, and in the same order. When no kind matches,
    * fieldName stays null and getFieldAsInteger throws code 5359.
    */
   public int getUsedVariableDataLength() throws OseCodedException {
      String fieldName = null;
      if (isV00Segment())
         fieldName = V_variable_data_length;
      else if (isZ00Segment())
         fieldName = Z_variable_data_length;
      else if (isL00Segment())
         fieldName = L_variable_data_length;
      else if (isCQV())
         fieldName = "cqv_variable_data_length";
      return getFieldAsInteger(fieldName);
   }

   public int getVariableDataLength() throws OseCodedException {
      String fieldName = null;
      if (isV00Segment())
         fieldName = V_variable_data_length;
      else if (isZ00Segment())
         fieldName = Z_variable_data_length;
      else if (isL00Segment())
         fieldName = L_variable_data_length;
      else if (isCQV()) {
         fieldName = "cqv_variable_data_length";
      }
      return getFieldAsInteger(fieldName);
   }

   /**
    * Takes an unresolved template and resolves it itself. A null name or an empty value throws
    * 5359, text that does not parse throws 5360 with the raw string, and a negative number throws
    * 5361. For example, " 0042" yields 42.
    */
   public int getFieldAsInteger(String fieldName) throws OseCodedException {
      if (fieldName == null)
         throw new OseCodedException("5359", "0004", fieldName);
      String len = (String) getFieldValue(mungeName(fieldName));
      if (StringUtil.isEmpty(len)) {
         throw new OseCodedException("5359", "0004", fieldName);
      }
      int vdlen = 0;
      try {
         vdlen = Integer.parseInt(len.trim());
      } catch (IllegalArgumentException e) {
         throw new OseCodedException("5360", "0004", "strlen=" + len + " " + fieldName, e);
      }
      if (vdlen < 0) {
         throw new OseCodedException("5361", "0004", "intlen=" + vdlen + " " + fieldName);
      }
      return vdlen;
   }

   /**
    * CQV field names contain no XX and are used as they are. For other kinds, with digits "07",
    * "vXX_persist_ind" becomes "v07_persist_ind".
    */
   private String mungeName(String name) {
      return isCQV() ? name : name.replace("XX", digits);
   }

   /**
    * Ignored for kinds without a lookup key field, which matches getLookupKey returning "" for
    * them.
    */
   public void setLookupKey(String sval) throws OseCodedException {
      String fieldName = null;
      if (isZ00Segment())
         fieldName = Z_lookup_key;
      else if (isV00Segment())
         fieldName = V_lookup_key;
      else if (isL00Segment())
         fieldName = L_lookup_key;
      else
         return;
      setFieldValue(mungeName(fieldName), sval);
   }

   /**
    * Blanks the same field that getMehSignatureVersion reads, so a later read that sees only empty
    * or whitespace text returns null.
    */
   public void setMehNewEntityIndicator() throws OseCodedException {
      String fieldName = null;
      if (isZ00Segment())
         fieldName = Z_content_id_version;
      else if (isV00Segment())
         fieldName = V_build_num;
      else if (isL00Segment())
         fieldName = L_content_id_version;
      else
         return;
      setFieldValueBlank(mungeName(fieldName));
   }

   /**
    * Writes the value as given, without checking it against the Y, M and X values the is-methods
    * test for.
    */
   public void setMehPersistInd(String sval) throws OseCodedException {
      String fieldName = null;
      if (isZ00Segment())
         fieldName = Z_persist_ind;
      else if (isV00Segment())
         fieldName = V_persist_ind;
      else
         return;
      setFieldValue(mungeName(fieldName), sval);
   }

   public void setMehSignatureVersion(String val) throws OseCodedException {
      String fieldName = null;
      if (isZ00Segment())
         fieldName = Z_content_id_version;
      else if (isV00Segment())
         fieldName = V_build_num;
      else if (isL00Segment())
         fieldName = L_content_id_version;
      else
         return;
      setFieldValue(mungeName(fieldName), val);
   }

   /**
    * The variable part is the whole segment minus its stub. For example, a length of 500 with a
    * stub of 120 stores 380.
    */
   public void setVariableDataLength() throws OseCodedException {
      long length = getLength() - getStubLength();
      setVariableDataLength(length);
   }

   /**
    * Uses the same kind order as the getters; a segment of no known kind throws 5359 before
    * anything is written.
    */
   public void setVariableDataLength(long length) throws OseCodedException {
      String fieldName = null;
      if (isV00Segment())
         fieldName = V_variable_data_length;
      else if (isZ00Segment())
         fieldName = Z_variable_data_length;
      else if (isL00Segment())
         fieldName = L_variable_data_length;
      else if (isCQV())
         fieldName = "cqv_variable_data_length";
      if (fieldName == null)
         throw new OseCodedException("5359", "0004", fieldName);

      // Stored as plain decimal text, which getFieldAsInteger parses back after trimming.
      setFieldValue(mungeName(fieldName), new Long(length).toString());
   }

   /**
    * Synchronized on this parser; the methods below reach stats directly, without that lock.
    */
   public synchronized VariableSegmentParserMeas getStats() {
      return stats;
   }

   /**
    * This method and the start, finish, mark and is methods that follow only forward to stats,
    * keyed by iteration where one is passed.
    */
   public void finishSelect(OseIteration iteration, boolean isRetry, boolean isReprep) {
      stats.finishSelect(iteration, isRetry, isReprep);
   }

   public void startSelect(OseIteration iteration, boolean isRetry, boolean isReprep) {
      stats.startSelect(iteration, isRetry, isReprep);
   }

   public void finishRead(OseIteration iteration, boolean isRetry, boolean isReprep) {
      stats.finishRead(iteration, isRetry, isReprep);
   }

   public void startRead(OseIteration iteration, boolean isRetry, boolean isReprep) {
      stats.startRead(iteration, isRetry, isReprep);
   }

   public void finishInsert(OseIteration iteration, boolean isRetry, boolean isReprep) {
      stats.finishInsert(iteration, isRetry, isReprep);
   }

   public void startInsert(OseIteration iteration, boolean isRetry, boolean isReprep) {
      stats.startInsert(iteration, isRetry, isReprep);
   }

   public void startCount(OseIteration iteration, boolean isRetry, boolean isReprep) {
      stats.startCount(iteration, isRetry, isReprep);
   }

   public void finishCount(OseIteration iteration, boolean isRetry, boolean isReprep) {
      stats.finishCount(iteration, isRetry, isReprep);
   }

   public void finishWrite(boolean isRetry, boolean isReprep) {
      stats.finishWrite(isRetry, isReprep);
   }

   public void startWrite(boolean isRetry, boolean isReprep) {
      stats.startWrite(isRetry, isReprep);
   }

   public void finishDelete(boolean isRetry, boolean isReprep) {
      stats.finishDelete(isRetry, isReprep);
   }

   public void startDelete(boolean isRetry, boolean isReprep) {
      stats.startDelete(isRetry, isReprep);
   }

   public boolean isDeleted() {
      return stats.isDeleted();
   }

   public boolean isInserted(OseIteration iteration) {
      return stats.isInserted(iteration);
   }

   public boolean isMissing(OseIteration iteration) {
      return stats.isMissing(iteration);
   }

   public boolean isFound(OseIteration iteration) {
      return stats.isFound(iteration);
   }

   public boolean isMultiSegmentAccess() {
      return stats.isMultiSegmentAccess();
   }

   public void setMultiSegmentAccess() {
      stats.setMultiSegmentAccess();
   }

   public boolean isNoKeyName(OseIteration iteration) {
      return stats.isNoKeyName(iteration);
   }

   public boolean isNoKeyVal(OseIteration iteration) {
      return stats.isNoKeyVal(iteration);
   }

   public boolean isRead(OseIteration iteration) {
      return stats.isRead(iteration);
   }

   public boolean isReadStub(OseIteration iteration) {
      return stats.isReadStub(iteration);
   }

   public boolean isSelected(OseIteration iteration) {
      return stats.isSelected(iteration);
   }

   public boolean isSelectedStub(OseIteration iteration) {
      return stats.isSelectedStub(iteration);
   }

   public boolean isSigVersionChanged() {
      return stats.isSigVersionChanged();
   }

   public String getMehReadSigVersion(OseIteration iteration) {
      return stats.getMehReadSigVersion(iteration);
   }

   public String getMehWriteSigVersion() {
      return stats.getMehWriteSigVersion();
   }

   public void markMehWriteSigVersion(String val) {
      stats.markMehWriteSigVersion(val);
   }

   /**
    * These three flags are counters on stats; any count above zero means the condition happened at
    * least once.
    */
   public boolean isDataTruncated() {
      return stats.isDataTruncated.get() > 0;
   }

   public boolean isSegExpanded() {
      return stats.isSegExpanded.get() > 0;
   }

   public boolean isSegTruncated() {
      return stats.isSegTruncated.get() > 0;
   }

   public boolean isUpdated() {
      return stats.isUpdated();
   }

   public void markDeleted() {
      stats.markDeleted();
   }

   public void markInserted(OseIteration iteration, String sigversion) {
      stats.markInserted(iteration, sigversion);
   }

   public void markFound(OseIteration iteration) {
      stats.markFound(iteration);
   }

   public void markMissing(OseIteration iteration) {
      stats.markMissing(iteration);
   }

   public void markNoKeyName(OseIteration iteration) {
      stats.markNoKeyName(iteration);
   }

   public void markNoKeyVal(OseIteration iteration) {
      stats.markNoKeyVal(iteration);
   }

   public void markRead(OseIteration iteration, String sigversion, boolean isSelect) {
      stats.markRead(iteration, sigversion, isSelect);
   }

   public void markCounted(OseIteration iteration) {
      stats.markCounted(iteration);
   }

   public void markReadStub(OseIteration iteration, String sigversion, boolean isSelect) {
      stats.markReadStub(iteration, sigversion, isSelect);
   }

   public void markUpdated() {
      stats.markUpdated();
   }

   public String toMehFlagString() {
      return stats.toMehFlagString();
   }

   /**
    * Builds the acronym, lookup field name, stats summary, current signature version and persist
    * indicator. A read failure is logged and that part is left out, so a string is still returned.
    */
   public String toShortString() {

      StringBuilder sb = new StringBuilder();
      sb.append(getDef().getAcronym());
      sb.append(" ");
      sb.append(getDef().getTransactionLookUpFieldName() + " ");

      sb.append(stats.toShortString());

      try {
         // A missing version shows as "null" between the colons.
         sb.append(" CSig:" + getMehSignatureVersion() + ":");
      } catch (OseCodedException e) {
         LogHelper.logMessage(log, getClass().getSimpleName(), e);
      }

      try {
         sb.append(" PI:" + getMehPersistInd() + ":");
      } catch (OseCodedException e) {

         LogHelper.logMessage(log, getClass().getSimpleName(), e);
      }

      return sb.toString();
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(toShortString());
      sb.append(" ");
      sb.append(toMehFlagString());
      return sb.toString();
   }

}
