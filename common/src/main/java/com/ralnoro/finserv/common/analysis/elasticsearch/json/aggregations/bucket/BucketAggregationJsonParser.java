/*
 * Parses the bucket-aggregation parts of an Elasticsearch search response by acting as a visitor.
 * Each accept call on a bucket aggregation lands in the visit overload for its concrete type,
 * which passes the parser, positioned at that aggregation's object, to the matching per-type
 * helper. The helper also gets this visitor and the shared metric parser, so bucket and metric
 * sub-aggregations nested in its buckets are parsed through the same objects. Read failures are
 * not rethrown: they are logged and the visit yields null, which parseAggregations and parseBucket
 * treat as a missing result and leave out of their maps.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

import com.fasterxml.jackson.core.JsonParser;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregationVisitor;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.DateHistogramBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.DateRangeBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.FilteredBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.HistogramBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.NumericalRangeBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class BucketAggregationJsonParser implements BucketAggregationVisitor<BucketAggregation.Result, JsonParser>
{
   private static final Logger LOGGER = LogManager.getLogger(BucketAggregationJsonParser.class);

   /**
    * Supplied by the caller; in parseAggregations one metric parser and one bucket parser are
    * built per call and handed together into every nested parse.
    */
   private final MetricAggregationJsonParser metricAggregationParser;
   /**
    * The parser owns one helper per bucket type, built in the constructor and reused for every
    * aggregation of that type it visits, nested ones included.
    */
   private final FilteredBucketAggregationJson filteredBucketAggregationJson;
   private final TermsBucketAggregationJson termsBucketAggregationJson;
   private final NumericalRangeBucketAggregationJson numericalRangeBucketAggregationJson;
   private final HistogramBucketAggregationJson histogramBucketAggregationJson;
   private final DateHistogramBucketAggregationJson dateHistogramBucketAggregationJson;
   private final DateRangeBucketAggregationJson dateRangeBucketAggregationJson;

   BucketAggregationJsonParser(MetricAggregationJsonParser metricAggregationParser)
   {
      this.metricAggregationParser = metricAggregationParser;
      filteredBucketAggregationJson = new FilteredBucketAggregationJson();
      termsBucketAggregationJson = new TermsBucketAggregationJson();
      numericalRangeBucketAggregationJson = new NumericalRangeBucketAggregationJson();
      histogramBucketAggregationJson = new HistogramBucketAggregationJson();
      dateHistogramBucketAggregationJson = new DateHistogramBucketAggregationJson();
      dateRangeBucketAggregationJson = new DateRangeBucketAggregationJson();
   }

   /**
    * Returns the same instance this parser uses for parsing, so code that is given the parser,
    * such as the BucketAggregationPostProcessor built with it in postProcessAggregations, reaches
    * the same date-range helper.
    */
   DateRangeBucketAggregationJson getDateRangeBucketAggregationJson()
   {
      return dateRangeBucketAggregationJson;
   }

   /**
    * Works like the date-range getter, for the numerical-range helper.
    */
   NumericalRangeBucketAggregationJson getNumericalRangeBucketAggregationJson()
   {
      return numericalRangeBucketAggregationJson;
   }

   @Override
   public BucketAggregation.Result visit(FilteredBucketAggregation aggregation, JsonParser jp)
   {
      try
      {
         // On success the helper's result is returned directly; only the IOException path falls
         // through to the null return below.
         return filteredBucketAggregationJson.parse(aggregation, metricAggregationParser, this, jp);
      }
      catch (IOException ex)
      {
         // The exception is not rethrown, so the caller gets null and the JsonParser stays
         // wherever the failed read left it.
         handleIOException(aggregation.getClass(), ex);
      }

      return null;
   }

   @Override
   public BucketAggregation.Result visit(TermsBucketAggregation aggregation, JsonParser jp)
   {
      try
      {
         return termsBucketAggregationJson.parse(aggregation, metricAggregationParser, this, jp);
      }
      catch (IOException ex)
      {
         handleIOException(aggregation.getClass(), ex);
      }
      
      return null;
   }

   @Override
   public BucketAggregation.Result visit(NumericalRangeBucketAggregation aggregation, JsonParser jp)
   {
      try
      {
         return numericalRangeBucketAggregationJson.parse(aggregation, metricAggregationParser, this, jp);
      }
      catch (IOException ex)
      {
         handleIOException(aggregation.getClass(), ex);
      }
      
      return null;
   }

   @Override
   public BucketAggregation.Result visit(HistogramBucketAggregation aggregation, JsonParser jp)
   {
      try
      {
         return histogramBucketAggregationJson.parse(aggregation, metricAggregationParser, this, jp);
      }
      catch (IOException ex)
      {
         handleIOException(aggregation.getClass(), ex);
      }
      
      return null;
   }

   @Override
   public BucketAggregation.Result visit(DateHistogramBucketAggregation aggregation, JsonParser jp)
   {
      try
      {
         return dateHistogramBucketAggregationJson.parse(aggregation, metricAggregationParser, this, jp);
      }
      catch (IOException ex)
      {
         handleIOException(aggregation.getClass(), ex);
      }
      
      return null;
   }

   @Override
   public BucketAggregation.Result visit(DateRangeBucketAggregation aggregation, JsonParser jp)
   {
      try
      {
         return dateRangeBucketAggregationJson.parse(aggregation, metricAggregationParser, this, jp);
      }
      catch (IOException ex)
      {
         handleIOException(aggregation.getClass(), ex);
      }

      return null;
   }

   /**
    * Logs at error level with the simple class name, for example "Failed to parse
    * TermsBucketAggregation from stream", and passes the exception so its stack trace is kept.
    */
   private void handleIOException(Class<? extends BucketAggregation> aggregationClass, IOException ex)
   {
      LOGGER.error("Failed to parse " + aggregationClass.getSimpleName() + " from stream", ex);
   }
}
