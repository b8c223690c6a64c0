package com.ralnoro.finserv.common.model.domain;

import java.util.Collection;

/**
 * Detached collection of TransactionType.
 * Note the following fields in the TransactionType input are ignored and over written with the values of the
 * existing type:
 * <ul>
 *  <li>acronym</li>
 *  <li>stock</li>
 * </ul>
 * 
 * 
 * see MessageTypeDetachedCollection
 * 
 */
public class TransactionTypeDetachedCollection extends MessageTypeDetachedCollection<TransactionType>
{
	private static final long serialVersionUID = -2734518173642453148L;

	public TransactionTypeDetachedCollection()
	{		
	}
	
	public TransactionTypeDetachedCollection(Collection<TransactionType> c)
	{
		super(c);
	}	
	
	public TransactionTypeDetachedCollection(int initialCapacity)
	{
		super(initialCapacity);
	}

	@Override
	protected void beforeAdd(TransactionType newType, TransactionType oldType) 
	{
		newType.setStock(oldType.isStock());
		newType.setAcronym(oldType.getAcronym());
	}

}
