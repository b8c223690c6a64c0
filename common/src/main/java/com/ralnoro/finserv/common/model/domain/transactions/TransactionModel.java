/*
 * Loads transactions for a set of unique keys from one or more partition tables and assembles each
 * into a Transaction holding its fixed columns, renamed RUA columns and decoded VXX, IXX and OXX
 * segments. The parameterised getAll drives the flow: for each table it resolves the valid
 * columns, reads the fixed rows, then calls updateXXSegments with consumers that share its
 * key-to-transaction map. Each XX row is stripped of its key and metadata columns, its encoded
 * bytes are parsed field by field using custom field types, and the result goes to a consumer.
 * Finally, joinTxnWithSegments folds all map entries with the same CMX_TRAN_ID into one
 * transaction.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.ags.data.sasinformat.SASParsingException;
import com.ralnoro.finserv.common.ags.data.sasinformat.SupportedInformatType;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.MessageTypeModel;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.VariableType;
import com.ralnoro.finserv.common.model.domain.util.CustomFieldTypeCache;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 *  Reads transactions together with their RUA fields and XX segments through the transaction DAO.
 */
public class TransactionModel extends MessageTypeModel<Long, String, Transaction> {

	/**
	 * The named injection selects the DAO bound as frameworkTxdao; both arguments go to the
	 * superclass, which getDao and getTypeModel read from.
	 */
	public TransactionModel(@Named("frameworkTxdao") DAO txDao, TypeModel model) {
		super(txDao, model);
	}
	
	@Override
	public Transaction getByKey(String name) {
		return null;
	}

	@Override
	public Collection<Transaction> getAll() {
		return null;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public Map<Long, Transaction> init() {
		return null;
	}

	/**
	 * Replaces {@link Date} values with a UTC {@link DateTime}, or with a {@link LocalDateTime} for {@link Time} values.
	 */
	private void normalizeDates(TransactionSegment txSeg) {
		// Only existing keys are overwritten, so the key set does not change while it is iterated.
		for (Map.Entry<String,?> entry : txSeg.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Date) {
				long time = ((Date)value).getTime();
				Object dt = new DateTime(time, DateTimeZone.UTC);
				// Time extends Date, so it passes the first test and is checked here to get a
				// LocalDateTime, built in Joda's default zone, instead of the UTC DateTime.
				if (value instanceof Time) {
					dt = new LocalDateTime(time);
				}
				txSeg.put(entry.getKey(), dt);
			}
		}

	}


