package com.ralnoro.finserv.creditfraud.mapper.builder;

/**
 * Returns whether source and destination may be merged, or throws to reject them.
 */
public interface PreValidator<S, D> {
	
	/**
	 * Checks the source and destination well enough to be mingled.
	 * E.g., source: {id: 1, name: 'Foo'}, destination: {id: 1, name: 'Bar'}
	 * @param source
	 * @param destination
	 * @throws ValidatorException
	 */
	
	boolean validate(S source, D destination) throws ValidatorException;
}
