/*
 * Reads the hits section of a search response into a HitsPage holding the total hit count and one
 * Hit per entry. parse must be called with the parser on the hits object's START_OBJECT and
 * returns with it on that object's END_OBJECT, and the per-hit helpers likewise consume the object
 * or array they start on. Within a hit, _source and fields both fill the hit's field map and
 * highlight fills its highlighting. inner_hits are read by calling parse again for each named
 * entry.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.parsers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.ralnoro.finserv.common.analysis.data.model.search.Hit;
import com.ralnoro.finserv.common.analysis.data.model.search.HitScore;
import com.ralnoro.finserv.common.analysis.data.model.search.HitsPage;
import com.ralnoro.finserv.common.analysis.data.utils.JsonUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class HitsJsonParser {

    private static final String TOTAL = "total";
    private static final String HITS = "hits";
    private static final String SCORE = "_score";
    private static final String SOURCE = "_source";
    private static final String HIGHLIGHT = "highlight";
    private static final String FIELDS = "fields";

    public static final String INNER_HITS = "inner_hits";

    private HitsJsonParser() {
        // Util
    }

    public static HitsPage parse(JsonParser jp) throws IOException {
        // Stays 0 when no integer keyed value appears, for example when total is given as a plain
        // number.
        long totalHits = 0;
        final List<Hit> hits = new LinkedList<>();
        String fieldName = null;
        while (jp.nextToken() != JsonToken.END_OBJECT) {

            switch (jp.getCurrentToken()) {
            case FIELD_NAME:
                fieldName = jp.getCurrentName();
                break;
            case VALUE_NUMBER_INT:
                // The total object is not skipped, so the loop steps into it and its value field
                // is read here.
                if (fieldName.equals("value")) {
                    totalHits = jp.getLongValue();
                }
                break;
            case VALUE_STRING:
                // This relies on relation being the last key of the total object, so that the next
                // token is that object's END_OBJECT.
                if (fieldName.equals("relation")) {
                    // the relation value itself is not needed; consume the
                    // closing token of the total object so this loop
                    // does not stop there
                    jp.nextToken();
                }
                break;
            case START_ARRAY:
                if (HITS.equals(fieldName)) {
                    parseHits(jp, hits);
                } else {
                    // Arrays other than hits are skipped whole, so their contents never reach this
                    // loop.
                    jp.skipChildren();
                }
                break;
            }
        }
        return new HitsPage(totalHits, 0l, 0l, hits);
    }

    private static void parseHits(JsonParser jp, List<Hit> hits) throws IOException {
        // Each token read here is a hit's START_OBJECT, and parseHit returns on its END_OBJECT, so
        // the next token is either another hit or the closing bracket.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            hits.add(parseHit(jp));
        }
    }

    private static Hit parseHit(JsonParser jp) throws IOException {
        Hit currentHit = new Hit();
        String fieldName = null;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            switch (jp.getCurrentToken()) {
            case FIELD_NAME:
                fieldName = jp.getCurrentName();
                break;
            case VALUE_STRING:
                // String values under keys other than these three are ignored.
                if (fieldName != null) {
                    switch (fieldName) {
                    case "_type":
                        parseHitType(currentHit, jp.getText());
                        break;
                    case "_id":
                        parseHitId(currentHit, jp.getText());
                        break;
                    case "_index":
                        parseHitIndexName(currentHit, jp.getText());
                        break;
                    }
                }
                break;
            case VALUE_NUMBER_FLOAT:
                // Only a decimal score is kept; a score written as an integer or as null leaves
                // the hit without one.
                if (SCORE.equals(fieldName)) {
                    currentHit.setScore(new HitScore(Double.valueOf(jp.getDoubleValue())));
                }
                break;
            case START_OBJECT:
                if (fieldName != null) {
                    switch (fieldName) {
                    case SOURCE:
                        // _source and fields write into the same map, so a key present in both
                        // keeps the value from whichever section comes later in the hit.
                        currentHit.getFields().putAll(JsonUtils.deserializeObject(jp));
                        break;
                    case FIELDS:
                        parseFields(currentHit, jp);
                        break;
                    case HIGHLIGHT:
                        parseHighlighting(currentHit, jp);
                        break;
                    case INNER_HITS:
                        parseInnerHits(currentHit, jp);
                        break;
                    default:
                        // Unknown nested objects are skipped whole so their keys are not mistaken
                        // for hit keys.
                        jp.skipChildren();
                        break;
                    }
                }
                break;
            }
        }
        return currentHit;
    }

    private static void parseHitIndexName(Hit currentHit, String text) {
        currentHit.setIndex(text);
    }

    private static void parseHitType(Hit currentHit, String text) {
        currentHit.setType(text);
    }

    private static void parseHitId(Hit currentHit, String text) {
        currentHit.setId(text);
    }

    private static void parseInnerHits(final Hit currentHit, final JsonParser jp) throws IOException {
        String hitsName = null;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            switch (jp.getCurrentToken()) {
            case FIELD_NAME:
                hitsName = jp.getCurrentName();
                break;
            case START_OBJECT:
                // parse is entered on the named entry's START_OBJECT, not on its inner hits
                // object. It steps into that inner object and stops at its END_OBJECT, which
                // leaves the named entry's own closing brace for the nextToken below.
                final HitsPage innerHits = parse(jp);
                currentHit.getInnerHits().put(hitsName, innerHits);
                jp.nextToken(); // Skips END_OBJECT token for inner hits
                break;
            }
        }
    }

    private static void parseFields(final Hit currentHit, final JsonParser jp) throws IOException {
        String fieldName = null;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            switch (jp.getCurrentToken()) {
            case FIELD_NAME:
                fieldName = jp.getCurrentName();
                break;
            case START_ARRAY:
                final List<Object> values = JsonUtils.deserializeArray(jp);
                // One value is stored unwrapped, several are stored as the list, and an empty
                // array becomes an empty string; so [5] gives 5, [5,6] gives [5,6] and [] gives
                // "".
                if (values.isEmpty()) {
                    currentHit.getFields().put(fieldName, "");
                } else if (values.size() == 1) {
                    currentHit.getFields().put(fieldName, values.get(0));
                } else {
                    currentHit.getFields().put(fieldName, values);
                }
                break;
            }
        }
    }

    private static void parseHighlighting(final Hit currentHit, final JsonParser jp) throws IOException {
        final Map<String, List<String>> highlighting = new LinkedHashMap<>();
        String fieldName = null;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            switch (jp.getCurrentToken()) {
            case FIELD_NAME:
                fieldName = jp.getCurrentName();
                break;
            case START_ARRAY:
                parseHighlighting(fieldName, jp, highlighting);
                break;
            }
        }
        // Replaces any highlighting already on the hit rather than merging with it.
        currentHit.setHighlighting(highlighting);
    }

    @SuppressWarnings("unchecked")
    private static void parseHighlighting(final String fieldName, final JsonParser jp, final Map<String, List<String>> highlighting) throws IOException {
        final List<String> fragments = new LinkedList<>();
        // Non-string entries are dropped, and a field with no string fragments gets no entry at
        // all.
        for (final Object entry : JsonUtils.deserializeArray(jp)) {
            if (entry instanceof String) {
                final String fragment = (String) entry;
                fragments.add(fragment);
            }
        }
        if (!fragments.isEmpty()) {
            highlighting.put(fieldName, fragments);
        }
    }

    /**
     * Removes the field from the map whatever its type. It returns the value as a Long if it was a
     * Long or Integer, and returns null otherwise, including when the field was absent.
     */
    static Long extractTimeValue(final Map<String, Object> fields, String fieldName) {
        final Object fieldValue = fields.remove(fieldName);
        if (fieldValue instanceof Long) {
            return (Long) fieldValue;
        } else if (fieldValue instanceof Integer) {
            return Long.valueOf(((Integer) fieldValue).intValue());
        }

        return null;
    }
}