	/**
	 * Extracts a list of Transactions using the supplied fields for inclusion.
	 * It will join the dataset of core transactions, RUAs, and the XXs into a single data set
	 * and return as a list of {@link Transaction} objects.
	 * 
	 * @param fields fields to extract 
	 * @param uniqueKeys {@link List} of {@link TransactionUniqueKey} unique key identifier of a transaction to include in the results.
	 * @param limit maximum rows to return
	 * @param includeXX whether to include XXs
	 * @param types {@link TransactionType}s to include
	 * @return {@link List} of {@link Transaction}s
	 */
	public List<Transaction> getAll(Collection<String> fields, List<TransactionUniqueKey> uniqueKeys, int limit, boolean includeXX, TransactionType... types) {
		// The map is shared with the XX consumers built below, and its size drives the remaining
		// row budget; limit must not be negative, because HashMap rejects a negative capacity.
		Map<TransactionUniqueKey,Transaction> txnMap = new HashMap<>(limit);
		Set<String> partitionKeys = TransactionUniqueKey.getPartitionKeys(uniqueKeys);
		// An empty partition key set means every given type's table is queried; a non-empty one
		// restricts the loop to tables named in it.
		boolean excludeByPartitionKey = !partitionKeys.isEmpty();

		// The segment id sets are computed once from the requested fields and reused for every
		// table; an empty set later skips that XX kind's query.
		Set<String> ixxFieldTypeSegments = getTypeModel().getFieldTypeModel().getFieldTypeSegments(null, fields, FieldTypeKind.INPUT_CLIENT_VAR_KIND);
		Set<String> oxxFieldTypeSegments = getTypeModel().getFieldTypeModel().getFieldTypeSegments(null, fields, FieldTypeKind.OUTPUT_CLIENT_VAR_KIND);
		Set<String> vxxFieldTypeSegments = getTypeModel().getFieldTypeModel().getFieldTypeSegments(null, fields, FieldTypeKind.USER_VAR_KIND);

		int rowsPerTable = limit;
		// With no types given, nothing is queried and an empty list is returned.
		for (TransactionType type : types) {
			// only query the partition tables in the unique keys list
			if (!excludeByPartitionKey || partitionKeys.contains(type.getDbTableName())) {

				// adjust the page size to the limit maximum minus the number already retrieved
				rowsPerTable = limit - txnMap.size();
				// Example: with limit 100 and 60 keys in the map after the first table, the next
				// table is asked for 40 rows; once 100 keys are present, the loop stops.
				if (rowsPerTable <=0) {
					break;
				}

				Map<String,Object> p = new LinkedHashMap<>();
				p.put("maxRowsPerPage", rowsPerTable);
				p.put("uniqueKeys", uniqueKeys);
				p.put("fields", fields);
				p.put("tableName", type.getDbTableName());

				// partition out the core fields from the RUA custom fields
				List<FieldType> validRuaFields = getValidRUAFields(fields);
				// getValidColumns runs while "fields" still holds the requested names, and its
				// result then replaces them so the row query selects only known columns plus the
				// RUA column names.
				List<String> validFields = getValidColumns(p, fields, validRuaFields);

				p.put("fields", validFields); //replace the field list with the list of valid db fields

				List<TransactionSegment> txSegs = getDao().getAll("getAllTransactions", p, TransactionSegment.class);
				if (txSegs != null) {
					for (TransactionSegment txSeg : txSegs) {
						// The key columns are removed before normalizeDates so
						// RQO_PROC_UTC_DATETIME is still a Date for this cast; normalizing first
						// would turn it into a DateTime and the cast would fail. CMX_TRAN_ID must
						// be present, or longValue throws a NullPointerException.
						Long cmxTranId = ((Number)txSeg.remove("CMX_TRAN_ID")).longValue();
						Date rqoProcUtcDateTime = (Date)txSeg.remove("RQO_PROC_UTC_DATETIME");
						// Unlike the XX paths, the org node key is read with get, so it also stays
						// in the fixed segment as a field.
						String smhMultiOrgNodeKey = (String) txSeg.get("SMH_MULTI_ORG_NODE_KEY");
						normalizeDates(txSeg);
						updateRUASegment(txSeg, validRuaFields);
						// This key has no partition key, while the XX keys do, so fixed and XX
						// data can end up under separate map entries.
						TransactionUniqueKey uKey = new TransactionUniqueKey().setCmxTranId(cmxTranId).setRqoProcUtcDateTime(rqoProcUtcDateTime);
						Transaction txn = getTransaction(uKey, txnMap);

						// Setting the id here marks this entry as the fixed-row transaction that
						// addSegments later picks as the merge target.
						txn.setCmxTranId(cmxTranId);
						txn.setRqoProcUtcDateTime(rqoProcUtcDateTime, DateTimeZone.UTC);
						txn.setSmhMultiOrgNodeKey(smhMultiOrgNodeKey);

						txn.addFixedSegment(txSeg);
					}
				}
				// Narrows the XX queries to the current table; the map still carries the row
				// limit, keys and valid fields from the fixed query.
				p.put("tableNames", Arrays.asList(type.getDbTableName()));

				updateXXSegments(uniqueKeys, fields, includeXX, p, new ConsumerSegment.VXXConsumer(txnMap, this), vxxFieldTypeSegments, new ConsumerSegment.IXXConsumer(txnMap, this), ixxFieldTypeSegments, new ConsumerSegment.OXXConsumer(txnMap, this), oxxFieldTypeSegments);
			}
		}

		// Merging happens once, after all tables, so segments read from any table reach their
		// transaction.
		return joinTxnWithSegments(txnMap);
	}


