/*
 * Converts a date histogram aggregation to and from Elasticsearch JSON. write emits the
 * date_histogram definition, followed by any sub-aggregations. parseBucket is called for each
 * bucket object of a response: it turns the numeric key into a from/to pair, whose end comes from
 * the start and the interval via DateTimeUtils.increment, records the label and document count,
 * and recurses into nested sub-aggregations through parseAggregation.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.DateHistogramBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.datetime.ComparableDateTime;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeUtils;

import java.io.IOException;

import org.joda.time.DateTime;

/**
 * JSON serialization utility class for {@link DateHistogramBucketAggregation}.
 */
public final class DateHistogramBucketAggregationJson extends MultiBucketAggregationJson
{
   /**
    * Elasticsearch's formatted form of a bucket key; it only becomes the bucket's description,
    * while the numeric key drives from and to.
    */
   private static final String KEY_AS_STRING = "key_as_string";

   /**
    * Writes into an object the caller has already opened for this aggregation, producing for
    * example {"date_histogram":{"field":...,"interval":...,"min_doc_count":0},"aggs":{...}}; the
    * aggs part is omitted when there are no sub-aggregations.
    */
   void write(DateHistogramBucketAggregation aggregation, JsonGenerator jg)
      throws IOException
   {
      jg.writeObjectFieldStart("date_histogram");

      jg.writeStringField("field", aggregation.getField());
      jg.writeStringField("interval", aggregation.getInterval().asElasticSearchTimeIntervalString());
      jg.writeNumberField("min_doc_count", aggregation.getMinDocCount());

      jg.writeEndObject();

      // This may add entries to the sub-aggregation map, because writeAggregations merges the
      // aggregations collected while writing.
      writeAggregations(jg, aggregation.getSubAggregations());
   }

   @Override
   protected BucketAggregation.Bucket parseBucket(BucketAggregation aggregation,
                                                  MetricAggregationJsonParser metricAggregationParser,
                                                  BucketAggregationJsonParser bucketAggregationParser,
                                                  JsonParser jp)
      throws IOException
   {
      DateHistogramBucketAggregation.Bucket bucket = new DateHistogramBucketAggregation.Bucket();
      // Holds the last field name seen; Jackson reports a name and its value as separate tokens,
      // so each value is matched against this.
      String fieldName = null;

      // Stops at this bucket's own closing brace, so nested objects must be fully consumed in the
      // START_OBJECT case or the loop would end at their brace instead.
      while (jp.nextToken() != JsonToken.END_OBJECT)
      {
         switch (jp.getCurrentToken())
         {
            case FIELD_NAME:
               fieldName = jp.getCurrentName();
               break;

            case VALUE_STRING:
               if (KEY_AS_STRING.equals(fieldName))
               {
                  bucket.setDescription(jp.getText());
               }
               break;

            case VALUE_NUMBER_INT:
               if (KEY.equals(fieldName))
               {
                  long fromMillis = jp.getLongValue();
                  DateTime fromDateTime = DateTimeUtils.parse(fromMillis);
                  // The cast assumes parseBucket is reached only for a
                  // DateHistogramBucketAggregation; any other type here throws ClassCastException.
                  DateTime toDateTime = DateTimeUtils.increment(DateTimeUtils.parse(fromMillis), ((DateHistogramBucketAggregation) aggregation).getInterval());

                  bucket.setFrom(new ComparableDateTime(fromDateTime));
                  bucket.setTo(new ComparableDateTime(toDateTime));
               }
               else if (DOC_COUNT.equals(fieldName))
               {
                  bucket.setHitCount(jp.getLongValue());
               }
               break;

            case VALUE_NUMBER_FLOAT:
               if (KEY.equals(fieldName))
               {
                  // A float key is truncated toward zero, so 1500.9 becomes 1500 ms, and is then
                  // handled like an integer key; a float doc_count is never read.
                  long fromMillis = Double.valueOf(jp.getValueAsDouble()).longValue();
                  DateTime fromDateTime = DateTimeUtils.parse(fromMillis);
                  DateTime toDateTime = DateTimeUtils.increment(DateTimeUtils.parse(fromMillis), ((DateHistogramBucketAggregation) aggregation).getInterval());

                  bucket.setFrom(new ComparableDateTime(fromDateTime));
                  bucket.setTo(new ComparableDateTime(toDateTime));
               }
               break;

            case START_OBJECT:
               Aggregation.Result result = parseAggregation(fieldName,
                                                            aggregation.getSubAggregations(),
                                                            metricAggregationParser,
                                                            bucketAggregationParser,
                                                            jp);

               if (result != null)
               {
                  // Sub-results are keyed by the JSON field name, which parseAggregation also used
                  // to look up the definition; unknown names were skipped and returned null, so
                  // they are not stored.
                  bucket.getSubAggregations().put(fieldName, result);
               }
               break;

            default:
               // Eat other tokens.
         }
      }

      return bucket;
   }
}
