package com.ralnoro.finserv.creditfraud.ose.cmd;

/**
 * command line constants
 */
public interface BaseCommandConstants {
	// separators
	public static final String CMDOPTPREFIX = "-";
	/**
	 * parse treats any word starting with "-" or "+" as a flag unless it contains "=". Such a word
	 * goes to the name=value list instead, so "+x=1" is never a flag. The sign test is also
	 * contains, so a "-" anywhere in the word marks it as a minus option.
	 */
	public static final String CMDOPTPREFIXPLUS = "+";
	/**
	 * Must stay empty. setOpt treats an empty name as "not given". That is how setOpt(optval, b)
	 * skips the property lookup and how setOptViaPropName skips the option name.
	 */
	public static final String _OPTNONE = "";
	public static final String _PROPNONE = "";
	// keywords
	/** put at the beginning of man page for commands */
	final static public String CMDTITLE = "NAME";
	/** give a separator between the command and short description */
	final static public String CMDDASHSEP = " - ";
	/** put at the beginning of "Usage" for commands */
	final static public String CMDSYNOPSIS = "SYNOPSIS";
	/** put at the beginning of "Options" for commands */
	final static public String CMDOPTIONS = "OPTIONS";
	final static public String CMDINDENT = "        ";
	// argument names
	// these show up in help messages
	public static final String ARG_BATCHMAX = "MaxAchBatches";
	/**
	 * CommandArgs never looks these names up. Plain words are read by position, with the command
	 * at index 0.
	 */
	public static final String ARG_CMDNAME = "command";
	public static final String ARG_DECKNAME = "DataFile";
	public static final String ARG_IOTYPE = "iotype";
	public static final String ARG_ITYPE = "itype";
	public static final String ARG_LOGGERNAME = "logger";
	public static final String ARG_LOGSTRING = "string";
	public static final String ARG_MAXMSG = "MaxMsg";
	public static final String ARG_MSGSKIP = "SkipNum";
	public static final String ARG_NUMTHREAD = "NumThreads";
	public static final String ARG_PARAMNAME = "paramname";
	public static final String ARG_PARAMVALUE = "paramvalue";
	public static final String ARG_SPLITSIZ = "splitsize";
	public static final String ARG_TARGTPS = "ThreadTargetTPS";
	public static final String ARG_TESTNAME = "testname";
	public static final String ARG_TRANNUM = "trannum";
	// option names
	
	/**
	 * org id that optionally replaces spaces in text fields
	 */
	public static final String OPTEQACRO = "acro";
	/**
	 * table name for a column, or column name to be included in update, , ind, sig
	 */
	public static final String OPTEQCOLUMN = "column";
	/**
	 * data value on interactive commands
	 */
	public static final String OPTEQDATA = "data";
	/**
	 * OPTEQ names are compared exactly, case included, with the text before the first "=" of a
	 * name=value word, so none of them may contain "=". For "host=abc", getOptVal(OPTEQHOST)
	 * returns "abc".
	 */
	public static final String OPTEQHOST = "host";
	public static final String OPTEQKEYHASH = "hash";
	public static final String OPTEQLIMIT = "limit";
	public static final String OPTEQMEHKEY = "mehkey";
	public static final String OPTEQORGID = "orgid";
	public static final String OPTEQORGKEY = "orgkey";
	public static final String OPTEQPORT = "port";
	/**
	 * property name when running commands that modify properties
	 * also used by configuration json files
	 */
	public static final String OPTEQPROPNAME = "propname";
	/**
	 * property type when running commands that modify properties
	 * also used by configuration json files
	 */
	public static final String OPTEQPROPTYPE = "proptype";
	/**
	 * property value when running commands that modify properties
	 * also used by configuration json files
	 */
	public static final String OPTEQPROPVAL = "propval";
	/**
	 * segment schema name: specifically, the database schema
	 * name, and implicitly the segment name
	 */
	public static final String OPTEQSCHEMA = "schema";
	public static final String OPTEQSEGIDX = "segidx";
	public static final String OPTEQSERVER = "server";
	/**
	 * table name
	 */
	public static final String OPTEQTABLE = "table";
	/**
	 * segment "update by" time filter: only update records
	 * that were updated by this date, if last update column
	 * is blank the record will be updated
	 */
	public static final String OPTEQTIME = "upd";
	/**
	 * meta data version as YYYYMMDD
	 */
	public static final String OPTEQVERMETA = "metaver";
	/**
	 * file signature version as YYYYMMDDHHMISSNN
	 */
	public static final String OPTEQVERSIG = "sigver";

	// flag names
	// commands
	/**
	 * use for data chunk command, read all records if the data count
	 * column does not indicate any data, use that columns value as a starting point for
	 * the first record processed
	 */
	public static final String OPTALL = "all";
	
