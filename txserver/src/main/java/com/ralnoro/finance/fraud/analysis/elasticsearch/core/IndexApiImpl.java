/*
 * Manages Elasticsearch indices and index templates through the wrapped REST client's indices API:
 * it flushes, refreshes and deletes indices, replaces templates, adds mapping fields and applies a
 * time-based retention policy. Retention depends on index names shaped prefix-YYYY.MM.dd.HHmmss.
 * getAllIndices lists the siblings of a prefix, applyRetentionPolicy reads the timestamps from
 * their names, and the ones outside the window go to purgeAll, which calls deleteIndices. Template
 * and mapping updates both build nested settings from the flat properties of
 * TemplateConfig.getMappingProperties and read them back under the "settings" and "mappings" keys.
 * The client is the only state the instance holds.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.core;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.RestClients;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.client.indices.GetMappingsResponse;
import org.elasticsearch.client.indices.IndexTemplatesExistRequest;
import org.elasticsearch.client.indices.PutIndexTemplateRequest;
import org.elasticsearch.client.indices.PutMappingRequest;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.XContentType;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.springframework.util.Assert;

/**
 * Executes Elastic Search Index API operations.
 */
public class IndexApiImpl implements IndexApi {

    private static final Logger log = LogManager.getLogger(IndexApiImpl.class);

    /** Splits an index name into its prefix and trailing numeric ordinal. */
    private static final Pattern pattern = Pattern.compile("^(.*?)-(\\d+)$");

    /** REST client to execute Elastic Search API operations. */
    private final RestClients.ElasticsearchRestClient client;

    private static final String PROPERTIES = "properties";
    private static final String TYPE = "type";

    /**
     * Rejects a null client at construction, so every later call can use it without a null check.
     */
    public IndexApiImpl(RestClients.ElasticsearchRestClient client) {
        Assert.notNull(client, "Client must not be null");
        this.client = client;
    }


    @Override
    public void flushIndex(String index) throws IOException {
        flushIndex(index, false, false);
    }

    @Override
    public void flushIndex(String index, boolean force, boolean waitIfOngoing) throws IOException {
        FlushRequest request = new FlushRequest(index);

        // Any ElasticsearchException is caught and only a not-found status is logged, so a missing
        // index or any other server-side error does not reach the caller; an IOException from the
        // transport still propagates.
        try {
            client.rest().indices().flush(request, RequestOptions.DEFAULT);
        } catch (ElasticsearchException e) {
            if (e.status() == RestStatus.NOT_FOUND)
                log.error(e.getMessage()+": index not found", e);
        }
    }

    @Override
    public void refreshIndex(String index) throws IOException {
        // Same error handling as flushIndex: every ElasticsearchException is swallowed and only a
        // not-found status is logged.
        try {
            RefreshRequest request = new RefreshRequest(index);
            client.rest().indices().refresh(request, RequestOptions.DEFAULT);
        } catch (ElasticsearchException e) {
            if (e.status() == RestStatus.NOT_FOUND)
                log.error(e.getMessage()+": index not found", e);
        }
    }

    @Override
    @Deprecated
    public boolean createIndex(String index, Object settings, Map<String,String> mappings) {
        return false;
    }

    @Override
    public boolean deleteIndices(String ... indices) throws IOException {
        // Stays false unless the cluster acknowledges the deletion; an unacknowledged response or
        // any caught ElasticsearchException returns false.
        boolean ret = false;
        // Deleting an index
        DeleteIndexRequest request = new DeleteIndexRequest(indices);

        try {
            AcknowledgedResponse response =
                    client.rest().indices().delete(request, RequestOptions.DEFAULT);

            if (!response.isAcknowledged()) {
                log.warn("retention delete index operation was not acknowledged");
            } else {
                ret = true;
            }
        } catch (ElasticsearchException e) {
            if (e.status() == RestStatus.NOT_FOUND)
                log.error(e.getMessage()+": index not found", e);
        }

        return ret;
    }

