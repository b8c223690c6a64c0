/*
 * Generic range with four optional bounds, two strict and two inclusive, plus a text label. getMin
 * and getMax reduce each side to one value with its inclusivity, and setDefaultDescription turns
 * those into a bracketed label stored as the description. The fromGtIncl and toLtIncl flags are
 * not read by these methods; NumericalRange.Builder reads them to decide which field to fill.
 */
package com.ralnoro.finserv.common.analysis.data.model.range;

public abstract class Range<V> {

    private String description; //the labels of these ranges

    private V gt;   //greater than
    private V gte;  //greater than or equal
    private V lt;   //less than
    private V lte;  //less than or equal

    private boolean fromGtIncl = true; //if from is inclusive ie. (Gte)
    private boolean toLtIncl = false; //if to is inclusive ie. (Lte)

    //min max holder
    public static class MinMaxValue<V>{
        public V value;
        public boolean inclusive;

        /**
         * Falls back to defaultValue only when no bound was set on that side, that is when value
         * is null.
         */
        public V getValue(V defaultValue){
            if(this.value == null){
                return defaultValue;
            }
            else{
                return this.value;
            }
        }
    }

    protected Range(){
        //empty protected constructor
    }

    protected Range(String description, V gt, V gte, V lt, V lte) {
        this.description = description;
        this.gt = gt;
        this.gte = gte;
        this.lt = lt;
        this.lte = lte;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public V getGt() {
        return gt;
    }

    public void setGt(V gt) {
        this.gt = gt;
    }

    public V getGte() {
        return gte;
    }

    public void setGte(V gte) {
        this.gte = gte;
    }

    public V getLt() {
        return lt;
    }

    public void setLt(V lt) {
        this.lt = lt;
    }

    public V getLte() {
        return lte;
    }

    public void setLte(V lte) {
        this.lte = lte;
    }

    public boolean isFromGtIncl() {
        return fromGtIncl;
    }

    public void setFromGtIncl(boolean fromGtIncl) {
        this.fromGtIncl = fromGtIncl;
    }

    public boolean isToLtIncl() {
        return toLtIncl;
    }

    public void setToLtIncl(boolean toLtIncl) {
        this.toLtIncl = toLtIncl;
    }

    /**
     * gte is checked after gt, so when both are set gte wins: gt = 1 and gte = 2 gives min 2
     * inclusive. With neither set the value is null and inclusive is false.
     */
    public MinMaxValue<V> getMin(){

        boolean minInclusive = false;
        V minValue = null;

        V gt = this.getGt();
        if(gt != null){
            minValue = gt;
            minInclusive = false;
        }

        V gte = this.getGte();
        if(gte != null){
            minValue = gte;
            minInclusive = true;
        }

        MinMaxValue<V> ret = new MinMaxValue<>();
        ret.value = minValue;
        ret.inclusive = minInclusive;

        return ret;
    }

    /**
     * Same precedence on the upper side: lte overrides lt when both are set.
     */
    public MinMaxValue<V> getMax(){

        boolean maxInclusive = false;
        V maxValue = null;

        V lt = this.getLt();
        if(lt != null){
            maxValue = lt;
            maxInclusive = false;
        }

        V lte = this.getLte();
        if(lte != null){
            maxValue = lte;
            maxInclusive = true;
        }

        MinMaxValue<V> ret = new MinMaxValue<>();
        ret.value = maxValue;
        ret.inclusive = maxInclusive;

        return ret;
    }

    /**
     * Writes the label into description, overwriting any earlier one, and returns it. "[" or "]"
     * marks an inclusive side, "{" or "}" an exclusive one, "*" a missing one: gte = 5 with no
     * upper bound and display name Age gives "[5 TO *}|Age", and a range with no bounds gives "{*
     * TO *}".
     */
    public String setDefaultDescription(String displayName){

        //the min max values
        MinMaxValue<V> min = getMin();
        boolean minInclusive = min.inclusive;
        V minValue = min.value;

        MinMaxValue<V> max = getMax();
        boolean maxInclusive = max.inclusive;
        V maxValue = max.value;

        //append the labels
        StringBuilder labelBuilder = new StringBuilder();
        if(minInclusive){
            labelBuilder.append("[");
        }
        else{
            labelBuilder.append("{");
        }

        if(minValue == null){
            labelBuilder.append("*");
        }
        else{
            // Uses the value's toString, so a Double prints as 5.0 while a Long or Integer prints
            // as 5.
            labelBuilder.append(minValue);
        }

        labelBuilder.append(" TO ");

        if(maxValue == null){
            labelBuilder.append("*");
        }
        else{
            labelBuilder.append(maxValue);
        }

        if(maxInclusive){
            labelBuilder.append("]");
        }
        else{
            labelBuilder.append("}");
        }

        //append the display name
        if(displayName != null){
           labelBuilder.append("|" + displayName);
        }

        //set the description
        this.setDescription(labelBuilder.toString());

        //return the description
        return this.getDescription();
    }
}
