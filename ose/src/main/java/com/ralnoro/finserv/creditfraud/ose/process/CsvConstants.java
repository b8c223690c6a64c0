/*
 * Holds the shared text pieces of the operational log reports: delimiters, leading column labels,
 * header column names, interval-type codes, metric type names and category values. Fields in an
 * interface are implicitly public static final, and every value here is a compile-time constant
 * built from literals. Classes that use them copy the text into their own compiled code, so they
 * must be recompiled after any change. Composite labels join a prefix such as "Seg", "Task",
 * "Tran" or "Conn" with an action word, so changing a prefix or a base word alters every label
 * built on it.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.OseLogConstants;

/**
 * Names and values used when writing log report data in CSV form.
 */
public interface CsvConstants extends OseLogConstants 
{
	boolean 		ASCSV=true;			// log report data for csv
	boolean 		ASCSVNOT=false;		// log report data for console

	/**
	 * csvdelim separates CSV columns and nvdelim joins a name to its value as name=value, so a
	 * value that itself contains a comma splits into extra columns when written with csvdelim.
	 */
	String csvdelim			= ",";
	String nvdelim			= "=";
	String strdelim			= " ";
	String sepcolon			= ":";
	/**
	 * The missing marker is the text "0", so a missing value written with it looks the same in the
	 * output as a real zero.
	 */
	String sasmissing 		= "0";
	
	String CONSOLE_PREFIX 	= "ose";
	
/** 
 *  These are the logs' leading columns
 */	
	String CSV_SEGACRO 		= "Seg";
	/**
	 * Several later labels are built from these base words, so renaming one, for example
	 * CSV_UPGRADE, also changes CSV_SEG_UPGRADE and CSV_SEG_UPGRADESTB.
	 */
	String CSV_OSEUSE 		= "ScoreEngine";
	String CSV_DBUSE 		= "DbConn";
	String CSV_STUB 		= "Stb";
	String CSV_TOT 			= "Tot";
	String CSV_UPGRADE 		= "Upg";
	String CSV_UPDATE 		= "Upd";
	String CSV_READ 		= "Read";
	String CSV_WRITE 		= "Write";
	String CSV_INSERT 		= "Insert";
	String CSV_SELECT 		= "Select";
	String CSV_DELETE 		= "Delete";
	String CSV_DROP 		= "Drop";
	String CSV_RETRY 		= "Retry";
	String CSV_RECOVER 		= "Recover";
	String CSV_ERROR 		= "Error";
	String CSV_REPREP 		= "Error";
	String CSV_REPREPRETRY 	= "Error";
	String CSV_CODEOSE 		= "OSE";
	String CSV_CODEMQ 		= "MQ";
	String CSV_CODESQL 		= "SQL";
	String CSV_SAFFED 		= "Saf";
	String CSV_ASYNC 		= "Async";
	String CSV_K_SUF 		= "K";
	String CSV_CODEAPI_PRE 	= "Api";
	
	String CSV_CONN_TITLE 	= "Conn";
	String CSV_CONN_PRE 	= "Conn";
	String CSV_TASK_PRE 	= "Task";
	String CSV_SEG_PRE 	    = "Seg";
	String CSV_TRAN_PRE 	= "Tran";
	String CSV_META 		= "Meta";
	String CSV_RECV 		= "Recv";
	String CSV_SEND 		= "Send";
	String CSV_ACCEPT 		= "Accept";
	String CSV_RECVTO 		= "RecvTimeOut";
	String CSV_APITO 		= "TimeOut";
	String CSV_PAUSE 		= "Pause";
	String CSV_OPENED 		= "Opened";
	String CSV_PING 		= "Ping";
	String CSV_OPEN 		= "Open";
	String CSV_CLOSED 		= "Closed";
	String CSV_CHAMP 		= "Champ";
	String CSV_CHALL 		= "Chall";
	String CSV_NOMODEL 		= "NoModel";
	String CSV_UNPARSED 	= "NotParsed";
	String CSV_REJECT 		= "Reject";
	String CSV_MISSING 		= "NotFound";
	String CSV_FOUND 		= "Found";
	String CSV_NOKEY 		= "NoKeyName";
	String CSV_NOKEYVAL 	= "NoKeyVal";
	String CSV_COMMITTED 	= "Committed";
	String CSV_INIT 		= "Init";