    @Override
    public boolean destroyIndex(String templateName, String indexTemplateName) throws IOException {
        boolean ret = false;

        // Deletes the index named by indexTemplateName first, then the template, and returns true
        // if either step was acknowledged. Errors from the index deletion are swallowed by
        // deleteIndices, but an exception from the template deletion propagates.
        ret = ret || deleteIndices(indexTemplateName);

        // Deleting an template
        DeleteIndexTemplateRequest request = new DeleteIndexTemplateRequest(templateName);
        // Synchronous execution
        AcknowledgedResponse response = client.rest().indices().deleteTemplate(request, RequestOptions.DEFAULT);

        if (response.isAcknowledged()) {
            ret = true;
        }

        return ret;
    }


    @Override
    public SortedSet<String> getAllIndices(String index, String concreteIndex) throws IOException {
        // TreeSet keeps names in lexical order, so for equal-width timestamp suffixes the oldest
        // index comes first and the newest is last().
        final TreeSet<String> indices = new TreeSet<>();

        // When index is null or equals concreteIndex, no request is made and the empty set is
        // returned.
        if (index != null && !index.equals(concreteIndex)) {
            String allIndices = index + "-*";
            GetIndexRequest request = new GetIndexRequest(allIndices);
            // Ignores unavailable indices, lets the wildcard match nothing without error, and
            // expands to both open and closed indices, so closed old indices are listed too.
            request.indicesOptions(IndicesOptions.fromOptions(true, true, true, true));

            GetIndexResponse getIndexResponse = client.rest().indices().get(request, RequestOptions.DEFAULT);
            log.debug("Found {} indices", getIndexResponse.getIndices().length);

            for (String s : getIndexResponse.getIndices()) {
                // Dots are stripped before matching; for example "txn-1.2.3" becomes "txn-123",
                // with group 1 "txn" and group 2 "123". A prefix that itself contains dots
                // therefore never equals group 1, and none of its indices are listed.
                Matcher m = pattern.matcher(getOrdinalAsString(s));
                if (m.matches()) {
                    if (index.equals(m.group(1))) {
                        // exclude the concrete index
                        if (!s.equals(concreteIndex)) indices.add(s);
                    }
                }
            }
        }

        return indices;
    }


    /** Removes the '.' characters from an index name so its ordinal can be read as a number. */
    private String getOrdinalAsString(String anIndex) {
        return anIndex.replaceAll("\\.", "");
    }