	/**
	 * Merges all entries that share a CMX_TRAN_ID into one transaction, so that
	 * XX segments stored under separate keys end up on the original transaction.
	 * 
	 * @param txnMap {@link Transaction}s and related XX segments by unique key
	 * @return one {@link Transaction} per CMX_TRAN_ID
	 */
	private List<Transaction> joinTxnWithSegments(Map< TransactionUniqueKey,Transaction> txnMap){
		// Grouping ignores the date and partition key parts, so every entry with one CMX_TRAN_ID
		// collapses into one result; output order follows HashMap iteration and is not fixed.
		int index = 0;
		List<Transaction> transactions = new ArrayList<>();
		Map<Long, List<Transaction>> transactionById = new HashMap<>();
		for(Map.Entry<TransactionUniqueKey,Transaction> entry : txnMap.entrySet()){
			Long id = entry.getKey().getCmxTranId();
			if(!transactionById.containsKey(id))
				transactionById.put(id, new ArrayList<Transaction>());
			transactionById.get(id).add(entry.getValue());
		}

		for(Map.Entry<Long, List<Transaction>> entry : transactionById.entrySet()){
			transactions.add(addSegments(entry.getValue()));
		}

		return transactions;
	}
	/**
	 * Picks the first transaction whose CmxTranId is set, or index 0 if none is, and copies the
	 * IXX, OXX and VXX fields of every other entry into it as new segments. Example: for [A with
	 * no id, B with id], index becomes 1 and A's fields are added to B. A single-element list is
	 * returned as is.
	 */
	private Transaction addSegments(List<Transaction> txns){
		int index = 0;
		if(txns.size() > 1){
			for(int i = 0; i< txns.size(); i++){
				if(txns.get(i).getCmxTranId() != null){
					/** SET INDEX AS FIRST RECORD WHICH IS TRANS **/
					index = i;
					break;
				}
			}
			for(int i = 0; i< txns.size(); i++){
				if(index != i){
					VXXSegment vxxSegment = new VXXSegment();
					IXXSegment ixxSegment = new IXXSegment();
					OXXSegment oxxSegment = new OXXSegment();
					vxxSegment.putAll(txns.get(i).getAllVXXFields(null));
					ixxSegment.putAll(txns.get(i).getAllIXXFields(null));
					oxxSegment.putAll(txns.get(i).getAllOXXFields(null));
					// Empty copies are skipped so the target gets no empty segments.
					if(!ixxSegment.isEmpty()){
						txns.get(index).addIXXSegment(ixxSegment);
					}
					if(!oxxSegment.isEmpty()){
						txns.get(index).addOXXSegment(oxxSegment);
					}
					if(!vxxSegment.isEmpty()){
						txns.get(index).addVXXSegment(vxxSegment);
					}
				}
			}
		}

		return txns.get(index);
	}

	/**
	 * Rows come back keyed by the upper-cased field name because getValidColumns selected that
	 * column; this renames each to the upper-cased display name. A null value is removed and not
	 * put back.
	 */
	private void updateRUASegment(TransactionSegment txSeg, List<FieldType> validRuaFields) {
		for (FieldType ruaField : validRuaFields) {
			Object val = txSeg.remove(ruaField.getName().toUpperCase());
			if (val != null) {
				txSeg.put(ruaField.getDisplayName().toUpperCase(), val);
			}
		}
	}

	/**
	 * Every match adds an entry, so one display name requested twice in different case yields the
	 * same field twice.
	 */
	private List<FieldType> getValidRUAFields(Collection<String> fields) {

		List<FieldType> ret = new ArrayList<>();
		List<FieldType> allRUAFields = getTypeModel().getFieldTypeModel().findAllRUAFields();

		for (FieldType ruaField : allRUAFields) {
			for (String field : fields) {
				// requested fields are matched against the RUA display names
				if (ruaField.getDisplayName().equalsIgnoreCase(field)) {
					ret.add(ruaField);
				}
			}
		}

		return ret;
	}