	/**
	 * Segment labels concatenate CSV_SEG_PRE with a suffix, and some suffixes are lower-case
	 * literals, so CSV_SEG_DATATRUNC reads "Segdatatrunc" while CSV_SEG_READ reads "SegRead".
	 */
	String CSV_SEG_DATATRUNC 	= CSV_SEG_PRE+"datatrunc";
	String CSV_SEG_TRUNC 		= CSV_SEG_PRE+"trunc";
	String CSV_SEG_EXPAN 		= CSV_SEG_PRE+"expan";
	String CSV_SEG_READ 		= CSV_SEG_PRE+"Read";
	String CSV_SEG_READSTUB 	= CSV_SEG_PRE+"ReadStb";
	String CSV_SEG_INSERT 		= CSV_SEG_PRE+"Insert";
	String CSV_SEG_SELECT 		= CSV_SEG_PRE+"Select";
	String CSV_SEG_SELECTSTB 	= CSV_SEG_PRE+"SelectStb";
	String CSV_SEG_DELETE 		= CSV_SEG_PRE+"Delete";
	String CSV_SEG_UPGRADE 		= CSV_SEG_PRE+CSV_UPGRADE;
	/**
	 * Three parts are joined here: "Seg" + "Upg" + "Stb" gives "SegUpgStb".
	 */
	String CSV_SEG_UPGRADESTB 	= CSV_SEG_PRE+CSV_UPGRADE+CSV_STUB;
	String CSV_SEG_UPDATE 		= CSV_SEG_PRE+CSV_UPDATE;
	String CSV_SEG_DROP 		= CSV_SEG_PRE+CSV_DROP;
	String CSV_SEG_MISSING 		= CSV_SEG_PRE+CSV_MISSING;
	String CSV_SEG_FOUND 		= CSV_SEG_PRE+CSV_FOUND;
	String CSV_SEG_NOKEY 		= CSV_SEG_PRE+CSV_NOKEY;
	String CSV_SEG_NOKEYVAL 	= CSV_SEG_PRE+CSV_NOKEYVAL;
	/**
	 * Task labels are "Task" plus an outcome word, for example CSV_TASK_RETRY gives "TaskRetry"
	 * and CSV_TASK_ERROR gives "TaskError".
	 */
	String CSV_TASK_RETRY 		= CSV_TASK_PRE+CSV_RETRY;
	String CSV_TASK_RECOVER 	= CSV_TASK_PRE+CSV_RECOVER;
	String CSV_TASK_DROP 		= CSV_TASK_PRE+CSV_DROP;
	String CSV_TASK_ERROR 		= CSV_TASK_PRE+CSV_ERROR;
	/**
	 * Transaction labels are "Tran" plus a result, for example CSV_TRAN_CHAMP gives "TranChamp"
	 * and CSV_TRAN_UNPARSED gives "TranNotParsed".
	 */
	String CSV_TRAN_CHAMP 		= CSV_TRAN_PRE+CSV_CHAMP;
	String CSV_TRAN_CHALL 		= CSV_TRAN_PRE+CSV_CHALL;
	String CSV_TRAN_NOMODEL 	= CSV_TRAN_PRE+CSV_NOMODEL;
	String CSV_TRAN_UNPARSED 	= CSV_TRAN_PRE+CSV_UNPARSED;
	String CSV_TRAN_REJECT 		= CSV_TRAN_PRE+CSV_REJECT;
	String CSV_TRAN_INSERT 		= CSV_TRAN_PRE+CSV_INSERT;
	String CSV_TRAN_WRITE 		= CSV_TRAN_PRE+CSV_WRITE;
	String CSV_TRAN_DELETE 		= CSV_TRAN_PRE+CSV_DELETE;
	String CSV_TRAN_SAFFED 		= CSV_TRAN_PRE+CSV_SAFFED;
	String CSV_TRAN_ASYNC 		= CSV_TRAN_PRE+CSV_ASYNC;
	/**
	 * Connection labels are "Conn" plus an event, for example CSV_CONN_RECVTO gives
	 * "ConnRecvTimeOut" and CSV_CONN_SAF gives "ConnSaf".
	 */
	String CSV_CONN_ERROR 		= CSV_CONN_PRE+CSV_ERROR;
	String CSV_CONN_OPEN 		= CSV_CONN_PRE+CSV_OPEN;
	String CSV_CONN_OPENED 		= CSV_CONN_PRE+CSV_OPENED;
	String CSV_CONN_CLOSED 		= CSV_CONN_PRE+CSV_CLOSED;
	String CSV_CONN_PING 		= CSV_CONN_PRE+CSV_PING;
	String CSV_CONN_META 		= CSV_CONN_PRE+CSV_META;
	String CSV_CONN_RECV 		= CSV_CONN_PRE+CSV_RECV;
	String CSV_CONN_SEND 		= CSV_CONN_PRE+CSV_SEND;
	String CSV_CONN_RECVTO 		= CSV_CONN_PRE+CSV_RECVTO;
	String CSV_CONN_APITO 		= CSV_CONN_PRE+CSV_APITO;
	String CSV_CONN_PAUSE 		= CSV_CONN_PRE+CSV_PAUSE;
	String CSV_CONN_SAF 		= CSV_CONN_PRE+CSV_SAFFED;

/* 
 *  These are the header columns used for all messages
 */	
	String CSV_COL_ISTART 			= "istart";
	/**
	 * The _TITLE values are display text rather than column keys, and the trailing space in
	 * "Bucket " is part of the value, so text appended to it stays separated.
	 */
	String CSV_COL_IFINISH 			= "ifinish";
	String CSV_COL_INUM 			= "inum";
	String CSV_COL_IBUCKET 			= "ibucket";
	String CSV_COL_IBUCKET_TITLE 	= "Bucket ";
	String CSV_COL_ITYPE 			= "itype";
	String CSV_COL_ITYPE_TITLE 		= "Interval type";
/** 
 *  values for interval types
 */	
	String CSV_ITYPE_CURR 			= "C";
	/**
	 * Each interval type is written as one letter in the itype column, and all six letters differ,
	 * so that single letter is enough to tell the types apart.
	 */
	String CSV_ITYPE_ACCUM 			= "A";
	String CSV_ITYPE_HIST 			= "H";
	String CSV_ITYPE_FINISHED 		= "F";
	String CSV_ITYPE_SNAP 			= "T";
	String CSV_ITYPE_MERGED 		= "M";
// master metrics columns
	String CSV_GEN_COL_METRIC_TYPE 	= "type";
	String CSV_GEN_COL_CAT1 		= "task";
	String CSV_GEN_COL_CAT2 		= "subtask";
	String CSV_GEN_COL_M1 			= "num";
	String CSV_GEN_COL_M2 			= "rate";
	String CSV_GEN_COL_M3 			= "time";

