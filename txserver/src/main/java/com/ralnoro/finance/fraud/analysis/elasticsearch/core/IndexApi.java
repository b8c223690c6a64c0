package com.ralnoro.finance.fraud.analysis.elasticsearch.core;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRule;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.SortedSet;

import org.joda.time.Period;

/**
 * Index administration. Every method except createIndex reports I/O failures as IOException, while
 * createIndex reports its outcome only through the boolean it returns.
 */
public interface IndexApi {



    /**
     * force-merge the index. Sometimes we need to make sure that it won't update
     * any more, and that we finally get rid of any deleted docs.
     * @param name the name of the index
     * @throws IOException
     */
    void flushIndex(String name) throws IOException;

    /**
     * flush one or more indices
     * @param name
     * @param force
     * @param wait
     * @throws IOException
     */
    void flushIndex(String name,boolean force, boolean wait) throws IOException;


    /**
     * we want to make changes visible &amp; refresh make sure they get updated in the indexPrx
     *
     * @param name the name of the index
     */
    void refreshIndex(String name) throws IOException;

    /**
     * creates an index
     *
     * @param index  the name of the index
     * @param mapping the mapping of the type
     * @param settings the attributes..
     * @return true if index created
     */
    boolean createIndex(String index, Object mapping, Map<String,String> settings);


    /**
     * delete indices
     *
     * @param index the name of the index to delete
     * @throws IOException
     */
    boolean deleteIndices(String... index) throws IOException;

    /**
     * delete index completely, this might ot be on ES.
     * implement for other purposes...
     *
     * @param index the name of the index
     * @param type the type
     * @throws IOException
     */
    boolean destroyIndex(String index, String type) throws IOException ;

    /**
     * get all indices using name
     * @param index the name of the index
     * @param suffix the suffix
     * @return a sorted set
     * @throws IOException
     */
    SortedSet<String> getAllIndices(String index, String suffix) throws IOException ;

    /**
     * deletes period-based indices that are older than the given period days.. for instance, delete all dqs-vw-people- indices older than 45 days
     * @param index the name of the index
     * @param suffix the suffix
     * @param retentionPeriod actually its a duration.
     * @param keep number to keep
     * @throws IOException ;
     */
    void applyRetentionPolicy(String index, String suffix, Period retentionPeriod, int keep) throws IOException ;

    /**
     * purges the database
     * @param possibleIndices the names of the index to get deleted
     * @throws IOException
     */
    void purgeAll(Collection<String> possibleIndices) throws IOException;


    /**
     * Both overloads take the same prefix and template config. They differ only in where the
     * fields come from: rule metric types or schema fields.
     */
    void updateMappings(String prefix, RuntimeRule.RuleMetricType[] metricTypes, ApplicationConfig.TemplateConfig config) throws IOException;
    void updateMappings(String prefix, Map<String, SchemaField> fields, ApplicationConfig.TemplateConfig config) throws IOException;

    /**
     * Returns a boolean. The overloads take either schema attributes or rule metric types with the
     * same template config.
     */
    boolean updateTemplate(Map<String,SchemaField> schemaAttrs,ApplicationConfig.TemplateConfig config) throws IOException;
    boolean updateTemplate(RuntimeRule.RuleMetricType[] metricName,ApplicationConfig.TemplateConfig config) throws IOException;

}
