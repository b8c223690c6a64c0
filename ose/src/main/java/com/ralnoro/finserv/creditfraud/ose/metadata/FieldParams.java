/*
 * Keeps a name-sorted map from field name to its mask option and PII flag, seeded in the
 * constructor with default masks, then extended or overridden by use(Properties) for each name
 * listed under FieldProperty.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class FieldParams extends BaseParams {

	public static final String PFldProp = "FieldProperty";
	public static final String PFieldIsPii = "FieldIsPii";
	public static final String PFieldMask = "FieldMask";
	
	/**
	 * New entries default to PII with no mask until addFieldProp or properties set them.
	 */
	class FieldPropertySet extends BaseParams {
		public final String FieldName;
		public AtomicBoolean FieldIsPii = new AtomicBoolean(true);
		public AtomicReference<String> FieldMask = new AtomicReference<String>();
		FieldPropertySet(String n) {
			FieldName = n;
		}
		@Override
		public void use(Properties p) {
			parseString(p, PFieldMask, FieldMask);
			parseBoolean(p, PFieldIsPii, FieldIsPii);
			put("System", PFieldMask, FieldMask);
			put("System", PFieldIsPii, FieldIsPii);
		}
	}

	/**
	 * Runs after the _maskmap initializer, since field initializers run before the constructor
	 * body even though the map is declared last.
	 */
	public FieldParams() {
		addFieldProp("aqo_acct_num", "MaskStart", true);
		addFieldProp("hqo_card_num", "MaskStart", true);
		addFieldProp("xqo_cust_num", "MaskStart", true);
		addDefaultUserProp("hqo_ob_userid");

		addDefaultKeyProp("dee_entity_id_1");
		addDefaultKeyProp("dee_entity_id_2");
		addDefaultKeyProp("dee_entity_id_3");
		addDefaultKeyProp("dee_entity_id_4");
		addDefaultKeyProp("dee_entity_id_5");
		addDefaultKeyProp("dee_entity_id_6");
		addDefaultKeyProp("dnx_trf_from_entity_key");
		addDefaultKeyProp("dnx_trf_to_entity_key");
	}

	public void addDefaultKeyProp(String name) {
		addFieldProp(name, "MaskLong", true);
	}

	public void addDefaultUserProp(String name) {
		addFieldProp(name, "MaskEmailUser", true);
	}

	private synchronized FieldPropertySet addFieldProp(String n) {
		FieldPropertySet p = _maskmap.get(n);
		if (p == null) {
			p = new FieldPropertySet(n);
			_maskmap.put(n, p);
		}
		return p;
	}

	/**
	 * Overwrites the mask and PII flag of an existing entry, so a later call for the same name
	 * replaces the default; the lock is reentrant, so calling the one-argument form inside it is
	 * allowed.
	 */
	private synchronized FieldPropertySet addFieldProp(String n, String mask, boolean ispii) {
		FieldPropertySet p = addFieldProp(n);
		p.FieldIsPii.set(ispii);
		p.FieldMask.set(mask);
		_maskmap.put(n, p);
		return p;
	}

	@Override
	public void use(Properties p) {
		super.use(p);
		String s = null;

		List<String> codes = getTags(p, PFldProp);
		for (String k : codes) {

			// A new name gets an entry first and is looked up again, so ep is never null before
			// its properties are applied.
			FieldPropertySet ep = _maskmap.get(k);
			if (ep == null) {
				addFieldProp(k);
			}
			ep = _maskmap.get(k);
			ep.use(p, k);
		}

	}

	private final Map<String, FieldPropertySet> _maskmap = new TreeMap<String, FieldPropertySet>();
}
