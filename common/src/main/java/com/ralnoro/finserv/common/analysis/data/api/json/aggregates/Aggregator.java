/*
 * Deep-merges an update JSON tree into a main tree in place, and the class is itself the map from
 * field name to the AggregateStrategy for that field. Walking the update's fields, it recurses
 * where main holds an object and merges arrays when both sides hold one. For any other field it
 * writes the update value, first passing it through the strategy when main already has a value.
 * The nested classes are ready-made max, sum, append and unique-append strategies, and the Map
 * overload wraps the tree merge for plain maps.
 */
package com.ralnoro.finserv.common.analysis.data.api.json.aggregates;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Merges JSON trees field by field, using the strategy registered for a field name
 */
public final class Aggregator extends HashMap<String, AggregateStrategy> implements AggregateStrategy
{
    private static final Logger trace  = LogManager.getLogger(Aggregator.class);
	private static final long serialVersionUID = 2241164668605690994L;

	/**
	 * Keys are bare field names, matched at any depth because lookup uses fieldName and not a
	 * path. Adding a name again replaces the earlier strategy.
	 */
	public void addStrategy(final String path, final AggregateStrategy strategy)
	{
		put(path, strategy);
	}
	
    /**
     * Aggregate numeric values, calculate maximum
     */
    public static final class MaxLongValueMergeRule extends BaseAggregateStrategy 
    {
        public JsonNode aggregate(final JsonNode n1, final JsonNode n2)
        {
            if (n1.isValueNode() && n2.isValueNode())
            {
                // A tie keeps n1. Non-numeric text reads as 0 through asLong, so "abc" against 5
                // returns 5.
                if ( n1.asLong() >= n2.asLong() )
                {
                    return n1;
                }
                return n2;
            }
            // If either side is an object or an array, the main value is kept.
            return n1;
        }
    }

    /**
     * Aggregate numeric values, calculate sum
     */
    public static final class SumLongValueMergeRule extends BaseAggregateStrategy 
    {
        public JsonNode aggregate(final JsonNode n1,final JsonNode n2)
        {
            if (n1.isValueNode() && n2.isValueNode())
            {
                // For example, 3 and 4 give a new node holding 7.
                final Long value = n1.asLong() + n2.asLong();
                return JsonNodeFactory.instance.numberNode(value);
            }
            return n1;
        }
    }

    /**
     * Merge array of JSON Objects, always append
     */
    public static final class AppendOnlyObjectArrayMergeRule extends BaseAggregateStrategy
    {
        public ArrayNode aggregate(final ArrayNode n1,final ArrayNode n2)
        {
            // Mutates and returns n1, so the caller's main array grows, and duplicates are kept.
            n1.addAll(n2);
            return n1;
        }
    }

