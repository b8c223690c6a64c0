package com.ralnoro.finserv.rest.response;

import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class that extracts values from an Elastic Search response.
 */
public class SearchResponse {
    private Map<String, ?> value;

    /**
     * Constructs a new SearchResponse.
     * @param value The results of an Elastic Search query.
     */
    public SearchResponse(Map<String, ?> value) {
        this.value = value;
    }

    /**
     * Return list of fields with that pre-defined name.
     *
     * @param name pre-defined name
     * @param limit Max size of returned list
     * @return A list of values as strings.
     */
    public List<String> getItemsByName(String name, int limit) {
        List<String> ret = new ArrayList<String>();

        List<Map<String, ?>> items = getItems();
        if (items != null) {
            for (Map<String, ?> map : items) {
                Object object = map.get(name);

                // Entries with a missing or null field are skipped and do not count toward the
                // limit.
                if (object != null) {
                    ret.add(String.valueOf(object));
                    // The limit is checked only after an add, so a limit of zero or less still
                    // returns one value if any is found.
                    if (ret.size() >= limit) {
                        return ret;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns a list of TransactionUniqueKey objects constructed
     * from each map in the response.
     *
     * @param limit Max size of returned list
     * @param partitionKey Partition key set on each returned key
     * @return This response's transaction keys.
     */
    public List<TransactionUniqueKey> getTransactionUniqueKeys(int limit, String partitionKey) {
        List<TransactionUniqueKey> ret = new ArrayList<TransactionUniqueKey>();
        List<Map<String, ?>> items = getItems();
        if (items != null) {
            for (Map<String, ?> map : items) {
                TransactionUniqueKey ukey = TransactionUniqueKey.valueOf(map, new String[] {"yyyy-MM-dd HH:mm:ss.SS"},
                        true);
                // Maps that yield no key are skipped and do not count toward the limit. Every
                // returned key gets the same partition key.
                if (ukey != null) {
                    ukey.setPartitionKey(partitionKey);
                    ret.add(ukey);

                    if (ret.size() >= limit) {
                        return ret;
                    }
                }
            }

        }
        return ret;
    }

    /**
     * Returns a java.util.List containing maps with results for an Elasticsearch result set.
     * Only the first query in the response is read.
     * @return A list containing maps with results.
     */
    public List<Map<String, ?>> getItems() {
        // Returns null rather than an empty list when there is no value, the map is empty, the
        // first entry is null or it has no "items" key. Both getters above check for this.
        List<Map<String, ?>> items = null;
        if (value == null) {
            return null;
        }
        
        Set<String> querySet = value.keySet();
        Map<String, List<Map<String, ?>>> queryResult = null;
        Iterator iterator = querySet.iterator();
        // Only the first key is read, and which key that is follows the map's own iteration order.
        // Its value must be a map, but the elements of its "items" list are not type-checked until
        // they are used.
        if (iterator.hasNext()) {
            String query = (String) iterator.next();
            queryResult = (Map<String, List<Map<String, ?>>>) value.get(query);
        }
        
        if (queryResult != null) {
            items = queryResult.get("items");
        }
        return items;
    }
}
