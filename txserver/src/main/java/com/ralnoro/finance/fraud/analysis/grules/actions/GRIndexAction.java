package com.ralnoro.finance.fraud.analysis.grules.actions;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Guided Rules specific action indexing implementations
 *
 */
public abstract class GRIndexAction extends AbstractAction {
	public GRIndexAction(IndexSessionFactory factory) {
		super(factory);
	}

	/**
	 * Primes the facet index
	 * 
	 * @param ctx
	 *            the action context naming the schema and index
	 */
	public abstract void primeFacetIndex(ActionContext ctx);

	/**
	 * A map from the upper-cased RUA field names to their upper-cased display
	 * names.
	 */
	protected Map<String, String> initRUAAliases(TypeModel typeModel) {
		// Both names are upper-cased, so lookups must use upper-case keys. Two RUA fields whose
		// names differ only in case share one entry, and the later display name wins.
		Map<String, String> ret = new HashMap<>();
		FieldTypeModel fieldTypeModel = typeModel.getFieldTypeModel();
		List<FieldType> ruaFields = fieldTypeModel.findAllRUAFields();
		for (FieldType rua : ruaFields) {
			ret.put(rua.getName().toUpperCase(), rua.getDisplayName().toUpperCase());
		}
		return ret;
	}
}
