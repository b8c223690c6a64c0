/*
 * Merges an update JSON tree into a main tree in place, field by field, using strategies stored in
 * the aggregator itself under field names. Nested objects are merged recursively with the same
 * map. Array pairs are combined by a strategy or appended. Any other update field replaces the
 * main value, or first passes through its strategy together with that value.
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
 * Strategies are looked up by the bare field name at every depth, so one stored under "count"
 * applies to a count field in any nested object.
 */
public final class Aggregator extends HashMap<String, AggregateStrategy> implements AggregateStrategy {
    private static final Logger trace = LogManager.getLogger(Aggregator.class);
    private static final long serialVersionUID = 2241164668605690994L;

    public void addStrategy(String path, AggregateStrategy strategy) {
        put(path, strategy);
    }

    public static final class MaxLongValueMergeRule extends BaseAggregateStrategy {

        @Override
        public JsonNode aggregate(JsonNode main, JsonNode update) {
            // Only two value nodes are compared, and a tie keeps main: main 5 and update 9 give 9.
            // Non-numeric text reads as 0 through asLong.
            if (main.isValueNode() && update.isValueNode()) {
                if (main.asLong() >= update.asLong()) {
                    return main;
                } else {
                    return update;
                }
            }
            return main;
        }
    }

    public static final class SumLongValueMergeRule extends BaseAggregateStrategy {

        @Override
        public JsonNode aggregate(JsonNode main, JsonNode update) {
            if (main.isValueNode() && update.isValueNode()) {
                // For example, 3 and 4 give a new numeric node 7. Sums beyond the long range wrap
                // around.
                Long v = main.asLong() + update.asLong();
                return JsonNodeFactory.instance.numberNode(v);
            }
            return main;
        }
    }

    public static final class AppendOnlyObjectArrayMergeRule extends BaseAggregateStrategy {

        @Override
        public ArrayNode aggregate(ArrayNode main, ArrayNode update) {
            // Appends every update element to main in place and keeps duplicates.
            main.addAll(update);
            return main;
        }
    }

    /**
     * Use this rule to avoid duplicate object in results array.
     */
    public static final class AppendUniqueObjectArrayMergeRule extends BaseAggregateStrategy {

        @Override
        public ArrayNode aggregate(ArrayNode main, ArrayNode update) {
            // Keyed by serialized JSON, so duplicates inside update collapse, and objects with the
            // same fields in a different order count as different.
            Map<String, JsonNode> um = new HashMap<>();
            if (update != null) {
                Iterator<JsonNode> uIter = update.iterator();
                while (uIter.hasNext()) {
                    JsonNode node = uIter.next();
                    if (node != null) {
                        um.put(node.toString(), node);
                    }
                }
            }

            Iterator<JsonNode> mIter = main.iterator();
            while (mIter.hasNext()) {
                JsonNode mNode = mIter.next();
                if (mNode != null) {
                    String mString = mNode.toString();
                    JsonNode uNode = um.get(mString);
                    if (uNode != null) {
                        um.remove(mString);
                    }
                }
            }

            // Only update elements with no equal text in main are appended, in HashMap order: main
            // [{"a":1}] with update [{"a":1},{"b":2}] becomes [{"a":1},{"b":2}].
            Collection<JsonNode> nodes = um.values();
            if (nodes != null && !nodes.isEmpty()) {
                main.addAll(nodes);
            }
            return main;
        }
    }

    @Override
    public JsonNode aggregate(JsonNode mainItem, JsonNode updateItem) {
        for (Iterator<String> fi = updateItem.fieldNames(); fi.hasNext();) {
            String fname = fi.next();
            JsonNode cNode = mainItem.get(fname);
            if (cNode != null) {
                if (trace.isDebugEnabled()) {
                    trace.debug(fname + " arr=" + cNode.isArray() + " obj=" + cNode.isObject());
                }
            }
            if (cNode != null && cNode.isObject()) {
                // The nested object changes in place, so main needs no reassignment before the
                // loop moves on.
                cNode = aggregate(cNode, updateItem.get(fname));
                continue;
            }

            if (trace.isDebugEnabled()) {
                trace.debug(fname + " " + mainItem.getClass() + " obj=" + mainItem.isObject() + " arr="
                        + mainItem.isArray());
                trace.debug(fname + " " + updateItem.getClass() + " obj=" + updateItem.isObject() + " arr="
                        + updateItem.isArray());
                trace.debug("->" + mainItem);
                trace.debug("->" + updateItem);
            }

            AggregateStrategy strategy = get(fname);
            JsonNode uC = updateItem.get(fname);
            JsonNode mC = mainItem.get(fname);
            if (mainItem instanceof ObjectNode) {

                if (trace.isDebugEnabled()) {
                    trace.debug("-->" + uC.isArray() + " " + uC);
                }

                if (mC != null) {
                    if (trace.isDebugEnabled()) {
                        trace.debug("-->" + mC.isArray() + " " + mC);
                    }
                }

                // Array fields are merged in place into main's array, by a registered strategy or
                // else by plain append. A strategy that overrides only the JsonNode method gets
                // BaseAggregateStrategy's array method, which returns null and leaves the array as
                // it was.
                if (uC != null && uC.isArray() && mC != null && mC.isArray()) {
                    ArrayNode uA = (ArrayNode) uC;
                    ArrayNode cA = (ArrayNode) mC;
                    ArrayNode node = strategy != null ? strategy.aggregate(cA, uA) : cA.addAll(uA);
                    continue;

                }

                // Fields missing from main are copied from update as they are. With a strategy and
                // an existing value, the result is stored: a SumLongValueMergeRule under "n" turns
                // 3 and 4 into 7.
                if (strategy != null && mC != null) {
                    uC = strategy.aggregate(mC, uC);
                }
                ((ObjectNode) mainItem).put(fname, uC);
            }

        }
        return mainItem;
    }

    public Map<?, ?> aggregate(Map<?, ?> mainItem, Map<?, ?> updateItem) {
        // Converts both maps to trees, merges them and converts the result back to a HashMap,
        // building a new ObjectMapper on each call.
        ObjectMapper mapper = new ObjectMapper();
        JsonNode mainNode = mapper.convertValue(mainItem, JsonNode.class);
        JsonNode updateNode = mapper.convertValue(updateItem, JsonNode.class);
        JsonNode mergeJSON = aggregate(mainNode, updateNode);
        return mapper.convertValue(mergeJSON, HashMap.class);
    }

    @Override
    public ArrayNode aggregate(ArrayNode mainItem, ArrayNode updateItem) {
        // An array has no field names, so the merge loop does nothing and main comes back
        // unchanged.
        return (ArrayNode) aggregate((JsonNode) mainItem, (JsonNode) updateItem);
    }

}
