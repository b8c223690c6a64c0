/*
 * Holds one signature: an upper-cased name, a type code, and an ordered list of Argument objects
 * in which every required entry must come before the optional ones. Every constructor except the
 * no-argument one goes through initSignature, which sets the name, then the arguments, then the
 * type. The argument and type setters throw IllegalArgumentException on a bad ordering or an
 * out-of-range code. Static helpers turn a type code into a three-letter code or a readable label
 * and back, and getReturnType maps the code to a Symbol data type.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Signature implements Cloneable 
{

	// ---------------------------------------------------|
	//   VARIABLES AND CONSTANTS FOR THIS OBJECT 
	// ---------------------------------------------------|
	public static boolean IS_OPTIONAL = true;
	/**
	 * Pass IS_OPTIONAL or IS_REQUIRED as the optionalN flags of the multi-argument constructors,
	 * which hand each flag to its Argument.
	 */
	public static boolean IS_REQUIRED = false;
	
	/**
	 * SIGTYPE_UNKNOWN (0) lies outside SIGTYPE_MIN..SIGTYPE_MAX, yet setType still accepts it as a
	 * special case.
	 */
	public static int SIGTYPE_UNKNOWN        = 0;
	public static int SIGTYPE_MIN            = 30001;
	
	public static int SIGTYPE_ACTION         = 30001;
	public static int SIGTYPE_DEBUG          = 30002;
	public static int SIGTYPE_DECLARATION    = 30003;
	public static int SIGTYPE_RETURNS_NUM    = 30004;
	public static int SIGTYPE_RETURNS_STR    = 30005;
	public static int SIGTYPE_RETURNS_UNK    = 30006;
	public static int SIGTYPE_LOOKUP_NUM     = 30007;
	public static int SIGTYPE_LOOKUP_STR     = 30008;
	public static int SIGTYPE_LOOKUP_UNK     = 30009;
	
	public static int SIGTYPE_LIST_CONTAINS  = 30010;
	public static int SIGTYPE_ASSIGNMENT     = 30011;
	public static int SIGTYPE_LIST_VALUES    = 30012;
	
	/**
	 * setType rejects any code above this bound, so a new type numbered past 30012 also needs
	 * SIGTYPE_MAX raised.
	 */
	public static int SIGTYPE_MAX            = 30012;
	
	
	/**
	 * setName strips one leading LIST_PREFIX_CHAR from the name; MACRO_PREFIX_CHAR is not stripped
	 * there.
	 */
	public static String LIST_PREFIX_CHAR  = "@";
	public static String MACRO_PREFIX_CHAR = "%";
	
	
    private String name       = null;    
    private int  type         = Signature.SIGTYPE_UNKNOWN;
    private int useCount = 0;
    private boolean rangeArgumentInd = false;

	/**
	 * May be null, which the count methods treat as zero required and unlimited maximum arguments;
	 * lists built by the multi-argument constructors come from Arrays.asList and are fixed-size,
	 * so adding to them throws UnsupportedOperationException.
	 */
	private List args = new ArrayList();
    /**
     * Element type depends on the last setter called: the String overload stores upper-cased
     * Strings, while the List overload stores LookupListColumn objects as given.
     */
    private List columnList = new ArrayList<String>();
    /**
     * Appears in toString only when non-null; it is assigned through the void overload
     * getLookupListId(Integer).
     */
    private Integer lookupListId = null;
    
    
    
    /**
     *  Shows the fields of this signature instead of the memory location of this object.
     */
    public String toString() 
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append("name=" + name + ",");
        sb.append("type=" + getTypeName() + ",");
        sb.append("useCount=" + useCount + ",");
        // Prints through the list's own toString, so each element shows as its Argument's
        // toString.
        sb.append("args=" + args);
        if (lookupListId != null)
        	sb.append(",lookupListId=" + lookupListId);
        
        return sb.toString();
    }

    
    // -----------------------------------------------------|
    // CONSTRUCTORS FOR THIS OBJECT 
    // -----------------------------------------------------|
	public Signature()
    {
    }
    /**
     * A null name throws NullPointerException in setName, because it calls startsWith on the name.
     */
    public Signature(String originalName)
    {
        // An empty list gives 0 required and at most 0 arguments, unlike a null list, which allows
        // any number.
        initSignature(originalName, SIGTYPE_UNKNOWN, new ArrayList());
    }
    public Signature(String originalName, int sigType)
    {
        initSignature(originalName, sigType, new ArrayList());
    }
    public Signature(String originalName, int sigType, List args)
    {
        initSignature(originalName, sigType, args);
    }
    public Signature(String originalName, int sigType, 
    		          int argType1, boolean optional1)
    {	
    	// If the flags put a required argument after an optional one, setArgs throws before
    	// setType runs, so the type is never validated.
    	initSignature(originalName, sigType, Arrays.asList(new Argument[] {
    		new Argument(argType1, optional1)
        }));
    }
    public Signature(String originalName, int sigType, 
    		          int argType1, boolean optional1,
    		          int argType2, boolean optional2)
    {
        initSignature(originalName, sigType, Arrays.asList(new Argument[] {
        	new Argument(argType1, optional1),
        	new Argument(argType2, optional2)
        }));
    }
    public Signature(String originalName, int sigType, 
	          int argType1, boolean optional1,
	          int argType2, boolean optional2,
	          int argType3, boolean optional3)
    {
	    initSignature(originalName, sigType, Arrays.asList(new Argument[] {
	    	new Argument(argType1, optional1),
	    	new Argument(argType2, optional2),
	    	new Argument(argType3, optional3)
	    }));
    }
    public Signature(String originalName, int sigType, 
	          int argType1, boolean optional1,
	          int argType2, boolean optional2,
	          int argType3, boolean optional3,
	          int argType4, boolean optional4)
    {
	    initSignature(originalName, sigType, Arrays.asList(new Argument[] {
	    	new Argument(argType1, optional1),
	    	new Argument(argType2, optional2),
	    	new Argument(argType3, optional3),
	    	new Argument(argType4, optional4)
	    }));
    }    

    public Signature(String originalName, int sigType, 
	          int argType1, boolean optional1,
	          int argType2, boolean optional2,
	          int argType3, boolean optional3,
	          int argType4, boolean optional4,
	          int argType5, boolean optional5)
    {
	    initSignature(originalName, sigType, Arrays.asList(new Argument[] {
	    	new Argument(argType1, optional1),
	    	new Argument(argType2, optional2),
	    	new Argument(argType3, optional3),
	    	new Argument(argType4, optional4),
	    	new Argument(argType5, optional5)
	    }));	
    }
    
    public Signature(String originalName, int sigType, 
	          int argType1, boolean optional1,
	          int argType2, boolean optional2,
	          int argType3, boolean optional3,
	          int argType4, boolean optional4,
	          int argType5, boolean optional5,
	          int argType6, boolean optional6)
    {
	    initSignature(originalName, sigType, Arrays.asList(new Argument[] {
	    	new Argument(argType1, optional1),
	    	new Argument(argType2, optional2),
	    	new Argument(argType3, optional3),
	    	new Argument(argType4, optional4),
	    	new Argument(argType5, optional5),
	    	new Argument(argType6, optional6)
	    }));	
    }
    
    public Signature(String originalName, int sigType, 
	          int argType1, boolean optional1,
	          int argType2, boolean optional2,
	          int argType3, boolean optional3,
	          int argType4, boolean optional4,
	          int argType5, boolean optional5,
	          int argType6, boolean optional6,
	          int argType7, boolean optional7)
    {
	    initSignature(originalName, sigType, Arrays.asList(new Argument[] {
	    	new Argument(argType1, optional1),
	    	new Argument(argType2, optional2),
	    	new Argument(argType3, optional3),
	    	new Argument(argType4, optional4),
	    	new Argument(argType5, optional5),
	    	new Argument(argType6, optional6),
	    	new Argument(argType7, optional7)
	    }));	
    }
    
    public Signature(String originalName, int sigType, 
	          int argType1, boolean optional1,
	          int argType2, boolean optional2,
	          int argType3, boolean optional3,
	          int argType4, boolean optional4,
	          int argType5, boolean optional5,
	          int argType6, boolean optional6,
	          int argType7, boolean optional7,
	          int argType8, boolean optional8)
    {
	    initSignature(originalName, sigType, Arrays.asList(new Argument[] {
	    	new Argument(argType1, optional1),
	    	new Argument(argType2, optional2),
	    	new Argument(argType3, optional3),
	    	new Argument(argType4, optional4),
	    	new Argument(argType5, optional5),
	    	new Argument(argType6, optional6),
	    	new Argument(argType7, optional7),
	    	new Argument(argType8, optional8)
	    }));	
    }
    
    public Signature(String originalName, int sigType, 
	          int argType1, boolean optional1,
	          int argType2, boolean optional2,
	          int argType3, boolean optional3,
	          int argType4, boolean optional4,
	          int argType5, boolean optional5,
	          int argType6, boolean optional6,
	          int argType7, boolean optional7,
	          int argType8, boolean optional8,
	          int argType9, boolean optional9)
    {
	    initSignature(originalName, sigType, Arrays.asList(new Argument[] {
	    	new Argument(argType1, optional1),
	    	new Argument(argType2, optional2),
	    	new Argument(argType3, optional3),
	    	new Argument(argType4, optional4),
	    	new Argument(argType5, optional5),
	    	new Argument(argType6, optional6),
	    	new Argument(argType7, optional7),
	    	new Argument(argType8, optional8),
	    	new Argument(argType9, optional9)
	    }));	
    }
    

    /**
     * The name is set first so that the exception messages from setArgs and setType can include
     * it; setType's message also includes the arguments, which is why they are set before it.
     */
    private void initSignature(String originalName, int sigType, List args)
    {
        setName(originalName);
        setArgs(args);
        setType(sigType);        
    }

	public List getArgs() {
		return args;
	}
	public void setArgs(List args) {
		this.args = args;
		// The field is assigned before the check, so if the check throws, this object already
		// holds the rejected list.
		checkRequiredVsOptionalArgs();

	}

    public List getColumnList() {
		return columnList;
	}
	public void setColumnList(String columns) {
		// Splits on blanks; multiple successive spaces become empty strings in the array.
		//   Lower case is converted to upper case.
		this.columnList = Arrays.asList(columns.trim().toUpperCase().split(" "));
	}

	public Integer getLookupListId() {
		return lookupListId;
	}
	/**
	 * Despite its getter-style name, this overload stores the id and returns nothing.
	 */
	public void getLookupListId(Integer lookupListId) {
		this.lookupListId = lookupListId;
	}

	
	public int getReturnType() {
    	// LIST_VALUES, LOOKUP_NUM, RETURNS_NUM and LIST_CONTAINS give numeric; LOOKUP_STR and
    	// RETURNS_STR give string; every other code, including ACTION, DECLARATION, ASSIGNMENT and
    	// LOOKUP_UNK, gives unknown.
    	return (type == SIGTYPE_LIST_VALUES || type == SIGTYPE_LOOKUP_NUM || type == SIGTYPE_RETURNS_NUM) ? Symbol.DATATYPE_NUMERIC :
    	       (type == SIGTYPE_LOOKUP_STR  || type == SIGTYPE_RETURNS_STR) ? Symbol.DATATYPE_STRING :
    	       (type == SIGTYPE_LIST_CONTAINS) ? Symbol.DATATYPE_NUMERIC : Symbol.DATATYPE_UNKNOWN;
    }
	
	public int getType() {
		return type;
	}
	public void setType(int sigType)
	{
		// Accepts 0 or 30001 to 30012; for example 30013, or the -1 from an unmatched getTypeNum
		// string, throws, and the message embeds toString with the current name and arguments.
		if ((sigType != SIGTYPE_UNKNOWN) && (sigType < SIGTYPE_MIN || sigType > SIGTYPE_MAX))
			throw new IllegalArgumentException("Bad Signature type: " + sigType + "\n" + this.toString());
		
        this.type = sigType;
	}

	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		// Only one leading "@" is removed, so "@@list" becomes "@LIST" and "@codes" becomes
		// "CODES"; a leading "%" is kept.
		this.name = (name.startsWith(LIST_PREFIX_CHAR)) ? name.substring(1).toUpperCase() 
				                                        : name.toUpperCase();
	}

	public int getUseCount() {
		return useCount;
	}
	public void incrementUseCount()
	{
		// This is the only place useCount changes; nothing shown resets it.
		useCount++;
	}

	public boolean getRangeArgumentInd() {
		return rangeArgumentInd;
	}
	public void setRangeArgumentInd(boolean rangeArgumentInd) {
		this.rangeArgumentInd = rangeArgumentInd;
	}
	
	
	public int getRequiredArgCount()
	{
		int i = 0;
                if (args != null) {
                    // The empty loop body leaves i at the first optional argument, so i counts the
                    // leading required run; for [required, required, optional] the result is 2.
                    // Because setArgs forbids required after optional, this equals the total
                    // required count.
                    for (i=0; i<args.size() && !((Argument)args.get(i)).isOptional(); i++) 
				;
		}
		return i;
	}
	public int getMaxArgCount()
    {
		// Without an argument list, return max integer value to indicate unlimited args.
    	return (args == null) ? Integer.MAX_VALUE : args.size();
    }

	// ------------------------------------------------|
	// INSTANCE METHODS FOR THIS OBJECT 
	// ------------------------------------------------|
    private String getTypeName()
    {
    	return getTypeName(type);
    }

    // ------------------------------------------------|
    // STATIC METHODS FOR THIS OBJECT
    // ------------------------------------------------|

    public static String getTypeName(int type)
    {
    	// SIGTYPE_DEBUG has no code and prints as "30002"; SIGTYPE_UNKNOWN and SIGTYPE_RETURNS_UNK
    	// both print "unk", so the round trip through getTypeNum turns 0 into 30006.
    	return (type == SIGTYPE_UNKNOWN) ?                "unk" :
    		   (type == SIGTYPE_ACTION) ?                 "act" :
    		   (type == SIGTYPE_RETURNS_NUM) ?            "num" : 
    		   (type == SIGTYPE_RETURNS_STR) ?            "str" : 
    		   (type == SIGTYPE_RETURNS_UNK) ?            "unk" : 
               (type == SIGTYPE_DECLARATION) ?            "dcl" :
               (type == SIGTYPE_LIST_CONTAINS) ?          "lcn" :
               (type == SIGTYPE_LOOKUP_STR) ?             "los" :
               (type == SIGTYPE_LOOKUP_NUM) ?             "lon" :
               (type == SIGTYPE_LOOKUP_UNK) ?             "lou" :
               (type == SIGTYPE_LIST_VALUES ) ?           "lov" :
               (type == SIGTYPE_ASSIGNMENT ) ?            "asg" :
               Integer.toString(type);
    }

    public String getTypeLabel()
    {
    	return getTypeLabel(type);
    }
    public static String getTypeLabel(int type)
    {
    	// Four lookup codes share the label "lookup list"; an unmatched code such as 30002 gives
    	// "???30002???".
    	return (type == SIGTYPE_UNKNOWN) ?                "unknown signature" :
    		   (type == SIGTYPE_ACTION) ?                 "action macro" :
    		   (type == SIGTYPE_RETURNS_NUM) ?            "numeric-return function/macro" : 
    		   (type == SIGTYPE_RETURNS_STR) ?            "character-return function/macro" : 
    		   (type == SIGTYPE_RETURNS_UNK) ?            "function/macro" : 
               (type == SIGTYPE_DECLARATION) ?            "declaration" :
               (type == SIGTYPE_LIST_CONTAINS) ?          "contains-type lookup list" :
               (type == SIGTYPE_LOOKUP_NUM) ?             "lookup list" :
               (type == SIGTYPE_LOOKUP_STR) ?             "lookup list" :
               (type == SIGTYPE_LOOKUP_UNK) ?             "lookup list" :
               (type == SIGTYPE_LIST_VALUES ) ?           "lookup list" :
               (type == SIGTYPE_ASSIGNMENT ) ?            "assignment macro" :
               "???" + Integer.toString(type) + "???";
    }
    
    public static int getTypeNum(String typeStr)
    {
    	// "unk" yields SIGTYPE_RETURNS_UNK. Any other unmatched string, including null or "30002",
    	// yields -1, which setType rejects.
    	return ("act".equals(typeStr)) ? SIGTYPE_ACTION :
    		   ("num".equals(typeStr)) ? SIGTYPE_RETURNS_NUM :
    		   ("str".equals(typeStr)) ? SIGTYPE_RETURNS_STR :
    		   ("unk".equals(typeStr)) ? SIGTYPE_RETURNS_UNK :
               ("dcl".equals(typeStr)) ? SIGTYPE_DECLARATION :
               ("lcn".equals(typeStr)) ? SIGTYPE_LIST_CONTAINS :
               ("los".equals(typeStr)) ? SIGTYPE_LOOKUP_STR :
               ("lon".equals(typeStr)) ? SIGTYPE_LOOKUP_NUM :
               ("lou".equals(typeStr)) ? SIGTYPE_LOOKUP_UNK :
               ("lov".equals(typeStr)) ? SIGTYPE_LIST_VALUES :
               ("asg".equals(typeStr)) ? SIGTYPE_ASSIGNMENT : -1;
    }
    

	private void checkRequiredVsOptionalArgs()
    {
        int i;
        
        if (args != null) { 
        	// The first loop skips the leading required arguments and the second scans the rest,
        	// so for [required, optional, required] i stops at 1 and index 2 throws; a null list
        	// is skipped without error.
        	for(i=0; i<args.size() && !((Argument)args.get(i)).isOptional(); i++);
        	for(; i<args.size(); i++)
        		if (!((Argument)args.get(i)).isOptional())
        			throw new IllegalArgumentException("Required argument " + args.get(i) +
        					" follows optional arguments in " + name + ", arguments=" + args);
        }
    }

    /**
     * configurable starts false and id starts null; the code here only reads and writes them
     * through their accessors.
     */
    private boolean configurable = false;
    private Long id;

    public boolean isConfigurable() {
        return configurable;
    }

    public void setConfigurable(boolean configurable) {
        this.configurable = configurable;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Sets the columns of a lookup list signature (the rule code checker's column list). */
    public void setColumnList(List<LookupListColumn> columns) {
        // Stores the list as given, so getColumnList then returns LookupListColumn objects instead
        // of the upper-cased Strings made by the String overload.
        this.columnList = columns;
    }

}