	private List<String> getValidColumns(Map<String, Object> p, Collection<String> fields, List<FieldType> validRuaFields) {

		List<String> ret = new ArrayList<>();

		// The DAO statement receives the full parameter map, including the table name and the
		// requested field names, and returns the fixed column names it accepts; a null result adds
		// nothing.
		List<String> fixedFields = getDao().getAll("getValidColumns", p, String.class);
		if (fixedFields != null) {
			ret.addAll(fixedFields);
		}
		for (FieldType ruaField : validRuaFields) {
			ret.add(ruaField.getName().toUpperCase());
		}


		return ret;
	}


	/**
	 * Reads the requested XX segments for transactions from the associated partition tables
	 * and passes the decoded segments to the given consumers.
	 */
	public void updateXXSegments(Collection<TransactionUniqueKey> uniqueKeys, Collection<String> extractFieldNames, boolean includeXX, @Nullable Map<String, Object> p, 
			ConsumerSegment.VXXConsumer vxxConsumer, Set<String> vxxFieldTypeSegments, ConsumerSegment.IXXConsumer ixxConsumer, Set<String> ixxFieldTypeSegments, ConsumerSegment.OXXConsumer oxxConsumer, Set<String> oxxFieldTypeSegments) {

		// Used only when no parameter map is passed in; in that case, the tables come from the
		// keys' partition keys.
		Set<String> tableNames = TransactionUniqueKey.getPartitionKeys(uniqueKeys);

		if (p==null) {
			p = new LinkedHashMap<>();
			p.put("uniqueKeys", uniqueKeys);
			p.put("tableNames", tableNames);
		}
		// The same map is reused for all three queries, with "xxSegIds" overwritten before each;
		// passing false for includeXX skips every query.
		if (includeXX && !vxxFieldTypeSegments.isEmpty()) {
			p.put("xxSegIds", vxxFieldTypeSegments);
			List<VXXSegment> vxxSegs = getDao().getAll("getVXXSegments", p, VXXSegment.class);
			updateVXXSegments(vxxSegs, vxxConsumer, extractFieldNames);
		}
		if (includeXX && !ixxFieldTypeSegments.isEmpty()) {
			p.put("xxSegIds", ixxFieldTypeSegments);
			List<IXXSegment> ixxSegs = getDao().getAll("getIXXSegments", p, IXXSegment.class);
			updateIXXSegments(ixxSegs, ixxConsumer, extractFieldNames);
		}
		if (includeXX && !oxxFieldTypeSegments.isEmpty()) {
			p.put("xxSegIds", oxxFieldTypeSegments);
			List<OXXSegment> oxxSegs = getDao().getAll("getOXXSegments", p, OXXSegment.class);
			updateOXXSegments(oxxSegs, oxxConsumer, extractFieldNames);
		}
	}



	private void updateIXXSegments(List<IXXSegment> ixxSegs, ConsumerSegment.IXXConsumer ixxConsumer, Collection<String> extractFieldNames) {
		if (ixxSegs!=null) {
			// One cache per batch, reused for each row of that batch.
			CustomFieldTypeCache ixxCache = new CustomFieldTypeCache(getTypeModel(), extractFieldNames);
			for (IXXSegment ixxSeg : ixxSegs) {
				Long cmxTranId = ((Number)ixxSeg.remove("CMX_TRAN_ID")).longValue();
				Date rqoProcUtcDateTime = (Date)ixxSeg.remove("RQO_PROC_UTC_DATETIME");
				String multiOrgNodeKey = (String) ixxSeg.remove("SMH_MULTI_ORG_NODE_KEY");
				String partitionKey = null;
				// Rows without a PARTITION_KEY column get a key with a null partition key.
				if(ixxSeg.containsKey("PARTITION_KEY")){
					partitionKey = (String) ixxSeg.remove("PARTITION_KEY");
				}

				try {
					ixxSeg = decodeIXXFields(multiOrgNodeKey, ixxSeg, ixxCache);
				}
				catch (SASParsingException | SQLException e) {
					// Checked parse and SQL failures become an unchecked IllegalArgumentException
					// with the same message, aborting the whole read.
					throw new IllegalArgumentException(e.getMessage(), e);
				}
				// This key includes the partition key, so the segment may land under its own map
				// entry until joinTxnWithSegments merges by id.
				TransactionUniqueKey uKey = new TransactionUniqueKey().setCmxTranId(cmxTranId).setRqoProcUtcDateTime(rqoProcUtcDateTime).setPartitionKey(partitionKey);

				ixxConsumer.accept(uKey, ixxSeg);
			}
		}
	}