	/**
	 * Use for data encoding command - to init means show rows that still need encoding ,
	 * to decode means show rows that have previously been encoded
	 */
	public static final String OPTPII = "pii";
	
	/**
	 * show version, usually combined with the usage command
	 */
	public static final String OPTVER = "ver";
	/**
	 * master key
	 */
	public static final String OPTCONN = "conn";
	/**
	 * misc db operations
	 */
	public static final String OPTDB = "db";
	/**
	 * measure dao calls vs. score
	 */
	public static final String OPTSCORE = "score";
	/**
	 * count (used in data transfer command)
	 */
	public static final String OPTCOUNT = "count";
	/**
	 * create a CSV output file
	 */
	public static final String OPTCSV = "csv";
	/**
	 * the doliar lan0001 feature: extract data from 2 tables
	 * to produce output rows with potentially more info
	 */
	public static final String OPTDOLTAB = "lnn";
	/**
	 * use the database as a storage repository for the property table
	 */
	public static final String OPTPROPTABLE = "prop";
	/**
	 * use the file system as the storage media for meh data
	 */
	public static final String OPTMEHTABLE = "meh";
	// options
	/**
	 * use for export commands if you want
	 * hex encoding for binary fields
	 */
	public static final String OPTHEX = "hex";
	/**
	 * show invalid records in the show command
	 */
	public static final String OPTSHOWINV = "showinv";
	/**
	 * show the data for a transaction when using a show command
	 */
	public static final String OPTSHOW = "show";
	/**
	 * load a verical along with meta data
	 */
	public static final String OPTVFYIDX = "vfyidx";
	/**
	 * verify org ID before loading (verticals only)
	 */
	public static final String OPTVFYORGID = "vfyorg";
	
	/**
	 * used in only a few places, include some normally disabled
	 * sections - like task id
	 */
	public static final String OPTHIDDEN = "hid";
	/**
	 * flag for command, 'get record from history'
	 */
	public static final String OPTHIST = "hist";
	/**
	 * only print out java jvm properties
	 */
	public static final String OPTJVMONLY = "jvm";
	/**
	 * print out java jvm properties
	 */
	public static final String OPTJVMPROPS = "props";
	/**
	 * Use KeyMergeMode.ONEBUCKET 
	 */
	public static final String OPTONEBUCKET = "merge";
	/**
	 * used in many user interactive commands for show data
	 */
	public static final String OPTLIST = "list";
	/**
	 * log subcommand opt
	 */
	public static final String OPTLOGIT = "log";
	/**
	 * log user input on invalid input
	 */
	public static final String OPTLOGINVALID = "loginvalid";
	/**
	 * stats for measurement all threads
	 */
	public static final String OPTMEASALL = "all";
	/**
	 * use the in memory Q
	 * if specified, general Q disabled, reports no longer
	 * produced in report Q, instead are part of the body and
	 * displayed on console
	 */
	public static final String OPTMEMQ = "memq";
	/**
	 * collect metadata on rules
	 */
	public static final String OPTMETA = "meta";
	/**
	 * collect all metadata on rules
	 */
	public static final String OPTMETAALL = "all";
	/**
	 * collect metadata on orgs
	 */
	public static final String OPTMETAORG = "orgs";
	/**
	 * collect metadata on segs
	 */
	public static final String OPTMETASEG = "segs";
	/**
	 * collect metadata on sors
	 */
	public static final String OPTMETASOR = "sors";
	/**
	 * collect metadata on fld
	 */
	public static final String OPTMETAFLD = "fld";
	/**
	 * option on some config commands
	 * set to true if need no validate, which
	 * is required if the validation job is not running
	 */
	public static final String OPTNV = "nv";
	/**
	 * record optional responses on object files
	 * level 0
	 */
	public static final String OPTRESP0 = "r0";
	/**
	 * record optional responses on object files
	 * level 1
	 */
	public static final String OPTRESP1 = "r1";
	/**
	 * record optional responses on object files
	 * level 3
	 */
	public static final String OPTRESP3 = "r3";
	/**
	 * record optional responses on object files
	 * level 4
	 */
	public static final String OPTRESP4 = "r4";
	/**
	 * dump system context
	 */
	public static final String OPTSYS = "sys";
	/**
	 * create a flat file with non formatted transaction definition
	 */
	public static final String OPTTDP = "tdp";
	/**
	 * trace output
	 */
	public static final String OPTTRC = "trc";
	/**
	 * get program trace time
	 */
	public static final String OPTTRCCMD = "tracecmd";
	/**
	 * parse usage command immedediately (to run another command)
	 */
	public static final String OPTUSAGE = "help";
	/**
	 * flag for command, 'get record from usc'
	 */
	public static final String OPTUSC = "usc";
	/**
	 * test
	 */
	public static final String OPTWRITABLE = "writ";
}
