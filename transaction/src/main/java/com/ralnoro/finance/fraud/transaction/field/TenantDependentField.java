/*
 * Stands in for a field whose layout differs by tenant: each call reads the transaction's
 * smh_multi_org_name value, finds it by binary search in multiOrgNames, and forwards the call with
 * the same arguments to the TenantField at the same index. Nothing is cached, so the lookup
 * repeats on every call and the chosen field can differ from one transaction to the next.
 * Position-based queries (getSegment, getRequiredSegment, getLength, getOffset) throw, because no
 * single offset or length applies across tenants. An unset or unknown multiOrg makes every
 * delegating method throw FieldException.
 */
package com.ralnoro.finance.fraud.transaction.field;

import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.ValidationContext;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.util.Arrays;

public class TenantDependentField extends Field
{
	/**
	 * Array of multiOrgNames for which the field is defined. This array is sorted, making a binary search possible.
	 * A multiOrg that is not in this array gets an exception telling the user that the field is not available.
	 */
	public final String[] multiOrgNames;
	
	/**
	 * The actual fields, in the order of multiOrgNames.
	 * tentantFields.length == multiOrgNames.length 
	 */
	private final TenantField[] tentantFields;  
    
    /**
     * Precondition: tf is non-empty, since tf[0] is read, and tf[i] belongs to multiOrgNames[i].
     * The segment type and name come from the first tenant field, and the offset is -1 because the
     * real offset depends on the tenant.
     */
    public TenantDependentField(String[] multiOrgNames, TenantField[] tf)
    {
	    super(tf[0].segmentType, -1, tf[0].name);
        // The binary search in getTenantField needs these names in ascending order, with tf kept
        // in that same order.
        this.multiOrgNames = Utils.intern(multiOrgNames); 
        this.tentantFields = tf; 
    }
	
	protected byte[] getSegment(Transaction txn)
	{
		// Segment bytes depend on which tenant field applies, so callers must go through the
		// delegating accessors below.
		throw new UnsupportedOperationException();
	}

	protected byte[] getRequiredSegment(Transaction transaction)
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Find the field defined for the transaction's multiOrg, to which all methods are delegated
	 */
	private Field getTenantField(Transaction txn)
	{
		// The multiOrg name is read through the transaction's own message API encoding, so that
		// field must be decodable before any tenant field can be reached.
		Field f  = txn.getMessageApiEncoding().smh_multi_org_name;
		String mo = f.decodeTrim(txn);
		// An empty trimmed value means the multiOrg is unset, which is reported apart from an
		// unknown name.
		if (mo.isEmpty())
			throw new FieldException("smh_multi_org_name is not set");
		// Arrays.binarySearch returns the index on an exact, case-sensitive match and a negative
		// insertion point otherwise; e.g. with names {"A","C"}, "C" gives 1 and "B" gives -2.
		int x = Arrays.binarySearch(multiOrgNames, mo);
		
		if (x < 0)
			throw new FieldException("MultiOrg \"" + mo + "\" has no field " + name);
	
		return tentantFields[x];
	} // getTenantField()
	
	
	@Override
	public void decodeWide(Transaction txn, StringBuilder sb)
	{
		getTenantField(txn).decodeWide(txn, sb);
	}

	@Override
	public void decodeHex(Transaction txn, StringBuilder sb)
	{
		getTenantField(txn).decodeHex(txn, sb);
	}

	@Override
	public String decodeTrim(Transaction txn)
	{
		return getTenantField(txn).decodeTrim(txn);
	}

	@Override
	public void decodeTrim(Transaction txn, StringBuilder sb)
	{
		getTenantField(txn).decodeTrim(txn, sb);
	}

	@Override
	public void initialize(Transaction txn)
	{
		// Even initialization needs the multiOrg name already set in txn, because the selected
		// tenant field decides which bytes get initialized.
		getTenantField(txn).initialize(txn);
	}

	@Override
	public boolean isMissing(Transaction txn)
	{
		return getTenantField(txn).isMissing(txn);
	}

	@Override
	public void print(Transaction txn, StringBuilder sb)
	{
		getTenantField(txn).print(txn, sb);
	}