    @Override
    public void applyRetentionPolicy(String index, String concreteIndex, Period retentionPeriod, int minimumToKeep) throws IOException {

        if (index != null && !index.equals(concreteIndex)) {
            SortedSet<String> indices = getAllIndices(index, concreteIndex);

            if (indices.isEmpty()) {
                log.info("no indices found, retention policy skipped");
                return;
            }

            // A minimumToKeep of zero or less disables this check. With minimumToKeep 3 and
            // exactly 3 siblings, nothing is deleted.
            if (minimumToKeep > 0 && indices.size() <= minimumToKeep) {
                log.info("{} indices found, not enough for retention policy ({}),  skipped", indices.size(), minimumToKeep);
                return;
            }

            log.info("candidates for deletion = {}", indices);

            // With no concrete index, the lexically last sibling becomes the reference index and
            // also stays in the candidate set, where its own delta is 0.
            if (concreteIndex == null) concreteIndex = indices.last();

            // The text after "prefix-" must parse as YYYY.MM.dd.HHmmss, otherwise DateTime.parse
            // throws an IllegalArgumentException and no index is deleted.
            String dtStr = concreteIndex.substring((index + "-").length());
            DateTime latestDt = DateTime.parse(dtStr, DateTimeFormat.forPattern("YYYY.MM.dd.HHmmss"));
            DateTime prevDt = null;
            if (latestDt != null) prevDt = latestDt.minus(retentionPeriod);

            if (latestDt == null || prevDt == null || latestDt.isBefore(prevDt)) {
                throw new IllegalArgumentException("invalid time-evaluation window [" + prevDt + " TO " + latestDt + "]");
            }

            // Both window bounds are rewritten as 14-digit numbers, the same shape as the
            // dot-stripped ordinals, so that their difference can be compared with ordinal
            // differences.
            String nowDtStr = latestDt.toString(DateTimeFormat.forPattern("YYYYMMddHHmmss"));
            String prevDtStr = prevDt.toString(DateTimeFormat.forPattern("YYYYMMddHHmmss"));

            log.info("evaluating window: [" + prevDtStr + " TO " + nowDtStr + "]");

            // This is a difference of digit strings, not of seconds. A one-hour period within one
            // day gives 10000, and a one-day period within one month gives 1000000.
            long timestampDelta = Long.parseLong(nowDtStr) - Long.parseLong(prevDtStr);

            List<String> indicesToDelete = new ArrayList<>();

            // If the reference index does not match the pattern, nothing is selected and purgeAll
            // returns at once.
            final Matcher m1 = pattern.matcher(getOrdinalAsString(concreteIndex));
            if (m1.matches()) {
                String si1 = m1.group(2);
                Long i1 = Long.parseLong(si1);

                // Siblings are visited in ascending lexical order, so the oldest qualifying
                // indices are selected first.
                for (String s : indices) {

                    final Matcher m2 = pattern.matcher(getOrdinalAsString(s));
                    if (m2.matches()) {
                        String si2 = m2.group(2);
                        Long i2 = Long.parseLong(si2);

                        // Recomputed on each pass as the number of siblings not yet selected,
                        // including the current one.
                        int kept = indices.size() - indicesToDelete.size();

                        // Example: reference ordinal ending 120000 and sibling ending 110000 give
                        // 10000; against a one-hour window of 10000 the sibling is kept, because
                        // the delta must be strictly greater.
                        long delta = (i1 - i2);

                        log.info(s + " delta(secs)=" + delta+ ">? tsDiff=" + timestampDelta);
                        // delete indices outside the window while keeping at least minimumToKeep
                        if (timestampDelta == 0 || (timestampDelta > 0 && delta > timestampDelta)) {
                            // Example: with 5 qualifying siblings and minimumToKeep 3, the first
                            // two are added (kept 5, then 4), and no more are added once kept
                            // reaches 3. A zero retention period makes every sibling qualify,
                            // still subject to this floor.
                            if (minimumToKeep < kept) {
                                indicesToDelete.add(s);
                            }
                        }
                    }
                }
            }

            purgeAll(indicesToDelete);
        }
    }


    @Override
    public void purgeAll(Collection<String> indicesToDelete) throws IOException {
        // The collection must not be null. An empty one returns without any request.
        if (indicesToDelete.isEmpty()) {
            log.trace("not enough indices found to delete, retention policy complete");
            return;
        }

        log.info("indices to delete = {}", indicesToDelete);

        String[] indicesToDeleteArray = indicesToDelete.toArray(new String[indicesToDelete.size()]);
        // The boolean result is discarded, so callers of purgeAll cannot tell whether the deletion
        // was acknowledged.
        deleteIndices(indicesToDeleteArray);
    }


    @Override
    public boolean updateTemplate(Map<String, SchemaField> dynamicFields,
                                  ApplicationConfig.TemplateConfig config) throws IOException {
        return updateTemplate(dynamicFields, null, config);
    }

    @Override
    public boolean updateTemplate(RuntimeRule.RuleMetricType[] metricTypes,
                                  ApplicationConfig.TemplateConfig config) throws IOException {
        return updateTemplate(null, metricTypes, config);
    }