    /**
     * Merge array of JSON Objects, appending only update elements not already present
     */
    public static final class AppendUniqueObjectArrayMergeRule extends BaseAggregateStrategy
    {
        public ArrayNode aggregate(final ArrayNode n1, final ArrayNode n2)
        {
            final Map<String, JsonNode> objectMap = new HashMap<>();
            // Index update elements by their JSON text
            if (n2 != null)
            {
                for (final JsonNode node : n2)
                {
                    if (node != null)
                    {
                        objectMap.put(node.toString(), node);
                    }
                }
            }

            for (final JsonNode node : n1)
            {
                if (node != null)
                {
                    String objectKey = node.toString();
                    JsonNode jsonNode = objectMap.get(objectKey);
                    if (jsonNode != null)
                    {
                        objectMap.remove(objectKey);
                    }
                }
            }

            // Elements are compared by their JSON text, and the leftovers are added in HashMap
            // order, not in update order. Duplicates inside the update collapse to one, while
            // duplicates already in main stay. For example, main [1,2] and update [2,3,3] give
            // [1,2,3].
            final Collection<JsonNode> values = objectMap.values();
            if (values != null && !values.isEmpty())
            {
                n1.addAll(values);
            }
            return n1;
        }
    }
    
    
    public JsonNode aggregate(final JsonNode mainItem, final JsonNode updateItem)
    {
        // Only fields present in update are visited, so fields found only in main stay as they
        // are. fieldNames is empty for non-object nodes, so in that case main is returned
        // untouched.
        Iterator<String> names = updateItem.fieldNames();
        while (names.hasNext())
        {
            String fieldName = names.next();

            JsonNode jsonNode = mainItem.get(fieldName);
            if ( jsonNode != null && trace.isDebugEnabled())
            {
                trace.debug(fieldName + " arr=" + jsonNode.isArray() + " obj=" +jsonNode.isObject());
            }
            if (jsonNode != null &&
                    jsonNode.isObject())
            {
                // The return value is ignored. If the update's value here is not an object, it has
                // no field names and the main object stays as it is: main {a:{x:1}} with update
                // {a:5} keeps {x:1}.
                aggregate(jsonNode, updateItem.get(fieldName));
            }
            else
            {
                if ( trace.isDebugEnabled())
                {
                    trace.debug(fieldName +" "+mainItem.getClass()+ " obj="+mainItem.isObject()+" arr="+mainItem.isArray());
                    trace.debug(fieldName +" "+updateItem.getClass()+ " obj="+updateItem.isObject()+" arr="+updateItem.isArray());
                    trace.debug("->"+mainItem);
                    trace.debug("->"+updateItem);
                }

                final AggregateStrategy strategy = get(fieldName);
                JsonNode updateValueNode = updateItem.get(fieldName);
                JsonNode mainValueNode = mainItem.get(fieldName);
                // Only an ObjectNode main can receive values, and for any other main node the
                // field is skipped.
                if (mainItem instanceof ObjectNode)
                {
                    if ( trace.isDebugEnabled())
                    {
                        trace.debug("-->"+updateValueNode.isArray() + " "+updateValueNode);
                    }
                    if ( mainValueNode!=null && trace.isDebugEnabled())
                    {
                        trace.debug("-->"+mainValueNode.isArray() + " "+mainValueNode);
                    }
                    if (updateValueNode != null && updateValueNode.isArray() &&
                            mainValueNode != null && mainValueNode.isArray() )
                    {
                        // A registered strategy's array method decides the merge; with no
                        // strategy, the update elements are appended. The result is discarded, so
                        // a strategy takes effect only by changing mainArr itself.
                        final ArrayNode updateArr = (ArrayNode) updateValueNode;
                        final ArrayNode mainArr = (ArrayNode) mainValueNode;

                        // arrays are merged in place
                        final ArrayNode node = strategy!=null?strategy.aggregate(mainArr, updateArr):mainArr.addAll(updateArr);
                    }
                    else
                    {
                        // For example, with SumLongValueMergeRule on a count field, main 3 and
                        // update 4 store 7. With no strategy or no main value, the update value
                        // simply overwrites or adds the field.
                        if ( strategy != null && mainValueNode != null)
                        {
                            // The strategy runs only when main has the field, and whatever the
                            // strategy returns becomes the new value.
                            updateValueNode = strategy.aggregate(mainValueNode, updateValueNode);
                        }
                        ((ObjectNode) mainItem).put(fieldName, updateValueNode);
                    }
                }
            }
        }
        return mainItem;
    }
    
    public Map<?,?> aggregate(final Map<?,?> mainItem, final Map<?,?> updateItem)
    {
        // Nested maps become object nodes and merge recursively, and lists become arrays that
        // follow the array rules.
        ObjectMapper mapper = new ObjectMapper();
        
        JsonNode mainNode = mapper.convertValue(mainItem, JsonNode.class);
        JsonNode updateNode = mapper.convertValue(updateItem, JsonNode.class);
        
        JsonNode mergeJSON = aggregate(mainNode, updateNode);
        
        return mapper.convertValue(mergeJSON, HashMap.class);
    }

    @Override
    public ArrayNode aggregate(ArrayNode mainItem, ArrayNode updateItem) 
    {
        return (ArrayNode) aggregate((JsonNode)mainItem,(JsonNode) updateItem);
    }




}
