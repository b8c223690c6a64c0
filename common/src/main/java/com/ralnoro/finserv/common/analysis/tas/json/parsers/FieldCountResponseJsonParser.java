/*
 * Turns a field-count reply into a FieldCountResponse by writing termCount, min and max onto the
 * FieldType objects carried by the originating request. Both parse paths first index those field
 * types by a lookup key, then update the matching entries. One path walks Jackson tokens; the
 * other reads a SampleStatsDto. The response holds only the indexed values, so reply entries for
 * fields that were not requested are dropped, and requested fields missing from the reply keep
 * their previous values. The FieldType instances are changed in place, so the request sees the
 * same updates.
 */
package com.ralnoro.finserv.common.analysis.tas.json.parsers;

import com.fasterxml.jackson.core.JsonParser;
import com.ralnoro.finserv.common.analysis.data.api.json.parsers.ResponseJsonParser;
import com.ralnoro.finserv.common.analysis.data.model.FieldTermCountDto;
import com.ralnoro.finserv.common.analysis.data.model.SampleStatsDto;
import com.ralnoro.finserv.common.analysis.tas.requests.FieldCountRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.FieldCountResponse;
import com.ralnoro.finserv.common.model.domain.FieldType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FieldCountResponseJsonParser extends ResponseJsonParser<FieldCountResponse> {

  private static final String MIN = "min";
  private static final String MAX = "max";
  private static final String TERM_COUNT = "termCount";
  private static final String TERM_NAME = "termName";

  private final FieldCountRequest request;

  public FieldCountResponseJsonParser(FieldCountRequest request) {
    this.request = request;
  }

  @Override
  public FieldCountResponse parse(JsonParser jp) throws IOException {
    Map<String, FieldType> fieldTypeMap = new HashMap<>();
    if (request != null) {
      fieldTypeMap = getFieldTypeMap();
    }

    String fieldName = null;
    FieldType fieldType = null;
    // Parsing starts at the parser's current token, so the caller must have positioned it. A
    // termName string selects the target field, and the numbers that follow apply to it until the
    // next termName. For example, termName AMOUNT, termCount 5, min 1.5 gives setMaxCounts(5) and
    // setMin(1.5) on AMOUNT. An unknown name sets fieldType to null, so its numbers are skipped.
    while (jp.hasCurrentToken()) {
      switch (jp.getCurrentToken()) {
        case FIELD_NAME:
          fieldName = jp.getCurrentName();
          break;
        case VALUE_STRING:
          if (TERM_NAME.equals(fieldName)) {
            String val = jp.getText();
            // The lookup is case-sensitive against keys built in getFieldTypeMap, where custom
            // fields are stored upper-cased.
            fieldType = fieldTypeMap.get(val);
          }
          break;
        case VALUE_NUMBER_INT:
          if (TERM_COUNT.equals(fieldName)) {
            if (fieldType != null) {
              // Jackson's getIntValue throws if the number does not fit in an int.
              fieldType.setMaxCounts(jp.getIntValue());
            }
          } else if (MAX.equals(fieldName)) {
            if (fieldType != null) {
              fieldType.setMax(jp.getNumberValue());
            }
          } else if (MIN.equals(fieldName)) {
            if (fieldType != null) {
              fieldType.setMin(jp.getNumberValue());
            }
          }
          break;
        // Floating-point values are only applied to max and min; a fractional termCount is
        // ignored.
        case VALUE_NUMBER_FLOAT:
          if (fieldType != null) {
            if (MAX.equals(fieldName)) {
              fieldType.setMax(jp.getNumberValue());
            } else if (MIN.equals(fieldName)) {
              fieldType.setMin(jp.getNumberValue());
            }
          }
          break;
        default:
      }
      jp.nextToken();
    }
    return new FieldCountResponse(fieldTypeMap.values());
  }

  @Override
  public FieldCountResponse parse(Object obj) throws IOException {
    if (obj instanceof SampleStatsDto) {
      SampleStatsDto dto = (SampleStatsDto) obj;
      Map<String, FieldType> fieldTypeMap = getFieldTypeMap();
      for (Map.Entry<String, FieldTermCountDto> entries : dto.getTermCounts().entrySet()) {
        FieldType fieldType = fieldTypeMap.get(entries.getKey());
        if (fieldType != null) {
          FieldTermCountDto value = entries.getValue();
          fieldType.setMax(value.getMax());
          fieldType.setMin(value.getMin());
          // The count is narrowed to int with intValue, so a count beyond int range does not keep
          // its value.
          fieldType.setMaxCounts(Long.valueOf(value.getTermCount()).intValue());
        }
      }

      return new FieldCountResponse(fieldTypeMap.values());
    }

    // Any other argument is cast to JsonParser, so an object of a different type fails with
    // ClassCastException.
    return parse((JsonParser) obj);
  }


  private Map<String, FieldType> getFieldTypeMap() {
    Map<String, FieldType> ret = new HashMap<>();
    if (this.request != null) {
      List<FieldType> fieldTypes = this.request.getFieldTypes();
      if (fieldTypes != null) {
        for (FieldType fieldType : fieldTypes) {
          if (fieldType.isCustomField()) {
            // Custom fields are keyed by their upper-cased display name and others by altName; if
            // two field types share a key, the later one replaces the earlier.
            ret.put(fieldType.getDisplayName().toUpperCase(), fieldType);
          } else {
            ret.put(fieldType.getAltName(), fieldType);
          }
        }
      }
    }
    return ret;
  }
}
