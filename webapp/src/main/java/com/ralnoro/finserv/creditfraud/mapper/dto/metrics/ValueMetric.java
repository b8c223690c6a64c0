/*
 * Represents a metric holding one current value and one reduced value with a shared timestamp,
 * instead of a series. The series collections inherited from Metric are set to null, and the
 * series mutators throw UnsupportedOperationException. addValue is redirected so that it replaces
 * the single value.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto.metrics;

import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonAutoDetect
@JsonPropertyOrder(value={"version","name","value","reducedValue"})
public class ValueMetric extends Metric
{

    private static final long serialVersionUID = -8344538996920945516L;

    @JsonProperty("value")
    private Number value;

    @JsonProperty("reducedValue")
    private Number reducedValue;

    @JsonProperty("timestamp")
    private Long timestamp;

    @JsonProperty("version")
    private int restSchemaVersion = 1;

    // Calls the parent's setters directly because this class's own overrides throw.
    public ValueMetric()
    {
        super.setTimestamps(null);
        super.setValues(null);
    }

    // Shares the timestamp with setValue, so the later call decides it: setValue(100L, 5) then
    // setReducedValue(200L, 2) leaves the timestamp at 200.
    public void setReducedValue(Long timestamp, Number n)
    {
        reducedValue = n;
        this.timestamp = timestamp;
    }
    
    public void setValue(Long timestamp, Number n)
    {
        value = n;
        this.timestamp = timestamp;
    }

    public Number getValue()
    {
        return value;
    }

    // Leaves the timestamp unchanged.
    public void setValue(Number value)
    {
        this.value = value;
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
    }

    @Override
    public void setValues(List<Number> values)
    {
        throw new UnsupportedOperationException();
    }
    
    // Each call replaces the previous value and timestamp rather than appending.
    @Override
    public void addValue(Long timestamp, Number n)
    {
        setValue(timestamp, n);
    }

    @Override
    public void addValues(Set<Long> timestamps, List<Number> val)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTimestamps(Set<Long> timestamps)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void addTimestamp(Long timestamp)
    {
        throw new UnsupportedOperationException();
    }


    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj);
    }
}
