package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.util.Date;

/**
 * Static helper functions that build the message texts for the services processor commands.
 */
public class CommandHelper extends InitTracer implements Constants {


	/**
	 * Builds usage text for a one-argument command. For example, c = "getparam" gives "command
	 * requires one argument: getparam <arg>".
	 */
	public static String commandRequiresArg( final String c ) {
		final StringBuilder sb = new StringBuilder();
		sb.append( "command requires one argument: " );
		sb.append( c );
		sb.append( " " );
		sb.append( "<arg>" );
		return sb.toString();
	}

	/**
	 * Builds usage text for a two-argument command. The name a stands in for the first argument;
	 * "<arg1>" is used when StringUtil.isEmpty(a) holds. For example, ("setparam", "name") gives
	 * "command requires two arguments: setparam name <arg2>".
	 */
	public static String commandRequiresArg2( final String c, final String a ) {
		final StringBuilder sb = new StringBuilder();
		sb.append( "command requires two arguments: " );
		sb.append( c );
		sb.append( " " );
		if( ! StringUtil.isEmpty( a ) ) {
			sb.append( a );
		} else {
			sb.append( "<arg1>" );
		}
		sb.append( " " );
		sb.append( "<arg2>" );
		return sb.toString();
	}

	/**
	 * Issue a statement that the specified command cannot be found
	 * in the command library of this class.
	 *
	 * @param c the string representation of the command from the HTTP request.
	 *
	 * @return String containing a statement the command is unrecognized.
	 */
	public static String noCommand( final String c ) {
		// Produces the same text as unknownCommand.
		return "unrecognized command: " + c;
	}

	/**
	 * Issue a statement that no metadata is available.
	 *
	 * @param m text appended to the statement.
	 *
	 * @return String containing a statement that no metadata is available.
	 */
	public static String noMetadata( final String m ) {
		// A single space separates the fixed text from m. A null m is appended as "null" by string
		// concatenation.
		return "no metadata is available " + m;
	}

	/**
	 * Issue a statement that no metrics are available.
	 *
	 * @param m text appended to the statement.
	 *
	 * @return String containing a statement that no metrics are available.
	 */
	public static String noMetrics( final String m ) {
		return "no metrics available " + m;
	}

	/**
	 * Issue a statement that no processor context is available.
	 *
	 * @param m text appended to the statement.
	 *
	 * @return String containing a statement that no processor context is available.
	 */
	public static String noProcContext( final String m ) {
		return "no processor context is available " + m;
	}

	/**
	 * Issue a statement that no property name was given.
	 *
	 * @return String containing a statement that the property name is missing.
	 */
	public static String noPropertyName(  ) {
		// The trailing space is part of the returned text.
		return "no property name ";
	}

	/**
	 * Issue a statement that no value was given for the property.
	 *
	 * @param prop the property name.
	 *
	 * @return String containing a statement that the property value is missing.
	 */
	public static String noPropertyValue( final String prop ) {
		return "no property value " + prop;
	}

	/**
	 * Issue a statement that the property has been set to a new value.
	 *
	 * @param prop the property name.
	 * @param pv the previous value.
	 * @param cv the current value.
	 *
	 * @return String containing the property name with its current and previous values.
	 */
	public static String propertyNewValue( final String prop, final String pv, final String cv ) {

		final StringBuilder s = new StringBuilder();

		s.append( prop );

		s.append( " value has been set to :" );
		// Only the new value is trimmed. Both cv and pv must be non-null, since trim() and
		// toString() are called on them. For example, ("a", "1", " 2 ") gives "a value has been
		// set to :2: prev value :1:".
		s.append( cv.trim() );
		s.append( ": prev value :" );
		s.append( pv.toString() );
		s.append( ":" );

		return s.toString();
	}

	/**
	 * Format a property name and its value.
	 *
	 * @param prop the property name.
	 * @param v the property value.
	 *
	 * @return String containing the property name and value.
	 */
	public static String propertyValue( final String prop, final String v ) {
		final StringBuilder s = new StringBuilder();
		// The colons keep an empty value visible: ("x", "") gives ":x:=::".
		s.append( ":" );
		s.append( prop );
		s.append( ":=:" );
		s.append( v );
		s.append( ":" );
		return s.toString();
	}

	/**
	 * Create a statement identifying which command is running.
	 *
	 * @param d HTTP request date.
	 * @param c the string representation of the command from the HTTP request.
	 *
	 * @return String containing the users command and request date time.
	 */
	public static String runningCommand( final Date d, final String c ) {
		// d must be non-null. Date.toString() formats in the JVM's default time zone.
		return d.toString() + " running command " + c;
	}

	/**
	 * Issue a statement that the specified command cannot be found
	 * in the command library of this class.
	 *
	 * @param c the string representation of the command from the HTTP request.
	 *
	 * @return String containing a statement the command is unrecognized.
	 */
	public static String unknownCommand( final String c ) {
		return "unrecognized command: " + c;
	}

	/**
	 * Issue a statement that the specified property name cannot be found
	 * in the command library of this class.
	 *
	 * @param prop the string representation of the property from the HTTP request.
	 *
	 * @return String containing a statement the command is unrecognized.
	 */
	public static String unknownProperty( final String prop ) {
		return "unrecognized task or property name " + prop;
	}

}
