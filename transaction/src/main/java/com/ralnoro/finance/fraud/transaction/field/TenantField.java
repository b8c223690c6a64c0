/*
 * Field inside a tenant-dependent segment type (asserted in the constructor) that, when buildId is
 * positive, refuses access to segments whose received build number is below buildId. The check
 * runs each time the segment bytes are fetched, before any value is read or written.
 * TenantDependentField holds an array of these, one per multiOrg.
 */
package com.ralnoro.finance.fraud.transaction.field;

import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.TenantDependentSegment;
import com.ralnoro.finance.fraud.transaction.TenantSegment;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;
import com.ralnoro.finance.fraud.transaction.util.Utils;

public class TenantField extends Field
{
	private final int buildId;
	public final String[] multiOrgs;
	public final String alias;
	
	public TenantField(SegmentType segmentType, int offset, String name, FieldCodec fieldCodec, String initialValue,
            String alias, boolean locked, int buildId, String[] multiOrgs)
    {
	    super(segmentType, offset, name, fieldCodec, initialValue, locked);

	    assert segmentType.isTenantDependent :  name; 
	    this.buildId = buildId;
	    this.multiOrgs =  (multiOrgs == null ? null : Utils.intern(multiOrgs));
        this.alias = Utils.intern(alias);
    }

	protected byte[] getSegment(Transaction transaction)
	{
		// A null segment is passed back unchecked, so the build-number test only applies when the
		// segment is present.
		byte[] segmentBytes = super.getSegment(transaction);
		if (segmentBytes == null)
			return segmentBytes;
		
		if (buildId > 0)
		{
			//
			// enforce build_num requirements
			//
				
			Segment segment = transaction.getApi().getSegment(segmentType);
			// The build number lives in the TenantSegment; a TenantDependentSegment first resolves
			// the tenant's segment for this transaction. Any other Segment type fails the cast.
			TenantSegment tseg = (TenantSegment) (segment instanceof TenantSegment ? segment : ((TenantDependentSegment)segment).getTenantSegment(transaction));
			int rcvdSegBuildId = tseg.xxx_build_num.decodeInt(transaction); 

			// Example: with buildId 5, a received build_num of 4 throws, while 5 or more passes.
			if (rcvdSegBuildId < buildId)
			{
				throw new FieldException("build_num=" + rcvdSegBuildId + " for segment " + segmentType
								+ " is too old for field " + name + ". build_num must be at least " + buildId + ".");
			}
		}
		
		return segmentBytes;
	} // getSegment()
	
} // class TenantField