    /**
     * Update an existing template configuration.
     *
     * @param dynamicFields map of field schemas indexed by field name.
     * @param metricTypes array of metric types containing all metric templates.
     * @param config template configuration.
     * @return true if the template existed or the new template was acknowledged.
     */
    private boolean updateTemplate(Map<String, SchemaField> dynamicFields, RuntimeRule.RuleMetricType[] metricTypes,
                                   ApplicationConfig.TemplateConfig config) throws IOException {

        boolean isUpdate = false;

        String templateName = config.getName();

        // Checking if template exists
        IndexTemplatesExistRequest request = new IndexTemplatesExistRequest(templateName);
        // An existing template is deleted before the new one is put.
        boolean exists = client.rest().indices().existsTemplate(request, RequestOptions.DEFAULT);
        if (exists) {
            // Deleting existing template
            DeleteIndexTemplateRequest deleteRequest = new DeleteIndexTemplateRequest(templateName);
            // Synchronous execution
            AcknowledgedResponse deleteIndexTemplateResponse =
                    client.rest().indices().deleteTemplate(deleteRequest, RequestOptions.DEFAULT);

            if (deleteIndexTemplateResponse.isAcknowledged()) {
                // Do nothing
            }

            // Set to true whenever the template existed, whether or not the delete was
            // acknowledged.
            isUpdate = true;
        }

        // Adding template
        PutIndexTemplateRequest updateRequest = new PutIndexTemplateRequest(templateName);

        updateRequest.patterns(Collections.singletonList(config.getIndexPattern()));
        // With create(true) the put fails if a template of that name still exists, which is why
        // the existing one is deleted first.
        updateRequest.create(true);

        // Flat dotted property keys are loaded into Settings, and the identity function leaves the
        // keys unchanged.
        Settings settings = Settings.builder().putProperties(config.getSettingsProperties(), t -> t).build();
        Settings mappings = Settings.builder().putProperties(config.getMappingProperties(dynamicFields, metricTypes), t -> t).build();

        // getAsSettings keeps only the keys under the "settings." prefix, with that prefix
        // removed; the "mappings." subtree below is serialized to JSON.
        updateRequest.settings(settings.getAsSettings("settings"));
        updateRequest.mapping(Strings.toString(mappings.getAsSettings("mappings")), XContentType.JSON);

        System.out.println("Settings:" + updateRequest.settings());
        System.out.println("Mapping :" + Strings.toString(mappings.getAsSettings("mappings")));


        // Synchronous execution
        AcknowledgedResponse updateIndexTemplateResponse =
                client.rest().indices().putTemplate(updateRequest,RequestOptions.DEFAULT);

        if (updateIndexTemplateResponse.isAcknowledged()) {
            isUpdate = true;
        }

        return isUpdate;
    }


    @Override
    public void updateMappings(String indexPrefix, RuntimeRule.RuleMetricType[] ruleMetricTypes,
                               ApplicationConfig.TemplateConfig config) throws IOException {
        updateMappings(indexPrefix, null, ruleMetricTypes, config);
    }

    @Override
    public void updateMappings(String indexPrefix, Map<String, SchemaField> newDynamicFields,
                               ApplicationConfig.TemplateConfig config) throws IOException {
        updateMappings(indexPrefix, newDynamicFields, null, config);
    }

