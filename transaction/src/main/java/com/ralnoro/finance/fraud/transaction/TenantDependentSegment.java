/*
 * Stands in for a segment type whose layout differs per tenant. It keeps the invariant fields that
 * all tenant layouts share, and on each call it reads smh_multi_org_name from the transaction,
 * finds the matching TenantSegment by binary search, and hands adding, visiting and printing to
 * it. multiOrgNames and tentantSegments are parallel arrays, so the names must be sorted and index
 * i in each must describe the same tenant.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.util.Arrays;

public class TenantDependentSegment extends Segment {
	
	public static final int INVARIANT_FIELD_COUNT = 4;
	
	private final String[] multiOrgNames;

	public final TenantSegment[] tentantSegments;

	/**
	 * The checks live only in assert statements, so the comparison of type, identifier, invariant
	 * length and each invariant field across layouts happens only when assertions are enabled; the
	 * method always returns true.
	 */
	private static boolean assertStuff(TenantSegment[] segs, int invariantFieldCount) {
		for(int i=1; i<segs.length; i++) {
			TenantSegment s1 = segs[i-1];
			TenantSegment s2 = segs[i];
			assert s1.type == s2.type;
			assert s1.identifier == s2.identifier;
			assert s1.invariantLength == s2.invariantLength;
			for(int f=0; f<invariantFieldCount; f++) {
				Field f1 = s1.invariantFields[f];
				Field f2 = s2.invariantFields[f];
				assert f1.name == f2.name;
				assert f1.offset == f2.offset;
				assert f1.codec == f2.codec;
				assert f1.locked == f2.locked;
			}
		}
		return true;
	}

	public TenantDependentSegment(String[] multiOrgNames, TenantSegment[] tentantSegments) {
		// The invariant fields are the first five of the first tenant layout when the type name
		// starts with V, otherwise the first four.
		super(tentantSegments[0].identifier, tentantSegments[0].type,
				Arrays.copyOf(tentantSegments[0].invariantFields,
						// V segments keep 5 invariant fields
						tentantSegments[0].type.name().startsWith("V") ? 5 : INVARIANT_FIELD_COUNT));
		this.multiOrgNames = Utils.intern(multiOrgNames);
		this.tentantSegments = tentantSegments;
		assertStuff(tentantSegments, invariantFields.length);
	}

	public Segment getTenantSegment(Transaction txn) {
		Field f = txn.getMessageApiEncoding().smh_multi_org_name;
		String multiOrg = f.decodeTrim(txn);
		if(multiOrg.isEmpty()) {
			throw new Field.FieldException("Segment "+type+" requires smh_multi_org_name to be set (in a multi-tenant environment)");
		}
		// A negative result means no layout exists for that name; otherwise x indexes the parallel
		// tentantSegments array.
		int x = Arrays.binarySearch(multiOrgNames, multiOrg);
		if (x < 0) {
			throw new Field.FieldException("Segment "+type+" doesn't exist for smh_multi_org_name=\""+multiOrg+"\"");
		}
		return tentantSegments[x];
	}

	@Override
	public byte[] addSegment(Transaction txn) {
		return getTenantSegment(txn).addSegment(txn);
	}
	
	@Override
	public void visitFields(Field.Visitor fieldVisitor, Transaction txn) {
		getTenantSegment(txn).visitFields(fieldVisitor, txn);
	}

	@Override
	public void print(final StringBuilder sb, final Transaction txn) {
		getTenantSegment(txn).print(sb, txn);
	}

}