	/**
	 * These are the values placed in the type column that classify each metric row.
	 */
	String CSV_METRIC_TYPE_COUNT 	= "Count";
	String CSV_METRIC_TYPE_GUAGE 	= "Guage";
	String CSV_METRIC_TYPE_AVG 	= "Avg";
	String CSV_METRIC_TYPE_TPS 	= "Tps";
	String CSV_METRIC_TYPE_CONFIG 	= "Config";

	String CSV_METRIC_TYPE_MIN 	= "Min";
	String CSV_METRIC_TYPE_MAX 	= "Max";
	String CSV_METRIC_TYPE_FLDLEN 	= "Len";
	String CSV_METRIC_TYPE_TIME 	= "Time";
/**
 * values for controlling fields - action reason information		
 */	
	String CSV_COL_CAT1_TASK 	 	= "Task";
	String CSV_COL_CAT1_FIELDNAME 	= "Field";
	String CSV_COL_CAT1_OPNAME 		= "Op";
	String CSV_COL_CAT1_CONN 		= "Conn";
	String CSV_COL_CAT1_DBCONN 		= "DbConn";
	String CSV_COL_CAT1_CODE 		= "Code";
	String CSV_COL_CAT1_SYS 		= "Sys";
	String CSV_COL_CAT1_SAS			= "Sas";
	String CSV_COL_CAT1_PPQ			= "PPQ";

