package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON serialization utility class for subclasses of {@link BucketAggregation}.
 */
public class BucketAggregationJson
{
   protected static final String DISPLAY_NAME = "displayName";
   protected static final String KEY = "key";
   protected static final String DOC_COUNT = "doc_count";
   public static boolean isTASRequest;

   protected BucketAggregationJson()
   {
   }

   /**
    * Walks the tree of aggregations and writes them to the JSON body.
    *
    * @param jg The JSON generator.
    * @param aggregations The parent aggregation we are processing.
    * @throws IOException If an exception occurs trying to write to the JSON generator.
    */
   public static void writeAggregations(JsonGenerator jg, Map<String, Aggregation> aggregations)
      throws IOException
   {
      // An empty map writes nothing, not even an empty "aggs" object, and adds nothing to the map.
      if (aggregations.isEmpty())
      {
         return;
      }
      
      // A fresh writer per call, so the aggregations it collects come only from this level.
      BucketAggregationJsonWriter bucketAggregationWriter = new BucketAggregationJsonWriter();

      jg.writeObjectFieldStart("aggs");

      // Every value is cast to BucketAggregation, so this map must hold only bucket aggregations.
      for (Map.Entry<String, Aggregation> entry : aggregations.entrySet())
      {
         jg.writeObjectFieldStart(entry.getKey());
         ((BucketAggregation) entry.getValue()).accept(bucketAggregationWriter, jg);
         jg.writeEndObject();
      }

      jg.writeEndObject();

      // Extra aggregations are added only after the loop, because putting into the map while
      // iterating its entry set would fail. They are not written in this call, but
      // parseAggregations can then match response fields against them by name.
      for (Aggregation aggregation : bucketAggregationWriter.getAggregationsToAdd())
      {
         aggregations.put(aggregation.getName(), aggregation);
      }
   }

   /**
    * Traverses the tree of the JSON and populates a Map of {@link Aggregation} names to {@link Aggregation.Result}.
    * 
    * @param aggregations A Map of {@link Aggregation} names to {@link Aggregation}.
    * @param jp The JSON parser.
    * @return A Map of {@link Aggregation} names to {@link Aggregation.Result}.
    * @throws IOException If an exception occurs trying to parse the JSON.
    */
   public static Map<String, Aggregation.Result> parseAggregations(Map<String, Aggregation> aggregations, JsonParser jp)
      throws IOException
   {
      // Keeps results in the order their names appear in the response.
      Map<String, Aggregation.Result> results = new LinkedHashMap<String, Aggregation.Result>();
      MetricAggregationJsonParser metricAggregationParser = new MetricAggregationJsonParser();
      BucketAggregationJsonParser bucketAggregationParser = new BucketAggregationJsonParser(metricAggregationParser);
      String fieldName = null;

      // The parser must start just inside the aggregations object. Nested objects are consumed
      // whole by parseAggregation, so this END_OBJECT closes that same object.
      while (jp.nextToken() != JsonToken.END_OBJECT)
      {
         switch (jp.getCurrentToken())
         {
            case FIELD_NAME:
               fieldName = jp.getCurrentName();
               break;

            case START_OBJECT:
               Aggregation.Result result = parseAggregation(fieldName, aggregations, metricAggregationParser, bucketAggregationParser, jp);

               // Null means the name was unknown or its parse failed and was logged; either way
               // the name is left out of results.
               if (result != null)
               {
                  results.put(fieldName, result);
               }
               break;

            default:
               // Eat remaining tokens.
         }
      }

      // Runs only after every result has been parsed, because the processor is handed the whole
      // results map.
      postProcessAggregations(aggregations, results, bucketAggregationParser);

      return results;
   }

   /**
    * The parser must be on the START_OBJECT of this aggregation's body. An unknown name has its
    * whole object skipped, so the caller's loop stays at its own level.
    */
   protected static Aggregation.Result parseAggregation(String aggregationName,
                                                        Map<String, Aggregation> aggregations,
                                                        MetricAggregationJsonParser metricAggregationParser,
                                                        BucketAggregationJsonParser bucketAggregationParser,
                                                        JsonParser jp)
      throws IOException
   {
      Aggregation aggregation = aggregations.get(aggregationName);

      if (aggregation == null)
      {
         // Unknown aggregation; skip its contents.
         jp.skipChildren();

         return null;
      }

      return ((BucketAggregation) aggregation).accept(bucketAggregationParser, jp);
   }

   private static void postProcessAggregations(Map<String, Aggregation> aggregations,
                                               Map<String, Aggregation.Result> results,
                                               BucketAggregationJsonParser bucketAggregationParser)
   {
      BucketAggregationPostProcessor processor = new BucketAggregationPostProcessor(results, bucketAggregationParser);

      for (Map.Entry<String, Aggregation> entry : aggregations.entrySet())
      {
         // Unlike the writer, this checks the type, so entries that are not bucket aggregations
         // are skipped here.
         if (entry.getValue() instanceof BucketAggregation)
         {
            ((BucketAggregation) entry.getValue()).accept(processor, null);
         }
      }
   }
}
