/*
 * Base for fielded bucket aggregations that carry a minimum document count; the no-argument
 * constructor starts it at zero, and only subclasses or this package can change it later.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

abstract class MinDocCountBucketAggregation extends FieldedBucketAggregation
{
    private long minDocCount;

    protected MinDocCountBucketAggregation()
    {
        minDocCount = 0L;
    }

    protected MinDocCountBucketAggregation(String name, String field,
            long minDocCount)
    {
        super(name, field);
        this.minDocCount = minDocCount;
    }

    public long getMinDocCount()
    {
        return minDocCount;
    }

    protected void setMinDocCount(long minDocCount)
    {
        this.minDocCount = minDocCount;
    }
}
