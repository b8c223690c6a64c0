package com.ralnoro.finance.fraud.analysis.index;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/*
 * This is the processesed Node for a our Cascading MultiSelect.
 * 
 */
@JsonAutoDetect
@JsonInclude(JsonInclude.Include.NON_NULL)
@Deprecated
public class FieldValuesTreeNodeDto{
    private String name;
    private List<FieldValuesTreeNodeDto> children;
    private int size;
    private FieldValuesTreeNodeDto parent;
    private Integer count;
    private Integer total;
    private Double percent;
    private Number subSize;

    /**
     * A non-null parent gets this node appended to its children; a null parent leaves the node
     * detached.
     */
    public FieldValuesTreeNodeDto(String name, FieldValuesTreeNodeDto parent) {
        this.name = name;

        if(children == null){
            children = new ArrayList<FieldValuesTreeNodeDto>();
        }
        
        setParent(parent);
    }
    
    private void addChild(FieldValuesTreeNodeDto transactionFieldNode){
        children.add(transactionFieldNode);
    }
    
    /**
     * Each call appends this node to the given parent's children without removing it from an
     * earlier parent, so calling it twice lists the node twice.
     */
    public void setParent(FieldValuesTreeNodeDto parent){
        if (parent != null){
            parent.addChild(this);
            this.parent = parent;
        }
    }
    
    @Override
    public String toString(){
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, false);
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        StringWriter writer = new StringWriter();        
        // On a write failure the stack trace is printed and whatever text was written so far is
        // returned.
        try {
            mapper.writeValue(writer, this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return writer.toString();
    }

    /**
     * @return the size
     */
    public int getSize() {
        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the children
     */
    public List<FieldValuesTreeNodeDto> getChildren() {
        return children;
    }

    /**
     * @return the count
     */
    @JsonProperty("match")
    public Integer getCount() {
        return count;
    }

    /**
     * @param count the count to set
     */
    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * @return the total
     */
    public Integer getTotal() {
        return total;
    }

    /**
     * @param total the total to set
     */
    public void setTotal(Integer total) {
        this.total = total;
    }

    /**
     * @return the percent
     */
    @JsonIgnore
    public Double getPercent() {
        return percent;
    }

    /**
     * Percent of total taken by this node's size, rounded up to two decimals: size 1 of total 3
     * gives 33.333..., stored as 33.34. A total of zero or less leaves the previous value.
     */
    public void setPercent(int total) {
        if (total > 0) {
            double val = (((double)this.getSize()/total) * 100);
            this.percent = new Double (new BigDecimal(val).setScale(2, RoundingMode.CEILING).doubleValue());
        }
    }

    /**
     * Serialized as pct; getPercent is ignored so the value appears once in JSON.
     */
    @JsonProperty("pct")
    public Double getPct() { return this.percent; }


    /**
     * this method will return the score of the node. You computed with value only related to this node. A high
     * value means that there are many documents with that searched value. But, in this model is okay that a high
     * value had a little score.
     */
    @JsonProperty("score")
    public Number getScore() {
        Double ret = null;

        //if there are no docs, I bail
        if (this.size == 0) {
            return ret;
        }

        //if there are no subset documents, I bail
        if (this.subSize == null) {
            return ret;
        }

        // intValue truncates a fractional subSize.
        int subSizeInt = subSize.intValue();
        int nonSubSizeInt = this.size - subSizeInt;

        //Edge cases after getting int values. Hopefully these won't happen because of prior checks.
        //negative or zero
        if (nonSubSizeInt < 0) {
            return ret;
        }

        // Every document falls in the subset; log10(0) would be negative infinity, so the score is
        // fixed at 1.0 instead.
        if (nonSubSizeInt == 0) {
            return 1.0;
        }

        // Example: size 1000, subSize 1 gives 1 / (1 + log10(999)) = 0.25003, rounded up to 0.251.
        double val = (subSizeInt / (subSizeInt + Math.log10(nonSubSizeInt)));

        //If it is not a number, I set as zero
        if (Double.isNaN(val)) {
            val = 0.0;
        }

        return new Double (new BigDecimal(val).setScale(3, RoundingMode.CEILING).doubleValue());
    }

    /**
     * This will return the score level according to node in the structure.
     * @return the score level from the root node, or null if there is no score or root
     */
    @JsonProperty("scoreLevel")
    public Number getScoreLevel() {
        Number scoreLevel = null;

        //get your current score
        Number score = this.getScore();
        if (score != null) {
            RootFieldValuesTreeNodeDto root = this.getRoot();

            if (root != null) {
                scoreLevel = root.getScoreLevel(score.doubleValue());
            }
        }
        return scoreLevel;
    }

    private RootFieldValuesTreeNodeDto getRoot() {
        // Climbs to the topmost ancestor. A node with no parent yields null, and the top node must
        // be a RootFieldValuesTreeNodeDto or the cast throws ClassCastException.
        FieldValuesTreeNodeDto myParent = this.parent;
        while (myParent != null && myParent.parent != null) {
            myParent = myParent.parent;
        }

        return (RootFieldValuesTreeNodeDto)myParent;
    }

    public void setSubSize(Number subSizeValue){
        this.subSize = subSizeValue;
    }

    @JsonProperty("subSize")
    protected Number getSubSize() {return this.subSize;}

    /**
     * Builds a two-level tree under a root and prints it as JSON; node1 gets pct 100.0 because its
     * size equals the total.
     */
    public static void main(String[] args) throws IOException {
        RootFieldValuesTreeNodeDto r = new RootFieldValuesTreeNodeDto();
        FieldValuesTreeNodeDto node0 = new FieldValuesTreeNodeDto("ucm_pos", r);
        FieldValuesTreeNodeDto node1 = new FieldValuesTreeNodeDto("90",node0);

        node1.setSubSize(1);
        node1.setSize(1000);
        node1.setPercent(1000);

        System.out.println("pct:"+node1.getPct());

        System.out.println(node1.getRoot().getName());

        new FieldValuesTreeNodeDto("90-1", node1);

        new FieldValuesTreeNodeDto("01", node0);

        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, false);
        mapper.writeValue(System.out, r);
    }
}
