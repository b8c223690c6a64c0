/*
 * Holds a named series of values, each paired with a timestamp, for JSON output. The timestamps
 * live in an insertion-ordered set and the values in a list. addValue and addValues append to both
 * together, so the nth value belongs to the nth timestamp. A repeated timestamp drops its value,
 * so the first value added for a timestamp is the one kept.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto.metrics;

import com.ralnoro.finserv.creditfraud.mapper.dto.AnyDTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The Metric maps the current CreditFraud Metric object to a JSON Object String
 */

@JsonAutoDetect
@JsonPropertyOrder(value={"version","id","name","values"})
public class Metric extends AnyDTO<Void>
{
    private static final long serialVersionUID = -6243915108764191773L;

    @JsonProperty("values")
    private List<Number> values;

    @JsonProperty("timestamps")
    private Set<Long> timestamps;

    // Written to JSON as the version property, starting at 1.
    @JsonProperty("version")
    private int restSchemaVersion = 1;

    public Metric()
    {
        values = new ArrayList<Number>();
        timestamps = new LinkedHashSet<Long>();
    }

    public List<Number> getValues()
    {
        return values;
    }

    public void setValues(List<Number> values)
    {
        this.values = values;
    }
    
    // Recreates either collection if it was set to null, then stores the value only if the
    // timestamp is new.
    public void addValue(Long timestamp, Number n)
    {
        if(values == null)
        {
            setValues(new ArrayList<Number>());
        }
        
        if(timestamps == null) 
        {
            setTimestamps(new LinkedHashSet<Long>());
        }
        if(timestamps.add(timestamp))
        {
            values.add(n);
        }
    }
    
    // Both inputs must be the same size; three timestamps with two values throw
    // IllegalArgumentException before anything is added. Pairs are then walked in the set's
    // iteration order.
    public void addValues(Set<Long> timestamps, List<Number> val)
    {
        if(timestamps.size() == val.size())
        {
            if(values == null)
            {
                setValues(new ArrayList<Number>());
            }
            
            if(this.timestamps == null)
            {
                setTimestamps(new LinkedHashSet<Long>());
            }
            Iterator<Number> it = val.iterator();
            for(Long t : timestamps)
            {
                Number n = it.next();
                if(this.timestamps.add(t))
                {
                    values.add(n);
                }
            }
        }
        else
        {
            throw new IllegalArgumentException(getName() + " failed size check " + timestamps + " " + val);
        }
    }

    public Set<Long> getTimestamps()
    {
        return timestamps;
    }

    public void setTimestamps(Set<Long> timestamps)
    {
        this.timestamps = timestamps;
    }
    
    // Adds a timestamp with no value and, unlike addValue, does not create the set when it is
    // null.
    public void addTimestamp(Long timestamp)
    {
        timestamps.add(timestamp);
    }

    // Equality and hashing come from AnyDTO; the values and timestamps held here are not compared.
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