    /**
     * Executes the rule indices mapping using new schema fields and all new metric template fields.
     *
     * @param indexPrefix indices name prefix.
     * @param newDynamicFields map of field schemas.
     * @param ruleMetricTypes array of metric types.
     * @param config template configuration.
     * @throws IOException error reported when elastic search call fails.
     */
    private void updateMappings(String indexPrefix, Map<String, SchemaField> newDynamicFields,
                                RuntimeRule.RuleMetricType[] ruleMetricTypes,
                                ApplicationConfig.TemplateConfig config) throws IOException {
        Assert.notNull(indexPrefix, "indexPrefix must not be null");

        // Makes the prefix a wildcard: "txrules" becomes "txrules*", while "txrules*" stays as it
        // is.
        final String index = (!indexPrefix.endsWith("*") ? indexPrefix+ "*" : indexPrefix);

        // Getting master config map using template configuration archetype
        Settings mappingConfig = Settings.builder()
                .putProperties(config.getMappingProperties(newDynamicFields, ruleMetricTypes),t -> t).build();

        // Creating a properties map containing missing application properties
        TreeMap<String, PutMappingRequest> treeMap = new TreeMap<String, PutMappingRequest>();

        // Converting master config map into string and getting properties for comparison
        Map<String, Object> masterCfgMap = XContentHelper.convertToMap(XContentType.JSON.xContent(),
                Strings.toString(mappingConfig.getAsSettings("mappings")), true);
        // Only the field names under the top-level "properties" object are compared. Nested
        // sub-fields and changed attributes, such as a different type for an existing field, are
        // not detected.
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> masterCfgPropMap = (Map<String, Map<String, String>>) masterCfgMap.get(PROPERTIES);

        GetMappingsRequest getMappingRequest = new GetMappingsRequest();
        getMappingRequest.indices(index);
        GetMappingsResponse mapping =
                client.rest().indices().getMapping(getMappingRequest, RequestOptions.DEFAULT);
        // Holds one entry for each concrete index that matches the wildcard.
        Map<String, MappingMetadata> mappings = mapping.mappings();

        // Iterating through each index
        for (Map.Entry<String, MappingMetadata> entry : mappings.entrySet()) {
            String idx = entry.getKey();
            MappingMetadata mappingMetaData = entry.getValue();
            Map<String, Object> sourceMap = mappingMetaData.getSourceAsMap();
            @SuppressWarnings("unchecked")
            Map<String, Map<String, String>> targetCfgPropMap = (Map<String, Map<String, String>>) sourceMap.get(PROPERTIES);

            // Any master field that is absent from this index's mapping causes an update.
            boolean isUpdate = isMissing(masterCfgPropMap, targetCfgPropMap);

            // Configuration has something new!
            if (isUpdate) {
                // Modify mapping of the index
                PutMappingRequest putMappingRequest = new PutMappingRequest(idx);
                // The whole master mapping is sent, not just the missing fields.
                putMappingRequest.source(masterCfgMap);
                treeMap.put(idx, putMappingRequest);
            }
        }

        if (!treeMap.isEmpty()) {
            // Limit the number of distinct index names to update
            Set<String> idxNames = new HashSet<String>();
            // Descending iteration
            for (String idx : treeMap.descendingKeySet()) {
                // Keys are grouped by the text before the first "|", or by the whole name if there
                // is none. When a new group appears after 10 groups have been handled, the method
                // returns, so with 12 plain index names only the 10 that sort highest are updated.
                String idxName = idx.split("\\|")[0];
                if (!idxNames.contains(idxName) && idxNames.size() >= 10)
                    return;

                idxNames.add(idxName);

                PutMappingRequest putMappingRequest = treeMap.get(idx);

                AcknowledgedResponse putMappingResponse = client.rest().indices()
                        .putMapping(putMappingRequest, RequestOptions.DEFAULT);

                // An unacknowledged put is neither logged nor retried.
                if (putMappingResponse.isAcknowledged()) {
                    log.info("Updated " + idx + " type:" + putMappingRequest);
                }
            }
        }
    }

    /**
     * Returns true when the target has no "properties" object or lacks any field name found in the
     * master, and ignores extra target fields. Example: master {a, b} and target {a} give true;
     * master {a} and target {a, c} give false.
     */
    private boolean isMissing(Map<String, Map<String, String>> masterCfgPropMap,
                              Map<String, Map<String, String>> targetCfgPropMap) {
        boolean ret = false;

        for (String fieldKey : masterCfgPropMap.keySet()) {
            Map<String, String> fieldProps = (targetCfgPropMap == null ? null : targetCfgPropMap.get(fieldKey));
            // Property not found, template change
            if (fieldProps == null) {
                ret = true;
                break;
            }
        }

        return ret;
    }

}
