// Stand-in for the vendor REST platform's collection body (com.ralnoro.commons.rest.util.ResourceCollection):
// a JSON bean with the items of one page, paging numbers, links and the item media type.
package com.ralnoro.commons.rest.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ralnoro.commons.rest.links.Links;

public class ResourceCollection<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<T> items;
    private final Long start;
    private final Integer limit;
    private final Long count;
    private final Links links;
    private final String itemMediaType;
    private final String name;
    private Integer total;
    private Double percent;

    public ResourceCollection(Collection<? extends T> items, Number start, Number limit, Number count, Links links,
            String itemMediaType, String name) {
        this.items = items == null ? new ArrayList<T>() : new ArrayList<T>(items);
        this.start = start == null ? null : start.longValue();
        this.limit = limit == null ? null : limit.intValue();
        this.count = count == null ? null : count.longValue();
        this.links = links;
        this.itemMediaType = itemMediaType;
        this.name = name;
    }

    public List<T> getItems() { return items; }
    public Long getStart() { return start; }
    public Integer getLimit() { return limit; }
    public Long getCount() { return count; }
    public Links getLinks() { return links; }
    public String getAccept() { return itemMediaType; }
    public String getName() { return name; }
    /** Number of matches over the whole search (the analysis server fills it); null when not known. */
    public Integer getTotal() { return total; }
    public void setTotal(Integer total) { this.total = total; }
    /** count as a percentage of total (the analysis server fills it); null when not known. */
    public Double getPercent() { return percent; }
    public void setPercent(Double percent) { this.percent = percent; }
}
