package com.ralnoro.finserv.common.model.domain;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * Defines the base operations for lookups and organization for a given domain
 * 
 *
 * @param <ID> The id type (most will be Long or String)
 * @param <PK> The primary key type (most will be String
 * @param <T>  The actual entity for this model
 */
public abstract class MessageTypeModel<ID extends Serializable, PK extends Serializable, T extends MessageType> {

	/**
	 * This is the abstract DAO for accessing the underlying persistence for this model
	 */
	private DAO dao;

	/**
	 * This is a reference to the central type model for dealing with type revisions
	 */
	private TypeModel typeModel;

	/**
	 * Constructor required a DAO and the type model to be passed in
	 * 
	 * @param dao A DAO object
	 * @param model The type model
	 * 
	 */
	public MessageTypeModel(DAO dao, TypeModel model) {
		this.dao = dao;
		this.typeModel = model;
	}

	/**
	 * Gets the dao object
	 *
	 * @return DAO object
	 */
	public DAO getDao() {
		return dao;
	}

	/**
	 * Gets the type model object
	 * 
	 * @return TypeModel object
	 */
	public TypeModel getTypeModel() {
		return this.typeModel;
	}

	/**
	 * Looks up a single entity based on the primary key.
	 * 
	 * @param name PK name
	 * @return entity matching the primary key
	 */
	public T get(PK name) {
       return getByKey(name);
	}

	/**
	 * Looks up a single entity based on the primary key.
	 * 
	 * @param name the name of the item to find (if the entity is keyed on name)
	 * @return T entity object for the name passed in, null otherwise
	 */
	public abstract T getByKey(PK name);

	/**
	 * Looks up a single entity based on the id (as a number)
	 * 
	 * @param id id of the entity
	 * @return T the entity
	 */
	public T getByID(ID id) {
		// The id is inlined as text into a SpEL expression, e.g. "id == 42".
		return getByIDString(id.toString());
	}

	/**
	 * Look up the entity based on the object id (string variant)
	 * 
	 * @param id the id of the object
	 * @return the entity matching the id
	 */
	public T getByIDString(String id) {
		T t = null;
		// This is a linear scan of getAll(); the first match wins.
		List<T> ret = find("id == " + id);
		if (ret != null && !ret.isEmpty()) {
			t = ret.get(0);
		}
		return t;
	}

	/**
	 * Looks up entities based on ids
	 * 
	 * @param ids the list of ids to find
	 * @return List of entities
	 */
    public List<T> getByIDs(List<ID> ids) {
		if (ids == null || ids.isEmpty()) {
			return new ArrayList<>();
		}
		List<T> ret = new ArrayList<>();
		Collection<T> values = getAll();
		// The map is keyed by Long ids. Ids not in the map are skipped, and results keep the order
		// of ids.
		Map<Long,T> mapValues = typeModel.getMessageTypeMapById(values);
		Map<String,T> mapByText = new HashMap<>();
		for (Map.Entry<Long,T> entry : mapValues.entrySet()) {
			mapByText.put(String.valueOf(entry.getKey()), entry.getValue());
		}
		for (ID id : ids) {
			T t = mapByText.get(String.valueOf(id));
			if (t != null) {
				ret.add(t);
			}
		}
		return ret;
	}

	/**
	 * Executes a linear search of the entities in the model using a filter
	 * 
	 * @param filterExpStr a String containing a Spring EL filter expression
	 * @return a list of entities matching the filter expression
	 */
	public List<T> find(String filterExpStr) {
		Collection<T> values = getAll();
		String typeName = getClass().getSimpleName();
		// typeName is the runtime subclass name. FieldTypeModel with "name matches '^v.*'" yields
		// "#FieldTypeModel.?[name matches '^v.*']".
		Expression exp = createExpression(filterExpStr, typeName, false);
		return find(exp, values, typeName);
	}

	/**
	 * Evaluates the expression against the values bound to the given variable name
	 * 
	 * @param exp
	 * @param values
	 * @param typeName
	 * @return
	 */
	protected List<T> find(Expression exp, Collection<T> values,
			String typeName) {
		SimpleEvaluationContext ctx = SimpleEvaluationContext.forReadWriteDataBinding().withInstanceMethods().build();
		ctx.setVariable(typeName, values);
		// The collection is bound as a variable under typeName, so the expression's #typeName
		// reference must use the same name.
		return exp.getValue(ctx, List.class);
	}

	/**
	 * Uses the Spring EL
	 * 
	 * @param filterExpStr
	 * @param typeName
	 * @param projection
	 * @return
	 */
	protected Expression createExpression(String filterExpStr, String typeName,
			boolean projection) {
		SpelExpressionParser parser = new SpelExpressionParser();

		StringBuilder selectionVariable = new StringBuilder();
		selectionVariable.append("#");
		selectionVariable.append(typeName);
		// ".?[" selects the elements for which the filter is true. ".![" projects each element to
		// the expression's value.
		if (!projection) {
			selectionVariable.append(".?[");
		}
		else {
			selectionVariable.append(".![");
		}
		selectionVariable.append(filterExpStr);
		selectionVariable.append("]");
		Expression exp = parser.parseExpression(selectionVariable.toString());
		return exp;
	}

	/**
	 * Gets every item in the model
	 * 
	 * @return
	 */
	public abstract Collection<T> getAll();

	/**
	 * Called during the loading of information, must be idempotent
	 * 
	 * @return
	 */
	public abstract Map<ID, T> init();

	/**
	 * Determines the model initialization state
	 * 
	 * @return
	 * @see #init()
	 */
	public abstract boolean isEmpty();

	/**
	 * Hook to do anything before the list is serialized for JSON, default will just serialize it
	 * 
	 * @param mapper
	 * @param values
	 * @param out
	 * @throws IOException
	 */
	public void toJSON(ObjectMapper mapper, Collection<T> values,
			OutputStream out)
			throws IOException {

		mapper.writeValue(out, values);
	}

	/**
	 * Writes one item
	 * 
	 * @param mapper
	 * @param value
	 * @param out
	 * @throws IOException
	 */
	public void toJSON(ObjectMapper mapper, T value, OutputStream out)
			throws IOException {
		ArrayList<T> list = new ArrayList<>();
		list.add(value);
		// A single value is wrapped in a list, so the JSON output is an array with one element.
		toJSON(mapper, list, out);

	}

}
