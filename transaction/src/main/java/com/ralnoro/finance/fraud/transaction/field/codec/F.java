/*
 * Numeric text codec of width w and d decimals, with all behavior inherited.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

public final class F extends NumericTextFieldCodec
{
	F(int w, int d)
	{
		super(w, d);
	}
		
} // F
