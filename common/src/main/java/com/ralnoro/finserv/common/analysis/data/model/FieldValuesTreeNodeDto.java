/*
 * Builds a tree of named nodes, each holding a record size, an optional sub size, a count and a
 * total, and writes it to JSON through Jackson, leaving out empty values. Passing a parent to the
 * constructor or to setParent appends the node to that parent's children and links it back, so a
 * tree is built by creating each child with its parent. setPercent(total, true) walks down the
 * subtree and stores each node's share of that total. getScore derives a score from size and
 * subSize, and getScoreLevel climbs to the top node, which must be a RootFieldValuesTreeNodeDto,
 * to map that score onto the root's ranges.
 */
package com.ralnoro.finserv.common.analysis.data.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@JsonAutoDetect()
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class FieldValuesTreeNodeDto {

    public static final String MEDIA_TYPE = "application/vnd.sas.finance.transaction.field.aggregate.stats";
    public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE + "+json;charset=utf-8";

    private static final Logger logger = LogManager.getLogger(FieldValuesTreeNodeDto.class);

    private String name;
    private List<FieldValuesTreeNodeDto> children;
    private int size;
    /**
     * Back link used only by getRoot; there is no getter for it, so it is not written to JSON.
     */
    private FieldValuesTreeNodeDto parent;
    private Integer count;
    private Integer total;
    private Double percent;
    private Number subSize;
    @JsonProperty("version")
    private int version = 2;

    public FieldValuesTreeNodeDto(String name, FieldValuesTreeNodeDto parent) {
        super();
        this.name = name;
        // The field has no initializer, so this always creates an empty list; it must exist before
        // setParent, because other nodes may later add themselves to it.
        if (children == null) {
            children = new ArrayList<FieldValuesTreeNodeDto>();
        }
        setParent(parent);
    }

    private void addChild(FieldValuesTreeNodeDto transactionFieldNode) {
        children.add(transactionFieldNode);
    }

    /**
     * A null parent leaves the node as it is, which is how the root is created.
     */
    public void setParent(FieldValuesTreeNodeDto parent) {
        if (parent != null) {
            parent.addChild(this);
            this.parent = parent;
        }
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FieldValuesTreeNodeDto> getChildren() {
        return children;
    }

    @JsonProperty("count")
    public Integer getCount() {
        return count;
    }

    @JsonIgnore
    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * intValue keeps only the low 32 bits, so a count above Integer.MAX_VALUE wraps; a null Long
     * throws NullPointerException.
     */
    public void setCount(Long count) {
        this.count = count.intValue();
    }

    /**
     * An unset total reads as 0 rather than null.
     */
    public Integer getTotal() {
        Integer ret = total;
        if (total == null) {
            ret = 0;
        }
        return ret;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    @JsonIgnore
    public Double getPercent() {
        return getPct();
    }

    /**
     * Calculate percent of all records
     * 
     * @param total - number of all records
     */
    public void setPercent(int total) {
        // A total of zero or less leaves percent unchanged (null if never set), which avoids
        // division by zero; e.g. size 1 and total 3 give 33.333…, rounded up to 33.34.
        if (total > 0) {
            double val = ((double) getSize() / (double) total) * 100.0;
            percent = BigDecimal.valueOf(val).setScale(2, RoundingMode.CEILING).doubleValue();
        }
    }

    /**
     * Calculate percent of all records
     * 
     * @param total - number of all records
     * @param recursive - set to true to iterate thru all children
     */
    public void setPercent(int total, boolean recursive) {
        // Every node gets the same total, so each pct is a share of the whole, not of its parent.
        setPercent(total);
        if (recursive) {
            if (children != null) {
                for (FieldValuesTreeNodeDto treeNode : children) {
                    if (treeNode != null) {
                        treeNode.setPercent(total, recursive);
                    }
                }
            }
        }
    }

    @JsonProperty("pct")
    public Double getPct() {
        return this.percent;
    }

    /**
     * Score of this node computed from its size and sub size.
     * 
     * @return - score, or null if it cannot be computed
     */
    @JsonProperty("score")
    public Number getScore() {
        Double ret = null;
        // Returns null when size is 0 or subSize is unset.
        if (size != 0) {
            if (subSize != null) {
                int subSizeInt = subSize.intValue();
                int nonSubSizeInt = size - subSizeInt;
                // A subSize larger than size gives no score.
                if (nonSubSizeInt < 0) {
                    return ret;
                }
                if (nonSubSizeInt == 0) {
                    return 1.00d;
                }

                // subSize / (subSize + log10(size - subSize))
                double val = 0;
                // E.g. size 110 and subSize 10 give 10 / (10 + log10(100)) = 10/12 = 0.8333…,
                // rounded up to 0.834; the int is promoted, so this is floating-point division.
                val = subSizeInt / (subSizeInt + Math.log10(nonSubSizeInt));
                // Size 1 with subSize 0 gives 0 / (0 + log10(1)) = 0/0 = NaN, which is reported as
                // 0.
                if (Double.isNaN(val)) {
                    val = 0;
                }
                ret = BigDecimal.valueOf(val).setScale(3, RoundingMode.CEILING).doubleValue();
            }
        }
        return ret;
    }

    /**
     * Return increasing level of scoring, based on the score ranges of the root node
     * 
     * @return - level, or null if there is no score or no root node
     */
    @JsonProperty("scoreLevel")
    public Number getScoreLevel() {
        Number scoreLevel = null;
        Number score = getScore();
        if (score != null) {
            RootFieldValuesTreeNodeDto root = getRoot();
            if (root != null) {
                // Uses the root's byte overload, so the level is 0, 1 or 2.
                scoreLevel = root.getScoreLevel(score.doubleValue());
            }
        }
        return scoreLevel;
    }

    /**
     * Returns the topmost ancestor, or null for a node with no parent, so the root itself has no
     * scoreLevel; if the top node is not a RootFieldValuesTreeNodeDto, the cast throws
     * ClassCastException.
     */
    private RootFieldValuesTreeNodeDto getRoot() {
        FieldValuesTreeNodeDto myParent = parent;
        while (myParent != null) {
            if (myParent.parent == null) {
                break;
            }
            myParent = myParent.parent;
        }
        return (RootFieldValuesTreeNodeDto) myParent;
    }

    public void setSubSize(Number subSizeValue) {
        this.subSize = subSizeValue;
    }

    /**
     * Protected but annotated, so Jackson still writes it as "subSize".
     */
    @JsonProperty("subSize")
    protected Number getSubSize() {
        return this.subSize;
    }

}
