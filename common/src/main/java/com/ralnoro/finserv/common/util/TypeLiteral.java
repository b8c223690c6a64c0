package com.ralnoro.finserv.common.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type such as {@code Map<String,Object>} through an anonymous subclass
 * ({@code new TypeLiteral<Map<String,Object>>(){}}) so that a typed Class can be handed to the DAO.
 */
public abstract class TypeLiteral<T> {

	private final Class<T> _rawClass;

	@SuppressWarnings("unchecked")
	protected TypeLiteral() {
		Type t = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		if (t instanceof ParameterizedType) {
			t = ((ParameterizedType) t).getRawType();
		}
		_rawClass = (Class<T>) t;
	}

	/** The class of the captured type, typed as the full generic type. */
	public Class<T> refClass() {
		return _rawClass;
	}
}
