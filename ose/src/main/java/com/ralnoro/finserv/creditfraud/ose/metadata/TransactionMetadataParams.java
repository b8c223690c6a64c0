/*
 * Collects metadata settings from a Properties set: one MehTableParams per segment acronym listed
 * under the "dbImplKeyCol" tags, one FieldPropertySet (mask name and PII flag) per field listed
 * under the FieldProperty tags, plus metadata file names and three flags. The constructor seeds
 * mask defaults for account, card and customer numbers, the user id and entity key fields, and
 * use(Properties) then overrides any of these that the properties name. Both maps are TreeMaps, so
 * iteration runs in key order, and entries are only created through the synchronized add methods.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.MehTableParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * TransactionMetadataParams manages the parameters describing segment structure (metadata).
 *
 */
public class TransactionMetadataParams extends BaseParams {

	public static final String PFieldMask = "FieldMask";
	public static final String PFieldIsPii = "FieldIsPii";
	public static final String PUseMehTablesForUSC = "UseMehTablesForUSC";
	public static final String PFldProp = "FieldProperty";
	public static final String PRequestMetadata = "RequestMetadata";
	public static final String PUseDefaultMetadata = "UseDefaultMetadata";

	/**
	 * Inner (non-static) class, so each set holds a reference to its enclosing params object.
	 * FieldIsPii defaults to true and FieldMask stays null until it is set; use parses both keys
	 * and registers them under the "System" group.
	 */
	class FieldPropertySet extends BaseParams {
		public AtomicBoolean   FieldIsPii = new AtomicBoolean(true);
		public AtomicReference<String> FieldMask = new AtomicReference<String>();
		public final String FieldName;
		FieldPropertySet(String n){
			FieldName = n;
		}
		@Override
		public void use(Properties p) {
			super.use(p);
			parseString(p, PFieldMask, FieldMask);
			parseBoolean(p, PFieldIsPii, FieldIsPii);
			put("System", PFieldMask, FieldMask);
			put("System", PFieldIsPii, FieldIsPii);
		}
	}
	public final Map<String, FieldPropertySet> _fldmap = new TreeMap<String, FieldPropertySet>();
	public final Map<String, MehTableParams> _tblmap = new TreeMap<String, MehTableParams>();

	public final AtomicBoolean MehTablesForUSC = new AtomicBoolean(false);
	public final AtomicReference<String> MetaFile = new AtomicReference<String>();
	public final AtomicReference<String> OrgFile = new AtomicReference<String>();
	public final AtomicBoolean RequestMetadata = new AtomicBoolean(false);
	public final AtomicBoolean UseDefaultMetadata = new AtomicBoolean(false);
	public final DbParams dbParams;

	/**
	 * Seeds defaults before any properties are read: for example, aqo_acct_num gets mask
	 * "MaskStart" with PII true, entity keys get "MaskLong", and hqo_ob_userid gets
	 * "MaskEmailUser".
	 */
	public TransactionMetadataParams(DbParams db) {
		dbParams = db;
		addFieldProp(TransactionConstants.AQO_ACCT_NUM, "MaskStart", true);
		addFieldProp(TransactionConstants.HQO_CARD_NUM, "MaskStart", true);
		addFieldProp(TransactionConstants.XQO_CUST_NUM, "MaskStart", true);
		addDefaultUserProp(TransactionConstants.HQO_OB_USERID);
		addDefaultKeyProp(TransactionConstants.DEE_ENTITY_ID_1);
		addDefaultKeyProp(TransactionConstants.DEE_ENTITY_ID_2);
		addDefaultKeyProp(TransactionConstants.DEE_ENTITY_ID_3);
		addDefaultKeyProp(TransactionConstants.DEE_ENTITY_ID_4);
		addDefaultKeyProp(TransactionConstants.DEE_ENTITY_ID_5);
		addDefaultKeyProp(TransactionConstants.DEE_ENTITY_ID_6);
		addDefaultKeyProp(TransactionConstants.DNX_TRF_FROM_ENTITY_KEY);
		addDefaultKeyProp(TransactionConstants.DNX_TRF_TO_ENTITY_KEY);
	}

