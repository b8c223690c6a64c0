/*
 * Provides static JSON helpers built on one shared Jackson JsonFactory that carries an
 * ObjectMapper with alphabetical property ordering. Parsing walks the token stream recursively
 * into LinkedHashMap objects and LinkedList arrays holding String, Integer, Long, Double, Boolean
 * and nested containers. Serialization walks such maps and collections back out through a
 * JsonGenerator, and leaf values go through the factory's mapper. An optional mode puts a
 * backslash before quotes, backslashes and control characters in parsed strings.
 */
package com.ralnoro.finserv.common.analysis.data.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class JsonUtils {

  private static final JsonFactory JSON_FACTORY;

  public static final String CHARSET = "UTF-8";

  static {
    // The mapper becomes the factory's codec, which is what lets writeObject and writeObjectField
    // on generators from this factory serialize arbitrary leaf objects.
    JSON_FACTORY = new JsonFactory(createObjectMapper());
  }

  private JsonUtils() {
  }

  public static ObjectMapper createObjectMapper() {
    return createObjectMapper(Arrays.asList(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY));
  }

  public static ObjectMapper createObjectMapper(List<MapperFeature> features) {
    ObjectMapper mapper = new ObjectMapper();
    for (MapperFeature feature : features) {
      mapper.enable(feature);
    }
    return mapper;
  }

  public static JsonGenerator createJsonGenerator(OutputStream stream) throws IOException {
    return JSON_FACTORY.createJsonGenerator(stream);
  }

  public static JsonGenerator createJsonGenerator(Writer writer) throws IOException {
    return JSON_FACTORY.createJsonGenerator(writer);
  }

  public static JsonParser createJsonParser(InputStream stream) throws IOException {
    return JSON_FACTORY.createJsonParser(stream);
  }

  /**
   * Converts the map by writing it to JSON text and reading that text back as clazz, so its keys
   * must match properties the mapper can bind.
   */
  public static <C> C deserializeObject(ObjectMapper mapper, Map<String, Object> map, Class<C> clazz) throws IOException {
    String json = mapper.writeValueAsString(map);
    return mapper.readValue(json, clazz);
  }

  /**
   * Returns null when the first token is not an object start, for example for "[1,2]", "42" or
   * empty text where nextToken gives null.
   */
  public static Map<String, Object> deserializeObject(String json) throws IOException {
    try (JsonParser parser = JSON_FACTORY.createJsonParser(json)) {
      parser.nextToken();
      if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
        return null;
      }
      return innerDeserializeObject(parser, false);
    }
  }

  public static Map<String, Object> deserializeObjectIncludingEscapeCharacters(String json) throws IOException {
    try (JsonParser parser = JSON_FACTORY.createJsonParser(json)) {
      parser.nextToken();
      if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
        return null;
      }
      return innerDeserializeObject(parser, true);
    }
  }

  /**
   * The caller must already have the parser on START_OBJECT; on return the parser sits on the
   * matching END_OBJECT, or at end of input.
   */
  public static Map<String, Object> deserializeObject(JsonParser parser) throws IOException {
    if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
      return null;
    }
    return innerDeserializeObject(parser, false);
  }

  /**
   * The last FIELD_NAME seen is the key for the next value token. Nested containers recurse and
   * return on their own end token, so this loop resumes with the next field. JSON null and any
   * other unlisted token match no case, so such fields are left out, and a repeated key keeps its
   * first position but takes the later value.
   */
  private static Map<String, Object> innerDeserializeObject(final JsonParser parser, final boolean addEscapeCharacers) throws IOException {
    String fieldName = null;
    Map<String, Object> object = new LinkedHashMap<>();
    while (parser.nextToken() != null && parser.getCurrentToken() != JsonToken.END_OBJECT) {
      switch (parser.getCurrentToken()) {
        case FIELD_NAME: {
          fieldName = parser.getCurrentName();
          break;
        }
        case START_OBJECT: {
          object.put(fieldName, innerDeserializeObject(parser, addEscapeCharacers));
          break;
        }
        case START_ARRAY: {
          object.put(fieldName, innerDeserializeArray(parser, addEscapeCharacers));
          break;
        }
        case VALUE_STRING: {
          object.put(fieldName, deserializeString(parser, addEscapeCharacers));
          break;
        }
        case VALUE_NUMBER_INT: {
          object.put(fieldName, deserializeNumber(parser));
          break;
        }
        case VALUE_TRUE:
        case VALUE_FALSE: {
          object.put(fieldName, parser.getBooleanValue());
          break;
        }
        case VALUE_NUMBER_FLOAT: {
          object.put(fieldName, parser.getDoubleValue());
          break;
        }
      }
    }
    return object;
  }

  /**
   * The buffer has room for the worst case where every character gets a backslash. Example: the
   * text a"b becomes a\"b, while a newline keeps its raw character with a backslash before it
   * rather than turning into n.
   */
  private static String deserializeString(final JsonParser parser, final boolean addEscapeCharacers) throws IOException {

    final String input = parser.getText();
    if (!addEscapeCharacers) {
      return input;
    }

    // Prefix control characters, backslashes and double quotes with a backslash
    final char[] chars = new char[2 * input.length()];
    int ptr = 0;
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      if (c < 32 || c == 92 || c == 34) {
        chars[ptr++] = '\\';
      }
      chars[ptr++] = c;
    }
    return new String(chars, 0, ptr);
  }

  /**
   * Values that fit an int come back as Integer; all other integers go through getLongValue, so
   * callers see Integer or Long.
   */
  private static Number deserializeNumber(final JsonParser parser) throws IOException {
    if (parser.getNumberType() == JsonParser.NumberType.INT) {
      return parser.getIntValue();
    }
    return parser.getLongValue();
  }

  public static List<Object> deserializeArray(final JsonParser parser) throws IOException {
    return innerDeserializeArray(parser, false);
  }

  /**
   * Elements keep input order, and JSON null elements match no case and are dropped.
   */
  private static List<Object> innerDeserializeArray(final JsonParser parser, final boolean addEscapeCharacers) throws IOException {
    List<Object> array = new LinkedList<>();
    while (parser.nextToken() != null && parser.getCurrentToken() != JsonToken.END_ARRAY) {
      switch (parser.getCurrentToken()) {
        case START_OBJECT: {
          array.add(innerDeserializeObject(parser, addEscapeCharacers));
          break;
        }
        case START_ARRAY: {
          array.add(innerDeserializeArray(parser, addEscapeCharacers));
          break;
        }
        case VALUE_STRING: {
          array.add(deserializeString(parser, addEscapeCharacers));
          break;
        }
        case VALUE_NUMBER_INT: {
          array.add(deserializeNumber(parser));
          break;
        }
        case VALUE_TRUE:
        case VALUE_FALSE: {
          array.add(parser.getBooleanValue());
          break;
        }
        case VALUE_NUMBER_FLOAT: {
          array.add(parser.getDoubleValue());
          break;
        }
      }
    }
    return array;
  }

  /**
   * The counter starts at 1 only when the parser is already on START_OBJECT. Otherwise it starts
   * at 0, and exactly one token is read; if that token opens an object, skipping continues to its
   * matching END_OBJECT, but a scalar ends the call at once. Arrays are not counted, though
   * objects nested inside them balance out. The loop also ends at end of input.
   */
  public static void skipTheNextObject(final JsonParser jp) throws IOException {
    int numEndObjectsToSkip = jp.getCurrentToken() == JsonToken.START_OBJECT ? 1 : 0;
    do {
      jp.nextToken();
      if (jp.hasCurrentToken()) {
        switch (jp.getCurrentToken()) {
          case START_OBJECT:
            numEndObjectsToSkip++;
            break;

          case END_OBJECT:
            numEndObjectsToSkip--;
            break;
        }
      }
    } while (jp.hasCurrentToken() && numEndObjectsToSkip > 0);
  }

  /**
   * Uses a fresh alphabetical mapper for each call and returns null when obj does not serialize to
   * a JSON object, for example for a list or a string.
   */
  public static Map<String, Object> serializeObject(Object obj) throws IOException {
    ObjectMapper mapper = createObjectMapper();
    String json = mapper.writeValueAsString(obj);
    return JsonUtils.deserializeObject(json);
  }

  /**
   * The generator is closed in the inner block so its buffered output reaches the writer before
   * toString reads it.
   */
  public static String serializeObject(Map<String, Object> obj) throws IOException {
    try (StringWriter writer = new StringWriter()) {
      try (JsonGenerator jg = JSON_FACTORY.createJsonGenerator(writer)) {
        serializeObject(obj, jg);
      }
      return writer.toString();
    }
  }

  private static void serializeObject(Map<String, Object> obj, final JsonGenerator jg) throws IOException {
    jg.writeStartObject();
    serializeInnerObject(obj, jg);
    jg.writeEndObject();
  }

  /**
   * Writes only the fields, so the caller must already have started an object on jg.
   */
  public static void serializeInnerObject(Map<String, Object> obj, final JsonGenerator jg) throws IOException {
    for (Map.Entry<String, Object> entry : obj.entrySet()) {
      serializeFieldValue(entry.getKey(), entry.getValue(), jg);
    }
  }

  private static void serializeObjectField(String field, Map<String, Object> obj, final JsonGenerator jg) throws IOException {
    jg.writeObjectFieldStart(field);
    for (Map.Entry<String, Object> entry : obj.entrySet()) {
      serializeFieldValue(entry.getKey(), entry.getValue(), jg);
    }
    jg.writeEndObject();
  }

  private static void serializeArrayField(String field, Collection<Object> array, final JsonGenerator jg) throws IOException {
    jg.writeArrayFieldStart(field);
    for (Object value : array) {
      serializeValue(value, jg);
    }
    jg.writeEndArray();
  }

  private static void serializeArray(Collection<Object> array, final JsonGenerator jg) throws IOException {
    jg.writeStartArray();
    for (Object value : array) {
      serializeValue(value, jg);
    }
    jg.writeEndArray();
  }

  /**
   * Map values must have String keys to pass through serializeObject, and anything that is neither
   * a Map nor a Collection, null included, is written by the generator's codec.
   */
  private static void serializeValue(Object value, final JsonGenerator jg) throws IOException {
    if (value instanceof Map) {
      serializeObject((Map<String, Object>) value, jg);
    } else if (value instanceof Collection) {
      serializeArray((Collection<Object>) value, jg);
    } else {
      jg.writeObject(value);
    }
  }

  private static void serializeFieldValue(String field, Object value, final JsonGenerator jg) throws IOException {
    if (value instanceof Map) {
      serializeObjectField(field, (Map<String, Object>) value, jg);
    } else if (value instanceof Collection) {
      serializeArrayField(field, (Collection<Object>) value, jg);
    } else {
      jg.writeObjectField(field, value);
    }
  }

}
