package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;

import java.nio.ByteBuffer;

/**
 * Skip a 370 IBM integer binary field
 */
public class InformatS370FIB extends SASInformat
{
	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.ags.data.sasinformat.SASInformat#parseField(java.nio.ByteBuffer,
	 * com.ralnoro.finserv.creditfraud.metadata.FieldDefinition, com.ralnoro.finserv.creditfraud.ags.data.sasinformat.Encoding)
	 */
	@Override
	public Object parseField(ByteBuffer transaction, FieldDefinition fieldDef, Encoding encoding)
	throws SASParsingException
	{

		// advance buffer position by the field length
		transaction.position(transaction.position() + fieldDef.getLength());

		// Nothing is decoded; advancing by the field length keeps later fields aligned, and the
		// value always reads as missing.
		return null;

	}
}
