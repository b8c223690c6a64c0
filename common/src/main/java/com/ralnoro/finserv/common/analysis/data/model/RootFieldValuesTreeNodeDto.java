/*
 * The top of a field-values tree, always named "ALL" and created without a parent, that also holds
 * the score thresholds and a list of free-form item maps. Descendants reach it through getRoot in
 * FieldValuesTreeNodeDto to turn their scores into levels.
 */
package com.ralnoro.finserv.common.analysis.data.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@JsonAutoDetect()
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class RootFieldValuesTreeNodeDto extends FieldValuesTreeNodeDto {

    private static final Logger logger = LogManager.getLogger(RootFieldValuesTreeNodeDto.class);

    public static final String MEDIA_TYPE = "application/vnd.sas.finance.transaction.field.aggregate.stats";
    public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE + "+json;charset=utf-8";

    @JsonProperty("version")
    private int version = 2;
    private List<Map<String, Object>> items;
    /**
     * Not written to JSON; getScoreLevel reads index 0 as the lower bound and index 1 as the upper
     * bound of level 1.
     */
    private transient double[] scoreRanges;

    public RootFieldValuesTreeNodeDto() {
        super("ALL", null);
    }

    @JsonIgnore
    public void setScoreRanges(double[] scoreRanges) {
        this.scoreRanges = scoreRanges;
    }

    @JsonIgnore
    public byte getScoreLevel(double val) {
        byte ret = 0;
        if (scoreRanges != null) {
            // With ranges {0.5, 0.8}, a score of 0.6 gives 1, 0.834 gives 2, and 0.5 or lower
            // gives 0; null ranges always give 0.
            if (val > scoreRanges[0] && val <= scoreRanges[1]) {
                ret = 1;
            } else if (val > scoreRanges[1] && val <= 1.0) {
                ret = 2;
            }
        }
        return ret;
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }

    /**
     * Created on the first addItem, so getItems returns null until then and NON_EMPTY drops it
     * from JSON.
     */
    private List<Map<String, Object>> getItemList() {
        if (items == null) {
            items = new ArrayList<Map<String, Object>>();
        }
        return items;
    }

    public void addItem(Map<String, Object> item) {
        getItemList().add(item);
    }

}