	private void updateOXXSegments(List<OXXSegment> oxxSegs, ConsumerSegment.OXXConsumer oxxConsumer, Collection<String> extractFieldNames) {
		if (oxxSegs!=null) {
			// Mirrors updateIXXSegments for OXX rows: strip the key columns, decode, wrap checked
			// failures, then hand the segment to the consumer.
			CustomFieldTypeCache oxxCache = new CustomFieldTypeCache(getTypeModel(),extractFieldNames);
			for (OXXSegment oxxSeg : oxxSegs) {
				Long cmxTranId = ((Number)oxxSeg.remove("CMX_TRAN_ID")).longValue();
				Date rqoProcUtcDateTime = (Date)oxxSeg.remove("RQO_PROC_UTC_DATETIME");
				String multiOrgNodeKey = (String) oxxSeg.remove("SMH_MULTI_ORG_NODE_KEY");
				String partitionKey = null;
				if(oxxSeg.containsKey("PARTITION_KEY")){
					partitionKey = (String) oxxSeg.remove("PARTITION_KEY");
				}

				try {
					oxxSeg = decodeOXXFields(multiOrgNodeKey, oxxSeg, oxxCache);
				}
				catch (SASParsingException | SQLException e) {
					throw new IllegalArgumentException(e.getMessage(), e);
				}
				TransactionUniqueKey uKey = new TransactionUniqueKey().setCmxTranId(cmxTranId).setRqoProcUtcDateTime(rqoProcUtcDateTime).setPartitionKey(partitionKey);
				oxxConsumer.accept(uKey, oxxSeg);
			}
		}
	}

	/**
	 * Use the extract fields names and partition key to set the VXX values related to the given transaction.
	 */
	private void updateVXXSegments(List<VXXSegment> vxxSegs, ConsumerSegment.VXXConsumer vxxConsumer, Collection<String> extractFieldNames) {
		// Same sequence as the IXX and OXX paths, using the VXX decoder and consumer.
		if (vxxSegs!=null) {
			CustomFieldTypeCache vxxCache = new CustomFieldTypeCache(getTypeModel(), extractFieldNames);
			for (VXXSegment vxxSeg : vxxSegs) {
				Long cmxTranId = ((Number)vxxSeg.remove("CMX_TRAN_ID")).longValue();
				Date rqoProcUtcDateTime = (Date)vxxSeg.remove("RQO_PROC_UTC_DATETIME");
				String multiOrgNodeKey = (String) vxxSeg.remove("SMH_MULTI_ORG_NODE_KEY");
				String partitionKey = null;
				if(vxxSeg.containsKey("PARTITION_KEY")){
					partitionKey = (String) vxxSeg.remove("PARTITION_KEY");
				}

				try {
					vxxSeg = decodeVXXFields(multiOrgNodeKey, vxxSeg, vxxCache);
				}
				catch (SASParsingException | SQLException e) {
					throw new IllegalArgumentException(e.getMessage(), e);
				}
				TransactionUniqueKey uKey = new TransactionUniqueKey().setCmxTranId(cmxTranId).setRqoProcUtcDateTime(rqoProcUtcDateTime).setPartitionKey(partitionKey);
				vxxConsumer.accept(uKey, vxxSeg);
			}
		}
	}

