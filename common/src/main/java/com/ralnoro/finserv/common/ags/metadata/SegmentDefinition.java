/*
 * Holds the metadata for one segment: id, version strings, length, acronym, a rule-access
 * indicator and a variable segment identifier. FieldDefinition.getName reads that identifier to
 * substitute "##" placeholders in field names. clone builds an independent copy by passing each of
 * the seven fields through the setters of a new instance.
 */
package com.ralnoro.finserv.common.ags.metadata;

public class SegmentDefinition implements Cloneable
{
    private Integer segmentId;
    private String segIdVersion;
    private Integer length;
    private String acronym;
    private String ruleAccessibleInd;
    private String internalSegIdVersion;
    private String varSegIdentifier;  //special field to indicate SegID was passed in VarSegID...to be used during the processing.

    /**
     * Lists all seven fields, with null values printed as "null".
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append( "Segment: " );
        buf.append(" seg id="  ).append( getSegmentId() );
        buf.append(" segIdVersion=") .append( getSegIdVersion() );
        buf.append(" length=" + getLength() );
        buf.append(" acronym=" + getAcronym() );
        buf.append(" ruleAccessibleInd=" + getRuleAccessibleInd() );
        buf.append(" internalSegIdVersion="+getInternalSegIdVersion());
        buf.append(" varSegIdentifier="+getVarSegIdentifier());

        return buf.toString();
    }

    public Integer getSegmentId()
    {
        return segmentId;
    }
    public void setSegmentId( Integer segmentId )
    {
        this.segmentId = segmentId;
    }

    public String getSegIdVersion()
    {
        return segIdVersion;
    }
    public void setSegIdVersion( String version )
    {
        this.segIdVersion = version;
    }

    public Integer getLength()
    {
        return length;
    }
    public void setLength( Integer length )
    {
        this.length = length;
    }

    public String getAcronym()
    {
        return acronym;
    }
    public void setAcronym( String acronym )
    {
        this.acronym = acronym;
    }

    public String getRuleAccessibleInd()
    {
        return ruleAccessibleInd;
    }
    public void setRuleAccessibleInd( String ruleAccessibleInd )
    {
        this.ruleAccessibleInd = ruleAccessibleInd;
    }

    public String getInternalSegIdVersion()
    {return internalSegIdVersion; }
    public void setInternalSegIdVersion(String internalSegIdVersion) { this.internalSegIdVersion = internalSegIdVersion;}

    /**
     * FieldDefinition.getName uses this value only when it is exactly two characters long, and
     * ignores any other length or null.
     */
    public String getVarSegIdentifier() {
        return varSegIdentifier;
    }
    public void setVarSegIdentifier(String varSegIdentifier) {
        this.varSegIdentifier = varSegIdentifier;
    }

    public Object clone() throws CloneNotSupportedException {
        // The object returned by super.clone() is discarded. Because the class implements
        // Cloneable, this call does not throw here.
        super.clone();
        // The copy is always a plain SegmentDefinition built with new, even when clone is called
        // on a subclass. Each field is an Integer or a String, both immutable, so sharing these
        // references cannot let a change to the copy reach the original.
        SegmentDefinition newSegDef = new SegmentDefinition();
        newSegDef.setAcronym(this.acronym);
        newSegDef.setInternalSegIdVersion(this.internalSegIdVersion);
        newSegDef.setLength(this.length);
        newSegDef.setRuleAccessibleInd(this.ruleAccessibleInd);
        newSegDef.setSegIdVersion(this.segIdVersion);
        newSegDef.setSegmentId(this.segmentId);
        newSegDef.setVarSegIdentifier(this.varSegIdentifier);
        return newSegDef;
    }
}
