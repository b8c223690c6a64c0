package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;

import org.apache.log4j.Logger;

/**
 * Base for fluent builders that fill in one item of type T. Subclasses register their
 * source-to-target conversions in configureMapping.
 */
public abstract class Builder<T> {

	private static final Logger trace = Logger.getLogger(Builder.class);

	protected T item;

	private boolean isCreate = false;

	private Class<T> type;

	/**
	 * A null item makes the builder create its own through the type's no-arg constructor. A given
	 * item is filled in place.
	 */
	public Builder(T item, Class<T> type) {
		this.type = type;
		this.item = item;
		if (this.item == null) {
			this.item = newInstance();
		}
	}

	public Builder(Class<T> type) {
		this(null, type);
	}

	private T newInstance() {
		T t = null;
		try {
			// If creation fails, the error is only logged. The item stays null and isCreate stays
			// false.
			t = type.newInstance();
			// Set only after successful creation, so isCreate tells a new item from one passed in.
			this.isCreate = true;
		} catch (InstantiationException | IllegalAccessException e) {
			trace.error(e.getLocalizedMessage(), e);
		}
		return t;
	}

	/**
	 * Configure the mapper with the specific mapping for the current Builder's
	 * Type
	 * 
	 * @param mapper
	 *            the current mapper
	 */
	public abstract void configureMapping(DataMapper mapper);

	/**
	 * Build without validation
	 * 
	 * @return the item being built
	 * 
	 */
	public T build() throws ValidatorException {
		return build(null, true);
	}

	/**
	 * Build with a specific validation logic
	 * 
	 * @param logic
	 *            a validation logic
	 * @param throwException
	 *            throw exception if result is invalid
	 * @return the item being built
	 * @throws ValidatorException
	 */
	public T build(Validator<T> logic, boolean throwException) throws ValidatorException {
		// No validator means the item is always accepted.
		if (logic == null) {
			logic = new Validator<T>() {
				@Override
				public boolean validate(T item, boolean throwValidatorException) throws ValidatorException {
					return true;
				}
			};
		}
		boolean isValid = logic.validate(this.item, throwException);
		// A validator that rejects without throwing makes the result null, not the item.
		if( !isValid ) {
			return null;
		}
		return this.item;
	}

	/**
	 * True only when this builder created the item itself.
	 */
	public boolean isCreate() {
		return isCreate;
	}
}