	/**
	 * The metadata columns are moved into properties so only decoded fields remain as map entries;
	 * VXX_BUILD_NUM must be present, or intValue throws a NullPointerException.
	 */
	private VXXSegment decodeVXXFields(String multiOrgNodeKey, VXXSegment vxxSeg, CustomFieldTypeCache vxxCache) throws SASParsingException, SQLException {
		vxxSeg.setEncoding((String)vxxSeg.remove("ENCODING"));
		vxxSeg.setVxxBuildNum(((Number)vxxSeg.remove("VXX_BUILD_NUM")).intValue());
		vxxSeg.setVxxSegIdVersion((String)vxxSeg.remove("VXX_SEG_ID_VERSION"));
		vxxSeg.setVxxUVRId((String) vxxSeg.remove("VXX_UVR_ID"));
		Object val = vxxSeg.remove("ENCODEDBYTES");
		byte[] encodedBytes = null; 
		if (val!=null && val instanceof String) {
			// A String is turned into bytes with the platform default charset; a value of any
			// other type leaves encodedBytes null and skips decoding.
			encodedBytes = ((String)val).getBytes();
		}
		else if (val!=null && val instanceof byte[]) {
			encodedBytes = (byte[])val;
		}
		if (encodedBytes!=null) {
			// Boolean.valueOf is true only for "true" in any case, so a missing flag means the
			// bytes are used undecoded.
			Boolean isBase64Encoded = Boolean.valueOf((String)vxxSeg.remove("BASE64ENCODED"));
			if (isBase64Encoded) {
				encodedBytes = Base64.decodeBase64(encodedBytes);
			}
			vxxSeg.setEncodedBytes(encodedBytes);
		}
		if (encodedBytes!=null) {
			ByteBuffer vxxBb = ByteBuffer.wrap(encodedBytes);

			// The field layout is looked up by org node key, segment id version, build number and
			// the user-variable kind.
			List<FieldType> userVariableFieldTypes = vxxCache.getCustomFieldTypes(multiOrgNodeKey, vxxSeg.getVxxSegIdVersion(), vxxSeg.getVxxBuildNum(), FieldTypeKind.USER_VAR_KIND);
			Object parsedObj = null;
			for (FieldType fieldType : userVariableFieldTypes) {
				String name = fieldType.getDisplayName();
				if (name == null) {
					continue;
				}
				// hasRemaining is tested before repositioning, so it reflects where the previous
				// parse left the buffer; once a parse reaches the end, later fields are skipped. A
				// start position past the buffer's limit makes position throw
				// IllegalArgumentException.
				if (vxxBb.hasRemaining()) {
					vxxBb.position(fieldType.getStartPosition().intValue());
					parsedObj = SupportedInformatType.parseField(vxxBb, fieldType, vxxSeg.getEncodingEnum());
					// Null parse results are not stored, so absent fields have no key rather than
					// a null value.
					if (parsedObj != null) {
						parsedObj = format(fieldType, parsedObj);
						vxxSeg.put(name, parsedObj);
					}
				}
			}
		}

		return vxxSeg;
	}

	/**
	 * Same decoding as decodeVXXFields but with IXX metadata columns and the input-client-variable
	 * field kind.
	 */
	private IXXSegment decodeIXXFields(String multiOrgNodeKey, IXXSegment ixxSeg, CustomFieldTypeCache ixxCache) throws SASParsingException, SQLException {
		ixxSeg.setEncoding((String)ixxSeg.remove("ENCODING"));
		ixxSeg.setIxxBuildNum(((Number)ixxSeg.remove("IXX_BUILD_NUM")).intValue());
		ixxSeg.setIxxSegIdVersion((String)ixxSeg.remove("IXX_SEG_ID_VERSION"));
		ixxSeg.setIxxId((String)ixxSeg.remove("IXX_ID"));
		Object val = ixxSeg.remove("ENCODEDBYTES");
		byte[] encodedBytes = null; 
		if (val instanceof String) {
			encodedBytes = ((String)val).getBytes();
		}
		else if (val instanceof byte[]) {
			encodedBytes = (byte[])val;
		}
		if (encodedBytes!=null) {
			Boolean isBase64Encoded = Boolean.valueOf((String)ixxSeg.remove("BASE64ENCODED"));
			if (isBase64Encoded) {
				encodedBytes = Base64.decodeBase64(encodedBytes);
			}
			ixxSeg.setEncodedBytes(encodedBytes);
		}
		if (encodedBytes!=null) {
			ByteBuffer vxxBb = ByteBuffer.wrap(encodedBytes);

			List<FieldType> userVariableFieldTypes = ixxCache.getCustomFieldTypes(multiOrgNodeKey, ixxSeg.getIxxSegIdVersion(), ixxSeg.getIxxBuildNum(), FieldTypeKind.INPUT_CLIENT_VAR_KIND);
			Object parsedObj = null;
			for (FieldType fieldType : userVariableFieldTypes) {
				String name = fieldType.getDisplayName();
				if (name == null) {
					continue;
				}
				if (vxxBb.hasRemaining()) {
					vxxBb.position(fieldType.getStartPosition().intValue());
					parsedObj = SupportedInformatType.parseField(vxxBb, fieldType, ixxSeg.getEncodingEnum());
					if (parsedObj != null) {
						parsedObj = format(fieldType, parsedObj);
						ixxSeg.put(name, parsedObj);
					}
				}
			}
		}

		return ixxSeg;
	}