	@Override
	public String print(Transaction txn)
	{
		return getTenantField(txn).print(txn);
	}

	@Override
	public void printValue(StringBuilder sb, Transaction txn)
	{
		getTenantField(txn).printValue(sb, txn);
	}

	@Override
	public void setByteArray(Transaction txn, byte[] source, int offsetInSource)
	{
		// Writes land in the layout of whichever tenant field the current multiOrg selects, so the
		// multiOrg name must be set before any write through this field, or getTenantField throws.
		getTenantField(txn).setByteArray(txn, source, offsetInSource);
	}

	@Override
	public byte getByte(Transaction txn)
	{
		return getTenantField(txn).getByte(txn);
	}

	@Override
	public void setByte(Transaction txn, byte value)
	{
		getTenantField(txn).setByte(txn, value);
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	@Override
	public void encodeText(Transaction txn, CharSequence text)
	{
		getTenantField(txn).encodeText(txn, text);
	}

	@Override
	public long decodeLong(Transaction txn)
	{
		return getTenantField(txn).decodeLong(txn);
	}

	@Override
	public int decodeInt(Transaction txn)
	{
		return getTenantField(txn).decodeInt(txn);
	}

	@Override
	public void encodeLong(Transaction txn, long value)
	{
		getTenantField(txn).encodeLong(txn, value);
	}

	@Override
	public double decodeDouble(Transaction txn)
	{
		return getTenantField(txn).decodeDouble(txn);
	}

	@Override
	public void encodeDouble(Transaction txn, double value)
	{
		getTenantField(txn).encodeDouble(txn, value);
	}

	@Override
	public void encodeMilliTime(Transaction txn, long milliTime)
	{
		getTenantField(txn).encodeMilliTime(txn, milliTime);
	}

	@Override
	public long decodeMilliTime(Transaction txn)
	{
		return getTenantField(txn).decodeMilliTime(txn);
	}

	@Override
	public long getRawBytesAsLong(Transaction txn)
	{
		return getTenantField(txn).getRawBytesAsLong(txn);
	}

	@Override
	public void setRawBytesAsLong(Transaction txn, long value)
	{
		getTenantField(txn).setRawBytesAsLong(txn, value);
	}

	@Override
	public int getLength()
	{
		// Length and offset differ per TenantField, and this method has no transaction from which
		// to choose one.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getOffset()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isValid(Transaction txn, ValidationContext ctx)
	{
		// Validation throws FieldException, rather than returning false, when the multiOrg is
		// unset or has no such field.
		return getTenantField(txn).isValid(txn, ctx);
	}

	@Override
	public void encodeValue(Field sourceField, Transaction txn)
	{
		getTenantField(txn).encodeValue( sourceField, txn);
	}

	@Override
	public boolean hasValue(Transaction txn, String val)
	{
		return getTenantField(txn).hasValue(txn, val);
	}

	@Override
	public boolean hasValue(Transaction txn, byte[] val)
	{
		return getTenantField(txn).hasValue(txn, val);
	}

	@Override
	public void decodeBytes(Transaction txn, byte[] buf, int offsetInBuf)
	{
		getTenantField(txn).decodeBytes(txn, buf, offsetInBuf);
	}

	/**
	 * Deprecated accessors are forwarded the same way as their replacements.
	 */
	@Deprecated
    @Override
	public void getByteArray(Transaction txn, byte[] target, int offsetInTarget)
	{
		getTenantField(txn).getByteArray(txn, target, offsetInTarget);
	}

	@Deprecated
    @Override
	public void setString(Transaction txn, CharSequence text)
	{
		getTenantField(txn).setString(txn, text);
	}

	@Deprecated
    @Override
	public long getLong(Transaction txn)
	{
		return getTenantField(txn).getLong(txn);
	}

	@Deprecated
    @Override
	public void setLong(Transaction txn, long value)
	{
		getTenantField(txn).setLong(txn, value);
	}

	@Deprecated
    @Override
	public double getDouble(Transaction txn)
	{
		return getTenantField(txn).getDouble(txn);
	}

	@Deprecated
    @Override
	public void setDouble(Transaction txn, double value)
	{
		getTenantField(txn).setDouble(txn, value);
	}

	
}
