/*
 * Records the outcome of importing one variable and turns it into localized messages. The
 * constructor stores the business name, data type, length, position and parent RuleImportStatus
 * with status 0. Each error* method overwrites the status code with one of the numeric codes and
 * usually supplies statusInfo arguments for its message. The warn* methods record an unrecognized
 * mask or data population without touching the status. createMessages(locale) must run after these
 * calls, because it turns the status and warnings into the messages set that Jackson serializes
 * along with version, name, dataType, dataTypeLength and status; the @JsonIgnore fields stay
 * internal. With debug enabled, each call also logs a line in the default locale.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonAutoDetect
@JsonPropertyOrder ({
   "version",
   "name",
   "dataType",
   "dataTypeLength",
   "status",
   "messages"
})


public class VariableImportResult implements Comparable<VariableImportResult>{

	private final Log log = LogFactory.getLog(getClass().getName());
	// Captured once per instance, so a log level changed after construction does not affect this
	// object's error methods.
	private final boolean _isDebug = log.isDebugEnabled();
	
	// Fetched from the application registry when the object is constructed; every message lookup
	// here goes through it.
	protected ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
	
	// Serialized as "version" and always 1 unless changed in this class.
	@JsonProperty("version")
	private int restSchemaVersion = 1;

	// Status codes; each maps to a localizable "variable.import.status<n>" message
	private static final int MISSING_SEGMENT=1,RUA_VARIABLE=2,EXIST_IN_BU=3,EXIST_IN_OTHER_BU=4,
			EXIST_IN_INACCESSIBLE_BU=5,KEYS_DIFFER=6,COLLISION=7,EXCEPTION=8,SEGMENT_TYPE_MISMATCH=9,
			SEGMENT_TYPE_MISMATCH_EXPECTING_V=10,ALL_SEGMENT_OOB = 11,THIS_SEGMENT_OOB = 12;
	
	private String name; /** The Variable Business Name */
	private String dataType;
	private int dataTypeLength;
	// 0 means no error. Each later error* call overwrites the previous code, so the last one
	// recorded wins.
	private int status = 0;	final static private int NO_ERROR_IS_OK = 0;
	private Set<String> messages; // Messages going to clients
	// Placeholder arguments for the ".fmt.txt" message of the current status; they reach clients
	// only inside messages.
	@JsonIgnore
	private String[] statusInfo;
	@JsonIgnore
	private String unrecognizedFieldMask;
	@JsonIgnore
	private String unrecognizedFieldDataPop;
	@JsonIgnore
	private Integer nth; // position of this variable among the imported variables
	@JsonIgnore
	private RuleImportStatus ruleImportStatus;
	
	// Status starts at 0 and messages stays null until createMessages is called.
	public VariableImportResult( RuleImportStatus ruleImportStatus, Integer nth, String businessName, String dataType, int dataTypeLength ) {
		
		this.name = businessName;
		this.dataType = dataType;
		this.dataTypeLength = dataTypeLength;
		
		this.nth = nth;
		this.ruleImportStatus = ruleImportStatus;
	}
    public String getName() { 	return name; }
    public String getDataType() { return dataType; }
    public int getDataTypeLength() { return dataTypeLength; }
	public int getStatus() { return status; }
	public String[] getStatusInfo() { return statusInfo; }
    
	public String getUnrecognizedFieldMask() {
		return unrecognizedFieldMask;
	}
    
	public String getUnrecognizedFieldDataPop() {
		return unrecognizedFieldDataPop;
	}
	
	
	
	public void errorMissingSegment( String segmentPrefix ) {
		status = VariableImportResult.MISSING_SEGMENT;
		statusInfo = new String[]{ segmentPrefix };
		
		if ( _isDebug )
			logDebugMessage();
	}
	
	// Sets only the code. With no statusInfo from an earlier call, getMessage falls back to the
	// plain ".txt" key.
	public void errorRuaVariable() {

		status = VariableImportResult.RUA_VARIABLE;
		
		if ( _isDebug )
			logDebugMessage();
	}
	
    public void errorAlreadyExistsInThisBu() {
    	
    	status = VariableImportResult.EXIST_IN_BU;
    	
		if ( _isDebug )
			logDebugMessage();
    }
    public void errorAlreadyExistsInAnotherBu( String businessUnitName ) {
    	
    	status = VariableImportResult.EXIST_IN_OTHER_BU;
    	statusInfo = new String[] { businessUnitName };
    	
		if ( _isDebug )
			logDebugMessage();
    }
    public void errorAlreadyExistsInNonAccessibleBu() {
    	
    	status = VariableImportResult.EXIST_IN_INACCESSIBLE_BU;
    	
		if ( _isDebug )
			logDebugMessage();
    }
	
	
	// Placeholders are filled in the order original keys, existing keys, segment prefix.
	public void errorKeyDifference( UserSegment segment, String original, String existing ) {
		// The new variable's keys differ from those of the existing variable
		String segmentPrefix = segment.getSegmentPrefixChar();
		status = VariableImportResult.KEYS_DIFFER;
		statusInfo = new String[]{ original, existing, segmentPrefix };
		
		if ( _isDebug )
			logDebugMessage();
	}
	
	public void errorClientInputVariabeCollision( Collection<String> collidingFieldNames ) {
		
		status = VariableImportResult.COLLISION;
		// The colliding names become one comma-joined argument, so ["A","B"] yields "A,B".
		statusInfo = new String[]{ StringUtils.join( collidingFieldNames.toArray(), "," ) };
		
		if ( _isDebug )
			logDebugMessage();
	}

	public void errorUnexpectedException() {

		status = VariableImportResult.EXCEPTION;
		// The variable's own name is the single message argument.
		statusInfo = new String[]{ this.name };
		
		if ( _isDebug )
			logDebugMessage();
	}
	
	public void errorExpectingClientSegment( UserSegment segment ) {
		
		status = VariableImportResult.SEGMENT_TYPE_MISMATCH;
		String segmentPrefix = segment.getSegmentPrefixChar();
		statusInfo = new String[]{ segmentPrefix };
		
		if ( _isDebug )
			logDebugMessage();
	}
	public void ErrorExpectingVxxSegment( UserSegment segment ) {

		status = VariableImportResult.SEGMENT_TYPE_MISMATCH_EXPECTING_V;
		String segmentPrefix = segment.getSegmentPrefixChar();
		statusInfo = new String[]{ segmentPrefix };
		
		if ( _isDebug )
			logDebugMessage();
	}
	public void errorThisSegOutOfBounds( UserSegment segment ) {
		status = VariableImportResult.THIS_SEGMENT_OOB;
		// Arguments in order: segment acronym, this variable's length, variable name.
		statusInfo = new String[]{ segment.getSegmentAcronym(), Integer.toString( this.dataTypeLength ), this.name };
		
		if ( _isDebug )
			logDebugMessage();
	}
	public void errorAllSegOutOfBounds( UserSegment segDestination, int newSegmentSize, Integer otherSegmentsTotalLength, Integer maxAllSegments ) {
		status = VariableImportResult.ALL_SEGMENT_OOB;
		// Arguments in order: variable name, its length, destination acronym, new segment size,
		// total length of the other segments, and the maximum for all segments.
		statusInfo = new String[]{ this.name, Integer.toString( this.dataTypeLength ), segDestination.getSegmentAcronym(), Integer.toString(newSegmentSize), otherSegmentsTotalLength.toString(), maxAllSegments.toString() };
		
		if ( _isDebug )
			logDebugMessage();
	}
	
	public void warnUnrecognizedDatamask( String fieldMask ) {
		// Stored separately from status, so a variable can be imported with status 0 and still
		// carry this warning into its messages.
		unrecognizedFieldMask = fieldMask;
		
		if ( _isDebug )
			logDebugMessage( this.resourceBundleUtil.getString( new ResourceEntry( "variable.import.status.invalid.data.masking.fmt.txt", new String[] { getUnrecognizedFieldMask() } ) ) );
	}
	public void warnUnrecognizedDataPop( String fieldDataPop ) {
		unrecognizedFieldDataPop = fieldDataPop;
		
		if ( _isDebug )
			logDebugMessage( this.resourceBundleUtil.getString( new ResourceEntry( "variable.import.status.invalid.data.pop.fmt.txt", new String[] { getUnrecognizedFieldDataPop() } ) ) );
	}
	
	@Override
	public int compareTo( VariableImportResult o ) {
		// Orders results alphabetically by business name.
		return this.name.compareTo( o.name );
	}
	
	public String getMessage( Locale locale, int status, String[] statusInfo ){
		
		ResourceEntry r;
		// The key is chosen from the status and the arguments: status 6 with three arguments uses
		// "variable.import.status6.fmt.txt", while a null or empty array uses
		// "variable.import.status6.txt".
		if ( statusInfo != null
				&& (statusInfo.length > 0) )
			r = new ResourceEntry( "variable.import.status" + status + ".fmt.txt", statusInfo );
		else
			r = new ResourceEntry( "variable.import.status" + status + ".txt" );
			
		return this.resourceBundleUtil.getString( r, locale );
	}
	
	/**
	 * Generate the textual message describing this variable import status.
	 * The text will be generated from the properties found in a locale specific properties file.
	 * 
	 * @param locale whose bundle we should search for the property.
	 */
	public void createMessages(Locale locale) {
		
		// A HashSet, so identical texts collapse into one entry and the order is not preserved.
		Set<String> m = new HashSet<String>();
		m.add( this.getMessage( locale, this.status, this.statusInfo ) );
		
		if ( getUnrecognizedFieldMask() != null )
			m.add( this.resourceBundleUtil.getString( new ResourceEntry( "variable.import.status.invalid.data.masking.fmt.txt", new String[] { getUnrecognizedFieldMask() } ), locale ) );
		
		if ( getUnrecognizedFieldDataPop() != null )
			m.add( this.resourceBundleUtil.getString( new ResourceEntry( "variable.import.status.invalid.data.pop.fmt.txt", new String[] { getUnrecognizedFieldDataPop() } ), locale ) );
		
		
		this.messages=m;
		
	}

	// Logs the success message when no error was recorded
	public void added(){

		// Not gated by _isDebug, so the text is built on every call and log.debug decides whether
		// it is written.
		if ( status == NO_ERROR_IS_OK )
			this.logDebugMessage( this.resourceBundleUtil.getString( "variable.import.status0.txt" ) );
	}

	// Localized label for the variable's data type
	private String getVariableTypeLabel(){
		String type;
		// The exact, untrimmed "Character" gets a length-formatted label. Any other type is
		// trimmed and lower-cased into the key, so "Date " becomes
		// "variables.import.date.type.txt".
		if ( this.dataType.equals( "Character" ) )
			type = this.resourceBundleUtil.getString( "variables.import.character.type.fmt.txt", new String[] { Integer.toString( this.dataTypeLength ) } );
		else
			type = this.resourceBundleUtil.getString( "variables.import." + this.dataType.trim().toLowerCase() + ".type.txt", new String[0] );
		return type;
	}
	
	private void logDebugMessage( String message ){
		// Produces a line such as "importing variable [3/10]:name,label,message", where 10 comes
		// from the parent status's nVariables.
		final String debugMessage = "importing variable ["+this.nth+"/"+this.ruleImportStatus.nVariables+"]:"+this.name+","+this.getVariableTypeLabel()+","+message;
		this.log.debug( debugMessage );
	}
	private void logDebugMessage(){
		// Debug output always uses the JVM default locale, not the locale later passed to
		// createMessages.
		this.logDebugMessage(
				this.getMessage( Locale.getDefault(), this.status, this.statusInfo ) );
	}
	
	public Set<String> getMessages(){return messages;} // Messages going to clients

}