	/**
	 * An unknown or null variable type falls back to CHARACTER formatting.
	 */
	private static Object format(FieldType fieldType, Object parsedObj) {

		String variableType = fieldType.getVariableType();
		VariableType type = VariableType.value(variableType);
		if (type==null) {
			type = VariableType.CHARACTER;
		}
		return type.formatValue(parsedObj);

	}

	/**
	 * Same decoding as decodeVXXFields but with OXX metadata columns and the
	 * output-client-variable field kind.
	 */
	private OXXSegment decodeOXXFields(String multiOrgNodeKey, OXXSegment oxxSeg, CustomFieldTypeCache oxxCache) throws SASParsingException, SQLException {
		oxxSeg.setEncoding((String)oxxSeg.remove("ENCODING"));
		oxxSeg.setOxxBuildNum(((Number)oxxSeg.remove("OXX_BUILD_NUM")).intValue());
		oxxSeg.setOxxSegIdVersion((String)oxxSeg.remove("OXX_SEG_ID_VERSION"));
		oxxSeg.setOxxId((String)oxxSeg.remove("OXX_ID"));
		Object val = oxxSeg.remove("ENCODEDBYTES");
		byte[] encodedBytes = null; 
		if (val!=null && val instanceof String) {
			encodedBytes = ((String)val).getBytes();
		}
		else if (val!=null && val instanceof byte[]) {
			encodedBytes = (byte[])val;
		}
		if (encodedBytes!=null) {
			Boolean isBase64Encoded = Boolean.valueOf((String)oxxSeg.remove("BASE64ENCODED"));
			if (isBase64Encoded) {
				encodedBytes = Base64.decodeBase64(encodedBytes);
			}
			oxxSeg.setEncodedBytes(encodedBytes);
		}
		if (encodedBytes!=null) {
			ByteBuffer vxxBb = ByteBuffer.wrap(encodedBytes);

			List<FieldType> userVariableFieldTypes = oxxCache.getCustomFieldTypes(multiOrgNodeKey, oxxSeg.getOxxSegIdVersion(), oxxSeg.getOxxBuildNum(), FieldTypeKind.OUTPUT_CLIENT_VAR_KIND);
			Object parsedObj = null;
			for (FieldType fieldType : userVariableFieldTypes) {
				String name = fieldType.getDisplayName();
				if (name == null) {
					continue;
				}
				if (vxxBb.hasRemaining()) {
					vxxBb.position(fieldType.getStartPosition().intValue());
					parsedObj = SupportedInformatType.parseField(vxxBb, fieldType, oxxSeg.getEncodingEnum());
					if (parsedObj != null) {
						parsedObj = format(fieldType, parsedObj);
						oxxSeg.put(name, parsedObj);
					}
				}
			}
		}

		return oxxSeg;
	}

	/**
	 * Returns the transaction for the unique key, creating and registering a new one if none exists yet.
	 * @param uKey unique key of the transaction
	 * @param txnMap map of transactions
	 * @return Transaction for the key
	 */
	Transaction getTransaction(TransactionUniqueKey uKey, Map<TransactionUniqueKey,Transaction> txnMap) {

		// Get-or-create keeps one Transaction per distinct key, so repeated rows for a key add to
		// the same object.
		Transaction txn = txnMap.get(uKey);
		if (txn==null) {
			txn = new Transaction();
			txnMap.put(uKey, txn);
		}
		return txn;
	}
}
