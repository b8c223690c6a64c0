/*
 * Builds a named tree of counted values that Jackson serializes to JSON, with count written as
 * match, percent as pct, plus a computed score and score level. Creating a node with a parent
 * attaches it at once, because setParent adds the node to that parent's children. Percent is size
 * over a caller-given total, so setSize must come before setPercent. Score uses size and subSize.
 * Score level is looked up in the score ranges of the tree's topmost node, which must be a
 * RootFieldValuesTreeNode.
 */
package com.ralnoro.finserv.common.analysis.data.model;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect
@JsonSerialize(include= JsonSerialize.Inclusion.NON_NULL)
public class FieldValuesTreeNode
{
    private String name;
    private List<FieldValuesTreeNode> children;
    private int size;
    private String bin;
    private FieldValuesTreeNode parent;
    private Integer count;
    private Integer total;
    private Double percent;
    private Number subSize;

    public FieldValuesTreeNode(String name, FieldValuesTreeNode parent)
    {
        this.name = name;
        if (children == null)
        {
            children = new ArrayList<FieldValuesTreeNode>();
        }
        // Going through setParent registers this node in the parent's children, so constructing a
        // node with a parent is enough to place it in the tree.
        setParent(parent);
    }

    private void addChild(FieldValuesTreeNode transactionFieldNode)
    {
        children.add(transactionFieldNode);
    }

    public void setParent(FieldValuesTreeNode parent)
    {
        // A null parent leaves the node detached, which is how the root is created.
        if (parent != null)
        {
            parent.addChild(this);
            this.parent = parent;
        }
    }

    @Override
    public String toString()
    {
        boolean parentValue = parent != null;
        ObjectMapper mapper = new ObjectMapper();
        // Empty child lists are left out, so leaf nodes serialize without a children array.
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
            // Failures are only printed; the method then returns whatever was written so far,
            // possibly an empty string.
            e.printStackTrace();
        }
        return writer.toString();
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<FieldValuesTreeNode> getChildren()
    {
        return children;
    }

    @JsonProperty("match")
    public Integer getCount()
    {
        return count;
    }

    public void setCount(Integer count)
    {
        this.count = count;
    }

    public Integer getTotal()
    {
        return total;
    }

    public void setTotal(Integer total)
    {
        this.total = total;
    }

    /**
     * Hidden so the percent appears once in JSON, under the name pct through getPct.
     */
    @JsonIgnore
    public Double getPercent()
    {
        return percent;
    }

    /**
     * Rounds up to two decimals: size 1 of total 3 gives 33.333..., which becomes 33.34. A total
     * of zero or less leaves the previous value untouched.
     */
    public void setPercent(int total)
    {
        if (total > 0)
        {
            double val = (double) this.getSize() / total * 100;
            percent = new Double(new BigDecimal(val).setScale(2, RoundingMode.CEILING).doubleValue());
        }
    }

    /**
     * Every descendant gets the same total, so each node's percent is relative to one shared
     * total, not to its parent's size.
     */
    public void setPercent(int total, boolean recursive)
    {
        this.setPercent(total);
        if (recursive)
        {
            if (children != null)
            {
                for (FieldValuesTreeNode treeNode : children)
                {
                    if (treeNode != null)
                    {
                        treeNode.setPercent(total, recursive);
                    }
                }
            }
        }
    }

    @JsonProperty("pct")
    public Double getPct()
    {
        return percent;
    }

    /**
     * Null unless size is nonzero and subSize is set, and null when subSize exceeds size. Gives
     * 1.0 when they are equal and 0.0 when subSize is zero; otherwise subSize / (subSize +
     * log10(size - subSize)) rounded up to three places. Size 1000 with subSize 1 gives 1 / 3.9996
     * = 0.25003, which becomes 0.251.
     */
    @JsonProperty("score")
    public Number getScore()
    {
        Double ret = null;
        if (size != 0 && subSize != null)
        {
            // intValue drops any fraction of a non-integer subSize before the comparisons.
            int subSizeInt = subSize.intValue();
            int nonSubSizeInt = size - subSizeInt;

            if (nonSubSizeInt < 0)
            {
                return ret;
            }
            else if (nonSubSizeInt == 0)
            {
                return new Double(1.0f);
            }
            else if (subSizeInt == 0)
            {
                return new Double(0.0);
            }
            else
            {
                return new Double(new BigDecimal(subSizeInt / (subSizeInt + Math.log10(nonSubSizeInt))).setScale(3, RoundingMode.CEILING).doubleValue());
            }
        }
        return ret;
    }

    /**
     * Null when there is no score, or when the node has no parent, since getRoot then finds
     * nothing.
     */
    @JsonProperty("scoreLevel")
    public Number getScoreLevel()
    {
        Number scoreLevel = null;
        Number score = getScore();

        if (score != null)
        {
            RootFieldValuesTreeNode root = getRoot();

            if (root != null)
            {
                scoreLevel = root.getScoreLevel(score.doubleValue());
            }
        }

        return scoreLevel;
    }

    /**
     * Walks to the topmost ancestor and casts it, so a tree not rooted in RootFieldValuesTreeNode
     * throws ClassCastException; a parentless node gets null, not itself.
     */
    private RootFieldValuesTreeNode getRoot() {
        FieldValuesTreeNode myParent = parent;
        while (myParent != null && myParent.parent != null)
        {
            myParent = myParent.parent;
        }
        return (RootFieldValuesTreeNode) myParent;
    }

    public void setSubSize(Number subSizeValue)
    {
        this.subSize = subSizeValue;
    }

    /**
     * Being annotated, this getter is still written to JSON despite being protected.
     */
    @JsonProperty("subSize")
    protected Number getSubSize() {
        return subSize;
    }

    /**
     * Demo that builds two levels under a root and prints node1's pct, 100.0 for size 1000 of
     * 1000. It also prints the root's name, ALL, then the whole tree as JSON.
     */
    public static void main(String[] args) throws JsonGenerationException, JsonMappingException, IOException
    {
        RootFieldValuesTreeNode r = new RootFieldValuesTreeNode();

        FieldValuesTreeNode node0 = new FieldValuesTreeNode("ucm_pos", r);
        FieldValuesTreeNode node1 = new FieldValuesTreeNode("90", node0);
        node1.setSubSize(1);
        node1.setSize(1000);
        node1.setPercent(1000);

        System.out.println("pct:" + node1.getPct());
        System.out.println(node1.getRoot().getName());

        new FieldValuesTreeNode("90-1", node1);
        new FieldValuesTreeNode("01", node0);

        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationConfig.Feature.WRITE_EMPTY_JSON_ARRAYS, false);

        mapper.writeValue(System.out, r);
    }
}