	String CSV_COL_CAT2_VALUE 		= "Val";
	String CSV_COL_CAT2_TOTAL 		= "Total";
	String CSV_COL_CAT2_CONNNUM 	= "ConnId";
	String CSV_COL_CAT2_NUMCONN 	= "NumVal";

	String CSV_COL_CAT2_FIELDVAL 	= "FieldVal";
	String CSV_COL_CAT2_OPVAL 		= "OpVal";
	String CSV_COL_CAT2_CODEVAL 	= "CodeVal";

	String CSV_COL_CAT2_SUBTASK 	= "Subtask";

	/**
	 * Values for the subtask column.
	 */
	String CSV_CAT2_SUBTASK_CONNECT = "Connect";
	String CSV_CAT2_SUBTASK_RECONNECT = "ReConnect";
	String CSV_CAT2_SUBTASK_TASK 	= "Task";
	String CSV_CAT2_SUBTASK_ERROR 	= "Error";
	String CSV_CAT2_SUBTASK_RETRY 	= "Retry";
	String CSV_CAT2_SUBTASK_REPREP 	= "Error";
	String CSV_CAT2_SUBTASK_REPREPRETRY = "Error";
	String CSV_CAT2_SUBTASK_TPS 	 = "Tps";
	String CSV_CAT2_SUBTASK_UPTIME 	 = "Uptime";
/** master values for controlling guage fields */	
	String CSV_CAT2_SUBTASK_HEAP 			= "Heap";
	String CSV_CAT2_SUBTASK_NONHEAP 		= "NonHeap";
	String CSV_CAT2_SUBTASK_GCCOLLECTCOUNT 	= "GcCount";
	String CSV_CAT2_SUBTASK_GCCOLLECTTIME 	= "GcTime";
	String CSV_CAT2_SUBTASK_THREADCOUNT 	= "Thread";
	
	// hub - guage values for controlling datapoints
	String CSV_COL_M1_NUM 			= "num";
	String CSV_COL_M1_NUMTRAN 		= "num";
	String CSV_COL_M1_NUMOPS 		= "num";
	String CSV_COL_M1_NUMBUDGET 	= "budget";
	String CSV_COL_M1_NUMOVERBUDGET = "overbudget";
	String CSV_COL_M1_TIME 			= "time";
	String CSV_COL_M1_NUMOVERHW 	= "hinum";
	String CSV_COL_M1_NUMHW 		= "himark";
	String CSV_COL_M1_NUMZERO 		= "lownum";
	
	// hub - metrics generally
	String CSV_COL_M2_AVG 			= "avg";
	String CSV_COL_M2_TPS 			= "tps";
	
	// hub - time metrics, by time
	String CSV_COL_M3_ESEC 			= "elapSec";
	String CSV_COL_M3_TOTMS 		= "tot";
	String CSV_COL_M3_MINMS 		= "min";
	String CSV_COL_M3_MAXMS 		= "max";
	String CSV_COL_M3_HIMS 			= "hitot";

/** console message notices */
	String CSV_TRAN_UNPARSED_TITLE 	= "  ~~  ~~  ~~ "+CSV_UNPARSED+"  ~~  ~~  ~~ ";
	
}
