package com.ralnoro.finserv.common.analysis.data.model;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Represents the entire results of a FVT call.
 */
@JsonAutoDetect
public class RootFieldValuesTreeNode extends FieldValuesTreeNode
{
    private List<Map<String, String>> items;

    /**
     * The score ranges that can be used for enumerating score levels.
     *
     * For example, values:
     *
     * 0.5, 0.8
     *
     * would mean:
     *
     * Low:  x <= 0.5
     * Med:  0.5 < x <= 0.8
     * Hi:   0.8 < x <= 1.0
     *
     * 1.0 is inclusive on the upper range, as a max score of 1.0 is valid
     */
    private transient double[] scoreRanges;

    public RootFieldValuesTreeNode()
    {
        super("ALL", null);
    }

    @JsonIgnore
    public void setScoreRanges(double[] scoreRanges)
    {
        this.scoreRanges = scoreRanges;
    }

    /**
     * Note: The score ranges themselves are transient and are not serialized; they have to be
     * set via setScoreRanges before score levels can be calculated.
     *
     * @param val The value of the score for this node.
     * @return 0 if scoreRanges is null, otherwise 0, 1, 2 for low, medium, high
     */
    @JsonIgnore
    public byte getScoreLevel(double val)
    {
        byte ret = 0;
        if (scoreRanges != null)
        {
            if (val > scoreRanges[0] && val <= scoreRanges[1]) ret = 1;
            else if (val > scoreRanges[1] && val <= 1.0) ret = 2;
        }
        return ret;
    }
    public List<Map<String, String>> getItems()
    {
        return items;
    }

    /**
     * Creates the list lazily; getItems returns null until something is added.
     */
    private List<Map<String, String>> getItemList()
    {
        if (items == null)
        {
            this.items = new ArrayList<Map<String, String>>();
        }
        return items;
    }

    public void addItem(Map<String, String> item)
    {
        getItemList().add(item);
    }

    @Override
    public String toString()
    {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationConfig.Feature.WRITE_EMPTY_JSON_ARRAYS, false);
        mapper.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
        mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
        StringWriter writer = new StringWriter();
        try
        {
            mapper.writeValue(writer, this);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return writer.toString();
    }

}
