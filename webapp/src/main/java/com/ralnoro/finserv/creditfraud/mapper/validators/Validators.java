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
 * of <code>Validator</code> that must all be valid, some valid or none need to be valid.
 *
 * Since all validators implement the <code>Validator</code>
 * interface they themselves can aggregate validators too. This way any deeply nested hierarchy
 * can be enabled by constructing proper aggregation structures.
 *
 * 
 * @param <T> Type of entity to validate.
 */

public class Validators<T> implements Validator<T> {

	/** The validations list to use. */
	private final List<Validator<T>> validations = new ArrayList<Validator<T>>();

	/** The circuit breaker flag. */
	private final boolean circuitBreaker;

	/** The NO_VALIDATION static constant. */
	public static final NoValidator<?> NO_VALIDATION = new NoValidator<Object>();

	/**
	 * Private constructor so that instances are created through <br/>
	 * factory methods rather than through constructors.
	 *
	 * @param circuitBreaker the circuit breaker flag.
	 * @param validations the validation to use in this class.
	 */
	@SuppressWarnings( { "varargs", "unchecked" } )
	private Validators( final boolean circuitBreaker, final Validator<T>... validations ) {
		super();
		this.circuitBreaker = circuitBreaker;

		// A null varargs array gives an empty list; null elements are kept and cause
		// NullPointerException in validate.
		if ( validations != null ) {
			for ( Validator<T> v : validations ) {
				this.validations.add( v );
			}
		}
	}

	/**
	 * Traverse the validation list running
	 * each item against a validate method and
	 * returns a true or false indicator as to
	 * whether the item is valid. An Exception is
	 * thrown if the item is not valid and
	 * throwValidationException is set.
	 * 
	 * With an empty validations list the
	 * validation result is negative. 
	 * 
	 * @param item the item to validate using this validation construct.
	 * @param throwValidationException throw validation exception.
	 * 
	 * @return true if the items passes validation.
	 */
	@Override
	public boolean validate( T item, boolean throwValidationException ) throws ValidatorException {
		// An empty list gives false, so it throws when throwValidationException is true.
		boolean ret = false;

		for ( Validator<T> v : this.validations ) {
			
			// Children are always called with false, so the aggregate raises a single
			// ValidationException instead of each child throwing. With all(), the latest child's
			// result is kept; with any(), the call comes before || so that every child runs once
			// one has passed.
			boolean childResult = v.validate( item, false );
			ret = this.circuitBreaker ? childResult : ( childResult || ret );

			if ( !ret && this.circuitBreaker ) {
				break;
			}

		}

		if ( !ret && throwValidationException ) {
			throw new ValidationException();
		}

		return ret;
	}

	/**
	 * Creates an instance of Validation that falls when <br/>
	 * any of the validations fail.
	 *
	 * @param <T> the entity to be validated.
	 * @param validations the validations to use on this instance.
	 * @return the Validation instance.
	 */
	@SuppressWarnings( "varargs" )
	public static <T> Validators<T> all( final Validator<T>... validations ) {
		// Unlike PreValidators, throwing is not fixed here; each validate call chooses it with its
		// own flag.
		return new Validators<T>( true, validations );
	}

	/**
	 * Creates an instance of Validation that passes when <br/>
	 * any of the validations pass. Fails if all the <br/>
	 * validations fail.
	 *
	 * @param <T> the entity to be validated.
	 * @param validations the validations to use on this instance.
	 * @return the Validation instance.
	 */
	@SuppressWarnings( "varargs" )
	public static <T> Validators<T> any( final Validator<T>... validations ) {
		return new Validators<T>( false, validations );
	}

	/**
	 * Creates an instance of Validation that always <br/>
	 * returns a valid result.
	 *
	 * @param <T> the entity to be validated.
	 * @return the Validation instance.
	 */
	public static <T> Validators<T> none() {
		// Always returns true, whatever flag is passed to validate.
		return new Validators<T>( true, new NoValidator<T>() );
	}

	/**
	 * Generify the NO_VALIDATION constant.
	 *
	 * @param <T> the generified type to use.
	 * @return the NO_VALIDATION constant.
	 */
	@SuppressWarnings( "unchecked" )
	public static <T> Validator<T> noop() {
		// Because of erasure the cast is not checked at run time. NoValidator ignores its
		// argument, so one shared instance serves any T.
		return ( Validator<T> )NO_VALIDATION;
	}

	/**
	 * No Op Validator implementation. This validate always offer a valid
	 * result.
	 *
	 */
	private static class NoValidator<T> implements Validator<T> {

		@Override
		public boolean validate( T item, boolean throwValidationException )
				throws ValidatorException {
			return true;
		}
	}

}
