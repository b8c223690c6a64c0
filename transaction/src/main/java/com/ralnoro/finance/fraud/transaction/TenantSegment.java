/*
 * A tenant-specific segment layout that records a positive build id and, on construction, finds
 * the first field whose name ends in "_build_num", throwing a RuntimeException that lists the
 * fields if there is none; the build id and tenant-type checks are assertions only.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.Field;

import java.util.Arrays;

public class TenantSegment extends Segment {
	
	public final int buildId;
	
	public final Field xxx_build_num;
	
	private static Field find(Field[] fields, String suffix) {
		for(Field f : fields) {
			if(f.name.endsWith("_build_num")) return f;
		}
		throw new RuntimeException("no field with suffix "+suffix+" found in: "+Arrays.toString(fields));
	}
	
	TenantSegment(String identifier, SegmentType type, Field[] fields, int buildId) {
		super(identifier, type, fields);
		assert buildId > 0 : type;
		assert type.isTenantDependent : type;
		this.buildId = buildId;
		this.xxx_build_num = find(fields, "_build_num");
	}

}
