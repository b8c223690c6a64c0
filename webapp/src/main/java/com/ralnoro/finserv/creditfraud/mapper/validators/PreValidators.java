package com.ralnoro.finserv.creditfraud.mapper.validators;

import java.util.ArrayList;
import java.util.List;

/**
 * You may need a validation of multiple entities on one of the methods in
 * adapter/business layer without having to resort to implementing your own Validator
 * that aggregates multiple Validators to the entity. This class can solve
 * that problem by allowing you to specify a validation limits for the class.
 *
 * This class can be used to aggregate multiple instances
 * of <code>PreValidator</code> that must all be valid, some valid or none need to be valid.
 *
 * Since all validators implement the <code>PreValidator</code>
 * interface they themselves can aggregate validators too. This way any deeply nested hierarchy
 * can be enabled by constructing proper aggregation structures.
 *
 *
 * @param <S> Type of source to validate.
 * @param <D> Type of destination to validate.
 *
 * 
 */

public class PreValidators<S,D> implements PreValidator<S,D> {

	/** The validations list to use. */
	private final List<PreValidator<S,D>> validations = new ArrayList<PreValidator<S,D>>();

	/** The circuit breaker flag. */
	private final boolean circuitBreaker;

	/** The throw PreValidator exception flag. */
	private final boolean throwValidatorException;

	/**
	 * Shared validator that always returns a valid result.
	 */
	public static final NoPreValidator<Object, Object> NO_VALIDATION = new NoPreValidator<Object, Object>();
	
	/**
	 * Private constructor so that instances are created through <br/>
	 * factory methods rather than through constructors.
	 *
	 * @param circuitBreaker the circuit breaker flag.
	 * @param throwValidatorException the throw validator exception
	 * @param validations the validation to use in this class.
	 */
	@SuppressWarnings({ "varargs", "unchecked" })
	private PreValidators( final boolean circuitBreaker, final boolean throwValidatorException, final PreValidator<S,D>... validations ) {
		super();
		this.circuitBreaker = circuitBreaker;
		this.throwValidatorException = throwValidatorException;

		// A null varargs array, such as an explicit null argument, gives an empty list instead of
		// failing. Null elements are still added, and validate then throws NullPointerException on
		// them.
		if ( validations != null ) {
			for (PreValidator<S,D> validator : validations ) {
				this.validations.add(validator);
			}
		}
	}
	
	/**
	 * An empty validator list leaves the result false, so an empty all() or any() throws
	 * ValidationException. A ValidatorException thrown by a child validator propagates at once and
	 * ends the loop.
	 */
	@Override
	public boolean validate(S source, D destination) throws ValidatorException {
		boolean ret = false;

		for (PreValidator<S,D> validation : this.validations ) {
			// The child call comes before the OR so that it always runs. With ret on the left,
			// short-circuit evaluation would skip the remaining validators once one had passed.
			ret = validation.validate(source, destination) || ( ret && !this.circuitBreaker );
			if ( !ret && this.circuitBreaker ) {
				break;
			}
		}

		if ( !ret && this.throwValidatorException ) {
			throw new ValidationException();
		}

		return ret;
	}
		
	/**
	 * Creates an instance of Validation that falls when <br/>
	 * any of the validations fail.
	 *
	 * @param validations the validations to use on this instance.
	 * @return the PreValidators instance to be used.
	 */
	@SuppressWarnings( "varargs" )
	public static <S,D>PreValidators<S,D> all( final PreValidator<S,D>... validations ) {
		// This differs from any() only in the circuit breaker flag. Both overloads without a flag
		// throw when the result is false.
		return new PreValidators<S,D>( true, true, validations );
	}

	/**
	 * Creates an instance of Validation that passes when <br/>
	 * any of the validations pass. Fails if all the <br/>
	 * validations fail.
	 *
	 * @param validations the validations to use on this instance.
	 * @return the PreValidators instance to be used.
	 */
	@SuppressWarnings( "varargs" )
	public static <S,D>PreValidators<S,D> any( final PreValidator<S,D>... validations ) {
		return new PreValidators<S,D>( false, true, validations );
	}

	/**
	 * Creates an instance of ValidationPolicy that falls when <br/>
	 * any of the validations fail.
	 *
	 * @param throwValidatorException the validator exception.
	 * @param validations the validations to use on this instance.
	 * @return the PreValidators instance to be used.
	 */
	@SuppressWarnings( "varargs" )
	public static <S,D>PreValidators<S,D> all( final boolean throwValidatorException, final PreValidator<S,D>... validations ) {
		return new PreValidators<S,D>( true, throwValidatorException, validations );
	}

	/**
	 * Creates an instance of ValidationPolicy that passes when <br/>
	 * any of the validations pass. Fails if all the <br/>
	 * validations fail.
	 *
	 * @param throwValidatorException the validator exception.
	 * @param validations the validations to use on this instance.
	 * @return the PreValidators instance to be used.
	 */
	@SuppressWarnings( "varargs" )
	public static <S,D>PreValidators<S,D> any( final boolean throwValidatorException, final PreValidator<S,D>... validations ) {
		return new PreValidators<S,D>( false, throwValidatorException, validations );
	}

	/**
	 * Creates an instance of ValidationPolicy that always <br/>
	 * returns a valid result.
	 *
	 * @return the PreValidators instance to be used.
	 */
	public static <S,D>PreValidators<S,D> none() {
		// A single pass-through validator with exceptions turned off, so validate always returns
		// true and never throws.
		return new PreValidators<S,D>( true, false, new NoPreValidator<S,D>() );
	}

	/**
	 * No PreValidator PreValidator implementation.
	 * This PreValidator always return a valid result.
	 *
	 */
	private static class NoPreValidator<S,D> implements PreValidator<S,D> {

		@Override
		public boolean validate(S source, D destination)
				throws ValidatorException {
			return true;
		} 		
	}
}
