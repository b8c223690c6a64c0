/*
 * Plain fixed-width text codec of the given width, typed as Text.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

public class CHAR extends TextFieldCodec
{

	CHAR(int width)
	{
		super(width, Type.Text);
	}

}
