/*
 * Groups metrics for JSON output into two insertion-ordered maps keyed by metric name. In the
 * overall map, a later metric with the same name replaces the earlier one. In the historical map,
 * a same-named metric is merged into the one already stored by appending its timestamp and value
 * pairs. The bulk add methods return this so calls can be chained, and equality covers both maps
 * as well as whatever AnyDTO compares.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto.metrics;

import com.ralnoro.finserv.creditfraud.mapper.dto.AnyDTO;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The Metric list contains overall and historical metrics keyed by name.
 * 
 */

@JsonAutoDetect
@JsonPropertyOrder(value={"version","id","name","overall","historical"})
public class MetricList extends AnyDTO<Void>
{

    private static final long serialVersionUID = 6483553714989018776L;
    
    @JsonProperty("overall")
    private Map<String, Metric> overall;
    
    @JsonProperty("historical")
    private Map<String, Metric> historical;
    
    @JsonProperty("version")
    private int restSchemaVersion = 1;

    public MetricList()
    {
        historical = new LinkedHashMap<String, Metric>();
        overall = new LinkedHashMap<String, Metric>();
    }
    
    public Metric getHistoricalMetric(String name)
    {
        return historical.get(name);
    }
    
    public Map<String, Metric> getHistorical()
    {
        // Callers get a read-only view, so changes must go through addHistorical or setHistorical.
        return Collections.<String, Metric>unmodifiableMap(historical);
    }

    // A null map is ignored, and the current one is kept.
    public void setHistorical(Map<String, Metric> metrics)
    {
        if (metrics != null)
        {
            this.historical = metrics;
        }
    }

    public Metric getOverallMetric(String name)
    {
        return overall.get(name);
    }
    
    // Unlike getHistorical, this returns the live map, which callers can modify.
    public Map<String, Metric>  getOverall()
    {
        return overall;
    }

    // Unlike setHistorical, this stores null as given.
    public void setOverall( Map<String, Metric> overall)
    {
        this.overall = overall;
    }
    
    public MetricList addOverallMetrics(List<Metric> metrics)
    {
        for(Metric metric: metrics)
        {
            addOverall(metric);
        }
        return this;
    }


    public MetricList addOverallMetrics(Metric... metrics)
    {
       for(Metric metric: metrics)
       {
           addOverall(metric);
       }
       return this;
    }
    
    // Null metrics are skipped; the metric's name becomes the key.
    public void addOverall(Metric metric)
    {
        if(metric != null)
        {
            overall.put(metric.getName(),metric);
        }
    }
 
    public MetricList addHistoricalMetrics(List<Metric> metrics)
    {
        for(Metric metric: metrics)
        {
            addHistorical(metric);
        }
        return this;
    }

    public MetricList addHistoricalMetrics(Metric... metrics)
    {
       for(Metric metric: metrics)
       {
           addHistorical(metric);
       }
       return this;
    }
    
    // Merging changes the stored metric and discards the incoming object. addValues skips
    // timestamps already present and throws IllegalArgumentException if the incoming sizes differ.
    // It throws UnsupportedOperationException when the stored metric is a ValueMetric.
    public void addHistorical(Metric metric)
    {
        if(metric != null)
        {
            Metric existMetric = historical.get(metric.getName()); 
            if(existMetric != null)
            {
                existMetric.addValues(metric.getTimestamps(), metric.getValues());
            }
            else
            {
                historical.put(metric.getName(), metric);
            }
        }
     }
    
    // Combines the parent hash with both maps using the multiplier 31, covering the same fields
    // that equals compares.
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((historical == null) ? 0 : historical.hashCode());
        result = prime * result + ((overall == null) ? 0 : overall.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        MetricList other = (MetricList) obj;
        if (historical == null)
        {
            if (other.historical != null)
                return false;
        } else if (!historical.equals(other.historical))
            return false;
        if (overall == null)
        {
            if (other.overall != null)
                return false;
        } else if (!overall.equals(other.overall))
            return false;
        return true;
    }

   
}
