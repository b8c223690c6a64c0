/*
 * Writes the request body for each bucket aggregation as a visitor. writeAggregations opens an
 * object named after the aggregation, calls accept with this writer, and the visit overload for
 * the concrete type delegates to the matching per-type helper to fill that object. The range and
 * date-range helpers also receive this writer and the aggregationsToAdd set; once every entry has
 * been written, writeAggregations copies that set into the aggregation map by name. Write failures
 * are logged, not thrown, so the caller still closes the object and moves on to the next
 * aggregation.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

import com.fasterxml.jackson.core.JsonGenerator;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregationVisitor;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.DateHistogramBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.DateRangeBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.FilteredBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.HistogramBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.NumericalRangeBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BucketAggregationJsonWriter implements BucketAggregationVisitor<Void, JsonGenerator>
{
   private static final Logger LOGGER = LogManager.getLogger(BucketAggregationJsonWriter.class);

   /**
    * Keeps insertion order and drops duplicates by equals, so extra aggregations are merged in the
    * order they were recorded. The set is filled during the visits and read only afterwards, so
    * the caller's map is not changed while its entries are being iterated.
    */
   private final Set<Aggregation> aggregationsToAdd = new LinkedHashSet<Aggregation>();
   private final TermsBucketAggregationJson termsBucketAggregationJson;
   private final FilteredBucketAggregationJson filteredBucketAggregationJson;
   private final NumericalRangeBucketAggregationJson numericalRangeBucketAggregationJson;
   private final HistogramBucketAggregationJson histogramBucketAggregationJson;
   private final DateHistogramBucketAggregationJson dateHistogramBucketAggregationJson;
   private final DateRangeBucketAggregationJson dateRangeBucketAggregationJson;

   public BucketAggregationJsonWriter()
   {
      termsBucketAggregationJson = new TermsBucketAggregationJson();
      filteredBucketAggregationJson = new FilteredBucketAggregationJson();
      numericalRangeBucketAggregationJson = new NumericalRangeBucketAggregationJson();
      histogramBucketAggregationJson = new HistogramBucketAggregationJson();
      dateHistogramBucketAggregationJson = new DateHistogramBucketAggregationJson();
      dateRangeBucketAggregationJson = new DateRangeBucketAggregationJson();
   }

   /**
    * Returns the live set, not a copy; whatever has been recorded in it is what writeAggregations
    * merges.
    */
   Set<Aggregation> getAggregationsToAdd()
   {
      return aggregationsToAdd;
   }

   @Override
   public Void visit(TermsBucketAggregation aggregation, JsonGenerator jg)
   {
      try
      {
         termsBucketAggregationJson.write(aggregation, jg);
      }
      catch (IOException ex)
      {
         handleIOException(aggregation.getClass(), ex);
      }
      
      // As a Void visitor it always returns null, whether or not the write succeeded.
      return null;
   }

   /**
    * Logs at error level with the simple class name, for example "Failed to write
    * HistogramBucketAggregation to stream", and keeps the stack trace.
    */
   private void handleIOException(Class<? extends BucketAggregation> aggregationClass, IOException ex)
   {
      LOGGER.error("Failed to write " + aggregationClass.getSimpleName() + " to stream", ex);
   }

   @Override
   public Void visit(FilteredBucketAggregation aggregation, JsonGenerator jg)
   {
      try
      {
         filteredBucketAggregationJson.write(aggregation, jg);
      }
      catch (IOException ex)
      {
         handleIOException(aggregation.getClass(), ex);
      }
      
      return null;
   }

   @Override
   public Void visit(NumericalRangeBucketAggregation aggregation, JsonGenerator jg)
   {
      try
      {
         // Unlike the terms, filtered, histogram and date-histogram helpers, the range helpers are
         // passed this writer and the shared set; these two calls are the only place in this class
         // where aggregationsToAdd is handed out for filling.
         numericalRangeBucketAggregationJson.write(aggregation, this, jg, aggregationsToAdd);
      }
      catch (IOException ex)
      {
         handleIOException(aggregation.getClass(), ex);
      }
      
      return null;
   }

   @Override
   public Void visit(HistogramBucketAggregation aggregation, JsonGenerator jg)
   {
      try
      {
         histogramBucketAggregationJson.write(aggregation, jg);
      }
      catch (IOException ex)
      {
         handleIOException(aggregation.getClass(), ex);
      }
      
      return null;
   }

   @Override
   public Void visit(DateHistogramBucketAggregation aggregation, JsonGenerator jg)
   {
      try
      {
         dateHistogramBucketAggregationJson.write(aggregation, jg);
      }
      catch (IOException ex)
      {
         handleIOException(aggregation.getClass(), ex);
      }
      
      return null;
   }

   @Override
   public Void visit(DateRangeBucketAggregation aggregation, JsonGenerator jg)
   {
      try
      {
         // Takes the same extra arguments as the numerical-range case, so both range types share
         // one set per writer.
         dateRangeBucketAggregationJson.write(aggregation, this, jg, aggregationsToAdd);
      }
      catch (IOException ex)
      {
         handleIOException(aggregation.getClass(), ex);
      }

      return null;
   }
}