	public void addDefaultKeyProp(String name) {
		addFieldProp(name, "MaskLong", true);
	}

	public void addDefaultUserProp(String name) {
		addFieldProp(name, "MaskEmailUser", true);
	}

	/**
	 * Returns the existing set when one is already present, so repeated calls for a name share one
	 * instance and keep its values.
	 */
	private synchronized FieldPropertySet addFieldProp(String n) {
		FieldPropertySet p = _fldmap.get(n);
		if (p == null) {
			p = new FieldPropertySet(n);
			_fldmap.put(n, p);
		}
		return p;
	}

	/**
	 * Overwrites the mask and PII flag on a new or existing entry; the put stores the same object
	 * under the same key again.
	 */
	private synchronized FieldPropertySet addFieldProp(String n, String mask, boolean ispii ) {
		FieldPropertySet p = addFieldProp(n);
		p.FieldIsPii.set(ispii);
		p.FieldMask.set(mask);
		_fldmap.put(n, p);
		return p;
	}

	/**
	 * Always builds a new MehTableParams and replaces any entry under that acronym; use only calls
	 * this when no entry exists yet.
	 */
	private synchronized MehTableParams addTblProp(String n) {
		MehTableParams p = new MehTableParams(dbParams, StringHelper.getSegInstance(n));
		_tblmap.put(n, p);
		return p;
	}

	/**
	 * Gets all the parameter sets for the MEH table property parameters.
	 * The parameter sets are used when processing the data set parameters to a MetadataExchangeHandler
	 * @return the MEH table parameter sets
	 */
	public List<BaseParams> getAllParamSets(){
		// Returns a new list holding only the table parameter sets, in acronym order; field
		// property sets are not included.
		List<BaseParams> pl = new ArrayList<BaseParams>();
		pl.addAll(_tblmap.values());
		return pl;
	}

	private FieldPropertySet getFldProp(String code) {
		return _fldmap.get(code);
	}
	private MehTableParams getTblProp(String code) {
		return _tblmap.get(code);
	}

	@Override
	public void use(Properties p) {
		// Order matters here. The base params and the shared MaskParams instance read the
		// properties first, then tables and fields are created if missing and fetched again, so ep
		// is never null when use(p, k) is called. Fields seeded by the constructor but not named
		// in the properties keep their defaults.
		super.use(p);
		MaskParams mp = MaskParams.getInstance();
		mp.use(p);
		List<String> acros = getTags(p, "dbImplKeyCol");
		for (String k:acros) {
			if (getTraceParam(log))
				log.info("        note getting props for acro " + k);
			MehTableParams ep = getTblProp(k);
			if (ep == null) {
				addTblProp(k);
			}
			ep = getTblProp(k);
			ep.use(p, k);
		}
		List<String> fldnames = getTags(p, PFldProp);
		for (String k:fldnames) {
			if (getTraceParam(log))
				log.info("        note getting props for field " + k);
			FieldPropertySet ep = getFldProp(k);
			if (ep == null) {
				addFieldProp(k);
			}
			ep = getFldProp(k);
			ep.use(p, k);
		}
		// File names and flags go into the atomic holders and are registered with putHidden,
		// unlike the field sets, which register their values with put.
		parseString(p, "orgMetadataFileName", OrgFile);
		parseString(p, "tranMetadataFileName", MetaFile);
		parseBoolean(p, PRequestMetadata, RequestMetadata);
		parseBoolean(p, PUseDefaultMetadata, UseDefaultMetadata);
		parseBoolean(p, PUseMehTablesForUSC, MehTablesForUSC);
		putHidden("orgMetadataFileName", OrgFile);
		putHidden("tranMetadataFileName", MetaFile);
		putHidden(PRequestMetadata, RequestMetadata);
		putHidden(PUseDefaultMetadata, UseDefaultMetadata);
		putHidden(PUseMehTablesForUSC, MehTablesForUSC);
	}
}
