/*
 * Holds measurement settings for one named transaction field: counting dates by type, counting
 * values or value lengths, lower-casing, and tracking min/max. The constructor fixes the field
 * name and the starting CountValues setting; use() then parses each setting from properties and
 * records the resulting values back with put().
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Define measurement count/min/max values for count field name. If the value is
 * non-null, then the field name is valid.
 */
public class TransactionFieldCountParams extends BaseParams
	{
	public static final String PCountDateByType = "CountDateByType";
	public static final String PCountValues = "CountValues";
	public static final String PCountValueLength = "CountValueLength";
	public static final String PToLowerCase = "ToLowerCase";
	public static final String PTrackMinMax = "TrackMinMax";

	/**
	 * Set only in the constructor and not read from properties.
	 */
	public final AtomicReference<String> fldname = new AtomicReference<>();
	/**
	 * -1 is the starting value before use() parses properties.
	 */
	public final AtomicInteger CountDateByType = new AtomicInteger( -1 );
	// indicate the field should be accumulated separately
	public final AtomicBoolean CountValues = new AtomicBoolean( false );
	public final AtomicBoolean CountValueLength = new AtomicBoolean( false );
	public final AtomicBoolean ToLowerCase = new AtomicBoolean( false );
	// indicate the field should report min/max values
	public final AtomicBoolean TrackMinMax = new AtomicBoolean( false );

	public TransactionFieldCountParams( String n , boolean countvalues )
		{
		fldname.set( n );
		CountValues.set( countvalues );

		}

	@Override
	public String getPropType()
		{
		return "Meas";
		}
	
	@Override
	public void use( Properties p )
		{
		// Base-class handling of the properties runs before the field-specific settings are
		// parsed.
		super.use( p );
		parseInt( p , PCountDateByType , CountDateByType );
		parseBoolean( p , PCountValues, CountValues );
		parseBoolean( p , PCountValueLength, CountValueLength );
		parseBoolean( p , PToLowerCase, ToLowerCase );
		parseBoolean( p , PTrackMinMax, TrackMinMax );
		// Each setting is put back under its own property name after parsing, so the recorded
		// values are the ones use() ended with.
		put( PCountDateByType, CountDateByType );
		put( PCountValues, CountValues );
		put( PCountValueLength, CountValueLength );
		put( PToLowerCase, ToLowerCase );
		put( PTrackMinMax, TrackMinMax );
		}
	}
