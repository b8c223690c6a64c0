/*
 * Keeps a process-wide registry of numeric task ids with their names, labels and codes, which the
 * static initializer fills in. Each instance also holds the runtime state of one processor: enable
 * flags (kept in ProcessorParams), the post-processing queues, and the three input
 * ConnectionServerContexts. Task families occupy fixed id ranges. The static is*Task predicates
 * classify an id by range, and the get*TaskId helpers derive related ids through fixed mappings
 * plus an instance offset. Instances are meant to be built through create, which wires in the
 * OseControllerContext that later calls dereference. Enable, disable and the throttling methods
 * change flags through ProcessorParams and pause or resume the matching input contexts.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.ApplicationContext;
import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.DbServerContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionServerContext;
import com.ralnoro.finserv.creditfraud.ose.metadata.MultiOrgDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.VariableSegmentParserMeas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * ProcessorContext holds the task registry, the enable states, the post
 * processing queues and the input ConnectionServerContexts of the processor.
 */
public class ProcessorContext extends ApplicationContext implements TaskConstants {
	
	private final static Logger log = Logger.getLogger( ProcessorContext.class );
	
	/**
	 * Length of the longest task name registered so far. addTask raises it and getAlignedTaskName
	 * pads to it, so a longer name added later widens the column only for later calls.
	 */
	protected static int maxNameLen = 0;
	
	/**
	 * Maps a reason code to a fixed-width display string. addReasons fills it once and getReason
	 * reads it.
	 */
	protected static final Map< Integer, String > reasonMap = new TreeMap< Integer, String >();
	/**
	 * Maps a trimmed task name back to its id for getTaskId. When an id is redefined under a new
	 * name, the old name's entry is not removed and still resolves to that id.
	 */
	protected static final Map< String, Integer > reverseTaskNameMap = new TreeMap< String, Integer >();
	protected static final Map< Integer, String > taskLabelMap = new TreeMap< Integer, String >();
	/**
	 * Keyed by task id, like the label and code maps next to it. Writes happen only inside
	 * synchronized static methods. Because it is a TreeMap, logTaskMap lists ids in ascending
	 * order.
	 */
	protected static final Map< Integer, String > taskNameMap = new TreeMap< Integer, String >();
	protected static final Map< Integer, String > taskCodeMap = new TreeMap< Integer, String >();
	
	/**
	 * Name of every task registered through addBoolTask, that is, every toggle. Copy-on-write sets
	 * allow reads without taking the class lock that guards writes.
	 */
	public static final CopyOnWriteArraySet< String > cmdToggle = new CopyOnWriteArraySet< String >();
	/**
	 * Ids of every toggle, read by isBoolTask.
	 */
	public static final CopyOnWriteArraySet< Integer > cmdToggleIds = new CopyOnWriteArraySet< Integer >();
	/**
	 * Subset of toggle ids flagged experimental, read by isBoolExperimentalTask.
	 */
	public static final CopyOnWriteArraySet< Integer > cmdToggleExperIds = new CopyOnWriteArraySet< Integer >();
	
	/**
	 * Registers the eight head post-process queue tasks, indexes 0 to 7.
	 * getPostProcessControllerQueueForPosting later looks queues up by 601000003 plus an index, so
	 * head queues are expected at these consecutive ids.
	 */
	public static synchronized void addPpQTasks() {
		for ( int i = 0; i < 8; i++ ) {
			addPpQTasks( i );
		}
	}
	
	/**
	 * For index idx, defines queue task 601000003+idx named "PostProcQ"+idx and wait task
	 * 600000003+idx named "PostProcQWait"+idx. For example, idx 2 gives 601000005 "PostProcQ2" and
	 * 600000005 "PostProcQWait2", both with code "0200".
	 */
	private static synchronized void addPpQTasks( int idx ) {
		addTask( 601000003 + idx, "PostProcQ" + idx,
				"PPQ", "0200" );
		addTask( 600000003 + idx,
				getTaskName( "PostProcQ", "Wait" )
						+ idx,
				getTaskLabel( 600000003, "Wait" )
						+ idx, "0200" );
	}
	
	/**
	 * Defines the pool and requestor sub-tasks of one entry point at basetask+10000030 and
	 * basetask+10000032, with names joined from the registered names of both parts. For 200000000
	 * ("Input") and 10000030 ("TranPool") the result is id 210000030, named "InputTranPool",
	 * labelled "Input TranPool", with the base task's code "0001". Both parts must already be
	 * registered, or their digits are used as text.
	 */
	public static synchronized void addInputTasks( int basetask ) {
		addTask( basetask + 10000030,
				getTaskName( basetask, 10000030 ),
				getTaskLabel( basetask, 10000030 ),
				getTaskCode( basetask ) );
		addTask( basetask + 10000032, getTaskName( basetask, 10000032 ),
				getTaskLabel( basetask, 10000032 ),
				getTaskCode( basetask ) );
	}
	
	/**
	 * Registers five related ids for one output queue instance: primary base+offset, plus the
	 * secondary, SafferSrc, SafferDst and wait ids from the fixed mappings plus the same offset.
	 * Names are the mapped base name plus taskTag. For example, base 611000000, offset 2 and tag
	 * "X" give 611000002 "AlertQX", 612000002 "AlertQSafX" and 610000002 "AlertQWaitX". For bases
	 * without a mapping the derived ids become -1 plus the offset.
	 */
	public static synchronized void addPpTasks( ProcessorParams params,
			int baseTask, int taskTagOffset, String taskTag, boolean sec,
			int reason, String who ) {
		addTask( getPrimaryTaskId( baseTask, taskTagOffset ),
				ProcessorContext.getTaskName( baseTask, taskTag ),
				ProcessorContext.getTaskLabel( baseTask, taskTag ),
				ProcessorContext.getTaskCode( baseTask ) );
		addTask(
				getSecondaryTaskId( baseTask, taskTagOffset ),
				ProcessorContext.getTaskName(
						getSecondaryTaskName( baseTask ), taskTag ),
				ProcessorContext.getTaskLabel(
						getSecondaryTaskName( baseTask ), taskTag ),
				ProcessorContext.getTaskCode( baseTask ) );
		addTask( getSafSrcTaskId( baseTask, taskTagOffset ),
				ProcessorContext.getTaskName( getSafSrcTaskName( baseTask ),
						taskTag ),
				ProcessorContext.getTaskLabel( getSafSrcTaskName( baseTask ),
						taskTag ),
				ProcessorContext.getTaskCode( baseTask ) );
		addTask( getSafDestTaskId( baseTask, taskTagOffset ),
				ProcessorContext.getTaskName( getSafDestTaskName( baseTask ),
						taskTag ),
				ProcessorContext.getTaskLabel( getSafDestTaskName( baseTask ),
						taskTag ),
				ProcessorContext.getTaskCode( baseTask ) );
		addTask( getOutputWaitTaskId( baseTask, taskTagOffset ),
				ProcessorContext.getTaskName( getOutputWaitTaskName( baseTask ),
						taskTag ),
				ProcessorContext.getTaskLabel( getOutputWaitTaskName( baseTask ),
						taskTag ),
				ProcessorContext.getTaskCode( baseTask ) );
		
		// The primary task always gets a task parameter. It is registered under the bare base
		// name, with the tag and offset passed separately. The wait task never gets a parameter
		// here.
		params.copyAndAddTaskParam( baseTask,
				getPrimaryTaskId( baseTask, taskTagOffset ),
				ProcessorContext.getTaskName( baseTask ), taskTag,
				taskTagOffset, reason, who );
		// Only when sec is set do the secondary and both saf ids get parameters, and each one has
		// canToggle set to false straight after copyAndAddTaskParam returns it.
		if ( sec ) {
			ProcessorParams.TaskParam tp = params.copyAndAddTaskParam( baseTask,
					getSecondaryTaskId( baseTask, taskTagOffset ),
					ProcessorContext.getSecondaryTaskName( baseTask ), taskTag,
					taskTagOffset, reason, who );
			tp.canToggle = false;
			tp = params.copyAndAddTaskParam( baseTask,
					getSafSrcTaskId( baseTask, taskTagOffset ),
					ProcessorContext.getSafSrcTaskName( baseTask ), taskTag,
					taskTagOffset, reason, who );
			tp.canToggle = false;
			tp = params.copyAndAddTaskParam( baseTask,
					getSafDestTaskId( baseTask, taskTagOffset ),
					ProcessorContext.getSafDestTaskName( baseTask ), taskTag,
					taskTagOffset, reason, who );
			tp.canToggle = false;
		}
	}
	
	/**
	 * Defines a toggle at id+offset named basename plus "." plus the task's name. For example, id
	 * 611000000, offset 5 and basename "Trace" give 611000005 named "Trace.AlertQ" with label
	 * "BOOL". If id is not registered yet, its digits are used in the name.
	 */
	static synchronized void addBoolProp( int id, int offset, String basename ) {
		String name = basename + "." + getTaskName( id );
		addBoolTask( id + offset, name, "BOOL" );
	}
	
	/**
	 * The short forms default the code to "BOOL" and the experimental flag to false.
	 */
	static synchronized void addBoolTask( int id, String name, String label ) {
		addBoolTask( id, name, label, "BOOL", false );
	}
	
	static synchronized void addBoolTask( int id, String name, String label,
			boolean isExperimental ) {
		addBoolTask( id, name, label, "BOOL", isExperimental );
	}
	
	static synchronized void addBoolTask( int id, String name, String label,
			String code ) {
		addBoolTask( id, name, label, code, false );
	}
	
	/**
	 * Registers the id through addTask and also records it as a toggle: the name goes into
	 * cmdToggle, the id into cmdToggleIds, and the id into cmdToggleExperIds when experimental.
	 * Nothing here removes entries from these sets, so redefining the same id later with plain
	 * addTask leaves it listed as a toggle.
	 */
	static synchronized void addBoolTask( int id, String name, String label,
			String code, boolean isExperimental ) {
		addTask( id, name, label, code );
		initAddingDebug( log, "Adding bool task " + id + " " + name + " "
				+ label + " " + code );
		cmdToggle.add( name );
		cmdToggleIds.add( id );
		if ( isExperimental ) cmdToggleExperIds.add( id );
	}
	
	/**
	 * Every add method ends up here. Stores name, label and code under the id, overwriting any
	 * earlier definition and only logging a trace line when it does. Also indexes the trimmed name
	 * for getTaskId. Runs under the class lock, while readers such as getTaskName do not take it.
	 */
	static synchronized void addTask( int id, String name, String label,
			String code ) {
		String prev = taskNameMap.get( id );
		if ( prev == null ) {
			initAddingDebug( log, "defining task " + id + " " + name + " "
					+ label );
		} else {
			LogHelper.logTraceMessage( log, " ******* redefining task " + id
					+ " " + name + " " + label );
		}
		
		// The untrimmed length is used, so trailing spaces in a name widen the aligned column.
		if ( name.length() > maxNameLen ) maxNameLen = name.length();
		
		taskNameMap.put( id, name );
		taskLabelMap.put( id, label );
		reverseTaskNameMap.put( name.trim(), id );
		taskCodeMap.put( id, code );
	}
	
	/**
	 * Adds pool and requestor tasks for all four entry points, including 500000000 ("Command"),
	 * which isInputTask does not count as input.
	 */
	static synchronized void addInputTasks() {
		addInputTasks( 200000000 );
		addInputTasks( 300000000 );
		addInputTasks( 400000000 );
		addInputTasks( 500000000 );
	}
	
	/**
	 * Defines per-index segment task ids for indexes 0 to 7 in the Z, V and L families. segId adds
	 * index*100, so index 3 of the Z read base 31421000 becomes 31421300, named "Z03SegRead" and
	 * labelled "Z03 Read". Ids starting with 3 use ITERATION0 names, ids starting with 5 use
	 * RESOLVEKEYS names ending in "2", and 7x ids cover write and delete. L only has read ids.
	 */
	static synchronized void addTasks() {
		for ( int count = 0; count < 8; count++ ) {
			addTask( segId( 31421000, count ),
					segReadName( "Z", count, Constants.OseIteration.ITERATION0 ),
					segReadLabel( "Z", count, Constants.OseIteration.ITERATION0 ),
					"0101" );
			addTask( segId( 31411000, count ),
					segReadName( "V", count, Constants.OseIteration.ITERATION0 ),
					segReadLabel( "V", count, Constants.OseIteration.ITERATION0 ),
					"0101" );
			addTask( segId( 31431000, count ),
					segReadName( "L", count, Constants.OseIteration.ITERATION0 ),
					segReadLabel( "L", count, Constants.OseIteration.ITERATION0 ),
					"0101" );
			addTask( segId( 32421000, count ),
					segInsertName( "Z", count, Constants.OseIteration.ITERATION0 ),
					segInsertLabel( "Z", count, Constants.OseIteration.ITERATION0 ),
					"0103" );
			addTask( segId( 32411000, count ),
					segInsertName( "V", count, Constants.OseIteration.ITERATION0 ),
					segInsertLabel( "V", count, Constants.OseIteration.ITERATION0 ),
					"0103" );
			addTask( segId( 34421000, count ),
					segSelectName( "Z", count, Constants.OseIteration.ITERATION0 ),
					segSelectLabel( "Z", count, Constants.OseIteration.ITERATION0 ),
					"0102" );
			addTask( segId( 34411000, count ),
					segSelectName( "V", count, Constants.OseIteration.ITERATION0 ),
					segSelectLabel( "V", count, Constants.OseIteration.ITERATION0 ),
					"0102" );
			addTask( segId( 35421000, count ),
					segCountName( "Z", count, Constants.OseIteration.ITERATION0 ),
					segCountLabel( "Z", count, Constants.OseIteration.ITERATION0 ),
					"0108" );
			addTask( segId( 35411000, count ),
					segCountName( "V", count, Constants.OseIteration.ITERATION0 ),
					segCountLabel( "V", count, Constants.OseIteration.ITERATION0 ),
					"0108" );
			
			// RESOLVEKEYS variants use the same layout with 5 in place of 3 as the leading digit
			// and names ending in "2", for example 51421300 "Z03SegRead2".
			addTask( segId( 51421000, count ),
					segReadName( "Z", count, Constants.OseIteration.RESOLVEKEYS ),
					segReadLabel( "Z", count, Constants.OseIteration.RESOLVEKEYS ),
					"0111" );
			addTask( segId( 51411000, count ),
					segReadName( "V", count, Constants.OseIteration.RESOLVEKEYS ),
					segReadLabel( "V", count, Constants.OseIteration.RESOLVEKEYS ),
					"0111" );
			addTask( segId( 51431000, count ),
					segReadName( "L", count, Constants.OseIteration.RESOLVEKEYS ),
					segReadLabel( "L", count, Constants.OseIteration.RESOLVEKEYS ),
					"0111" );
			addTask( segId( 52421000, count ),
					segInsertName( "Z", count, Constants.OseIteration.RESOLVEKEYS ),
					segInsertLabel( "Z", count, Constants.OseIteration.RESOLVEKEYS ),
					"0113" );
			addTask( segId( 52411000, count ),
					segInsertName( "V", count, Constants.OseIteration.RESOLVEKEYS ),
					segInsertLabel( "V", count, Constants.OseIteration.RESOLVEKEYS ),
					"0113" );
			addTask( segId( 54421000, count ),
					segSelectName( "Z", count, Constants.OseIteration.RESOLVEKEYS ),
					segSelectLabel( "Z", count, Constants.OseIteration.RESOLVEKEYS ),
					"0112" );
			addTask( segId( 54411000, count ),
					segSelectName( "V", count, Constants.OseIteration.RESOLVEKEYS ),
					segSelectLabel( "V", count, Constants.OseIteration.RESOLVEKEYS ),
					"0112" );
			addTask( segId( 55421000, count ),
					segCountName( "Z", count, Constants.OseIteration.RESOLVEKEYS ),
					segCountLabel( "Z", count, Constants.OseIteration.RESOLVEKEYS ),
					"0108" );
			addTask( segId( 55411000, count ),
					segCountName( "V", count, Constants.OseIteration.RESOLVEKEYS ),
					segCountLabel( "V", count, Constants.OseIteration.RESOLVEKEYS ),
					"0108" );
			// Write and delete exist only for Z and V and have no iteration variant.
			addTask( segId( 71421000, count ),
					segWriteName( "Z", count ), segWriteLabel( "Z", count ),
					"0104" );
			addTask( segId( 71411000, count ),
					segWriteName( "V", count ), segWriteLabel( "V", count ),
					"0104" );
			addTask( segId( 72421000, count ),
					segDeleteName( "Z", count ), segDeleteLabel( "Z", count ),
					"0107" );
			addTask( segId( 72411000, count ),
					segDeleteName( "V", count ), segDeleteLabel( "V", count ),
					"0107" );
		}
	}
	
	/**
	 * Clones the table-level and per-segment ids for one org by adding org.getId() to each base
	 * id. Names append the org key directly, and labels append it after a space. For an org with
	 * id 5 and key "K", 31200000 ("MehReadZ") becomes 31200005 named "MehReadZK" and labelled
	 * "MehReadZ K". The base ids must already be registered so their names resolve.
	 */
	static synchronized void addTasks( MultiOrgDefinition org ) {
		addTask( tranOrgId( 31200000, org.getId() ),
				getTaskName( 31200000 ) + org.getKey(),
				getTaskName( 31200000 ) + " " + org.getKey(),
				"0101" );
		addTask( tranOrgId( 31100000, org.getId() ),
				getTaskName( 31100000 ) + org.getKey(),
				getTaskName( 31100000 ) + " " + org.getKey(),
				"0101" );
		addTask( tranOrgId( 31300000, org.getId() ),
				getTaskName( 31300000 ) + org.getKey(),
				getTaskName( 31300000 ) + " " + org.getKey(),
				"0101" );
		
		addTask( tranOrgId( 32200000, org.getId() ),
				getTaskName( 32200000 ) + org.getKey(),
				getTaskName( 32200000 ) + " " + org.getKey(),
				"0103" );
		
		addTask( tranOrgId( 32100000, org.getId() ),
				getTaskName( 32100000 ) + org.getKey(),
				getTaskName( 32100000 ) + " " + org.getKey(),
				"0103" );
		
		addTask( tranOrgId( 34200000, org.getId() ),
				getTaskName( 34200000 ) + org.getKey(),
				getTaskName( 34200000 ) + " " + org.getKey(),
				"0102" );
		
		addTask( tranOrgId( 34100000, org.getId() ),
				getTaskName( 34100000 ) + org.getKey(),
				getTaskName( 34100000 ) + " " + org.getKey(),
				"0102" );
		
		addTask( tranOrgId( 35200000, org.getId() ),
				getTaskName( 35200000 ) + org.getKey(),
				getTaskName( 35200000 ) + " " + org.getKey(),
				"0108" );
		
		addTask( tranOrgId( 35100000, org.getId() ),
				getTaskName( 35100000 ) + org.getKey(),
				getTaskName( 35100000 ) + " " + org.getKey(),
				"0108" );
		
		addTask( tranOrgId( 51200000, org.getId() ),
				getTaskName( 51200000 ) + org.getKey(),
				getTaskName( 51200000 ) + " " + org.getKey(),
				"0111" );
		addTask( tranOrgId( 51100000, org.getId() ),
				getTaskName( 51100000 ) + org.getKey(),
				getTaskName( 51100000 ) + " " + org.getKey(),
				"0111" );
		addTask( tranOrgId( 51300000, org.getId() ),
				getTaskName( 51300000 ) + org.getKey(),
				getTaskName( 51300000 ) + " " + org.getKey(),
				"0111" );
		
		addTask( tranOrgId( 52200000, org.getId() ),
				getTaskName( 52200000 ) + org.getKey(),
				getTaskName( 52200000 ) + " " + org.getKey(),
				"0103" );
		addTask( tranOrgId( 52100000, org.getId() ),
				getTaskName( 52100000 ) + org.getKey(),
				getTaskName( 52100000 ) + " " + org.getKey(),
				"0103" );
		
		addTask( tranOrgId( 54200000, org.getId() ),
				getTaskName( 54200000 ) + org.getKey(),
				getTaskName( 54200000 ) + " " + org.getKey(),
				"0112" );
		addTask( tranOrgId( 54100000, org.getId() ),
				getTaskName( 54100000 ) + org.getKey(),
				getTaskName( 54100000 ) + " " + org.getKey(),
				"0112" );
		
		addTask( tranOrgId( 55200000, org.getId() ),
				getTaskName( 55200000 ) + org.getKey(),
				getTaskName( 55200000 ) + " " + org.getKey(),
				"0109" );
		addTask( tranOrgId( 55100000, org.getId() ),
				getTaskName( 55100000 ) + org.getKey(),
				getTaskName( 55100000 ) + " " + org.getKey(),
				"0109" );
		
		addTask( tranOrgId( 71200000, org.getId() ),
				getTaskName( 71200000 ) + org.getKey(),
				getTaskName( 71200000 ) + " " + org.getKey(),
				"0104" );
		addTask( tranOrgId( 71100000, org.getId() ),
				getTaskName( 71100000 ) + org.getKey(),
				getTaskName( 71100000 ) + " " + org.getKey(),
				"0104" );
		addTask( tranOrgId( 72200000, org.getId() ),
				getTaskName( 72200000 ) + org.getKey(),
				getTaskName( 72200000 ) + " " + org.getKey(),
				"0107" );
		addTask( tranOrgId( 72100000, org.getId() ),
				getTaskName( 72100000 ) + org.getKey(),
				getTaskName( 72100000 ) + " " + org.getKey(),
				"0107" );
		
		// Type-level segment ids such as 31420000 ("ZnnSegRead") also get an org copy, for example
		// 31420005 for org id 5.
		addTask( tranOrgId( 31420000, org.getId() ),
				getTaskName( 31420000 ) + org.getKey(),
				getTaskName( 31420000 ) + " " + org.getKey(),
				"0101" );
		addTask( tranOrgId( 31410000, org.getId() ),
				getTaskName( 31410000 ) + org.getKey(),
				getTaskName( 31410000 ) + " " + org.getKey(),
				"0101" );
		addTask( tranOrgId( 31430000, org.getId() ),
				getTaskName( 31430000 ) + org.getKey(),
				getTaskName( 31430000 ) + " " + org.getKey(),
				"0101" );
		addTask( tranOrgId( 32420000, org.getId() ),
				getTaskName( 32420000 ) + org.getKey(),
				getTaskName( 32420000 ) + " " + org.getKey(),
				"0103" );
		addTask( tranOrgId( 32410000, org.getId() ),
				getTaskName( 32410000 ) + org.getKey(),
				getTaskName( 32410000 ) + " " + org.getKey(),
				"0103" );
		addTask( tranOrgId( 34420000, org.getId() ),
				getTaskName( 34420000 ) + org.getKey(),
				getTaskName( 34420000 ) + " " + org.getKey(),
				"0102" );
		addTask( tranOrgId( 34410000, org.getId() ),
				getTaskName( 34410000 ) + org.getKey(),
				getTaskName( 34410000 ) + " " + org.getKey(),
				"0102" );
		addTask( tranOrgId( 35420000, org.getId() ),
				getTaskName( 35420000 ) + org.getKey(),
				getTaskName( 35420000 ) + " " + org.getKey(),
				"0108" );
		addTask( tranOrgId( 35410000, org.getId() ),
				getTaskName( 35410000 ) + org.getKey(),
				getTaskName( 35410000 ) + " " + org.getKey(),
				"0108" );
		
		addTask( tranOrgId( 51420000, org.getId() ),
				getTaskName( 51420000 ) + org.getKey(),
				getTaskName( 51420000 ) + " " + org.getKey(),
				"0111" );
		addTask( tranOrgId( 51410000, org.getId() ),
				getTaskName( 51410000 ) + org.getKey(),
				getTaskName( 51410000 ) + " " + org.getKey(),
				"0111" );
		addTask( tranOrgId( 51430000, org.getId() ),
				getTaskName( 51430000 ) + org.getKey(),
				getTaskName( 51430000 ) + " " + org.getKey(),
				"0111" );
		addTask( tranOrgId( 52420000, org.getId() ),
				getTaskName( 52420000 ) + org.getKey(),
				getTaskName( 52420000 ) + " " + org.getKey(),
				"0103" );
		addTask( tranOrgId( 52410000, org.getId() ),
				getTaskName( 52410000 ) + org.getKey(),
				getTaskName( 52410000 ) + " " + org.getKey(),
				"0103" );
		addTask( tranOrgId( 54420000, org.getId() ),
				getTaskName( 54420000 ) + org.getKey(),
				getTaskName( 54420000 ) + " " + org.getKey(),
				"0112" );
		addTask( tranOrgId( 54410000, org.getId() ),
				getTaskName( 54410000 ) + org.getKey(),
				getTaskName( 54410000 ) + " " + org.getKey(),
				"0112" );
		addTask( tranOrgId( 55420000, org.getId() ),
				getTaskName( 55420000 ) + org.getKey(),
				getTaskName( 55420000 ) + " " + org.getKey(),
				"0109" );
		addTask( tranOrgId( 55410000, org.getId() ),
				getTaskName( 55410000 ) + org.getKey(),
				getTaskName( 55410000 ) + " " + org.getKey(),
				"0109" );
		addTask( tranOrgId( 71420000, org.getId() ),
				getTaskName( 71420000 ) + org.getKey(),
				getTaskName( 71420000 ) + " " + org.getKey(),
				"0104" );
		addTask( tranOrgId( 71410000, org.getId() ),
				getTaskName( 71410000 ) + org.getKey(),
				getTaskName( 71410000 ) + " " + org.getKey(),
				"0104" );
		addTask( tranOrgId( 72420000, org.getId() ),
				getTaskName( 72420000 ) + org.getKey(),
				getTaskName( 72420000 ) + " " + org.getKey(),
				"0107" );
		addTask( tranOrgId( 72410000, org.getId() ),
				getTaskName( 72410000 ) + org.getKey(),
				getTaskName( 72410000 ) + " " + org.getKey(),
				"0107" );
		
		// Per-index, per-org ids add both offsets: segOrgId(31421000, 3, 5) = 31421305, named
		// "Z03SegRead" plus the org key. An org id of 100 or more would land on the next index's
		// ids; for example, segOrgId(31421000, 0, 100) equals segOrgId(31421000, 1, 0).
		for ( int count = 0; count < 8; count++ ) {
			addTask( segOrgId( 31421000, count, org.getId() ),
					segReadName( "Z", count, Constants.OseIteration.ITERATION0 )
							+ org.getKey(),
					segReadLabel( "Z", count, Constants.OseIteration.ITERATION0 ) + " "
							+ org.getKey(),
					"0101" );
			addTask( segOrgId( 31411000, count, org.getId() ),
					segReadName( "V", count, Constants.OseIteration.ITERATION0 )
							+ org.getKey(),
					segReadLabel( "V", count, Constants.OseIteration.ITERATION0 ) + " "
							+ org.getKey(),
					"0101" );
			addTask( segOrgId( 31431000, count, org.getId() ),
					segReadName( "L", count, Constants.OseIteration.ITERATION0 )
							+ org.getKey(),
					segReadLabel( "L", count, Constants.OseIteration.ITERATION0 ) + " "
							+ org.getKey(),
					"0101" );
			addTask( segOrgId( 32421000, count, org.getId() ),
					segInsertName( "Z", count, Constants.OseIteration.ITERATION0 )
							+ org.getKey(),
					segInsertLabel( "Z", count, Constants.OseIteration.ITERATION0 ) + " "
							+ org.getKey(),
					"0103" );
			addTask( segOrgId( 32411000, count, org.getId() ),
					segInsertName( "V", count, Constants.OseIteration.ITERATION0 )
							+ org.getKey(),
					segInsertLabel( "V", count, Constants.OseIteration.ITERATION0 ) + " "
							+ org.getKey(),
					"0103" );
			addTask( segOrgId( 34421000, count, org.getId() ),
					segSelectName( "Z", count, Constants.OseIteration.ITERATION0 )
							+ org.getKey(),
					segSelectLabel( "Z", count, Constants.OseIteration.ITERATION0 ) + " "
							+ org.getKey(),
					"0102" );
			addTask( segOrgId( 34411000, count, org.getId() ),
					segSelectName( "V", count, Constants.OseIteration.ITERATION0 )
							+ org.getKey(),
					segSelectLabel( "V", count, Constants.OseIteration.ITERATION0 ) + " "
							+ org.getKey(),
					"0102" );
			addTask( segOrgId( 35421000, count, org.getId() ),
					segCountName( "Z", count, Constants.OseIteration.ITERATION0 )
							+ org.getKey(),
					segCountLabel( "Z", count, Constants.OseIteration.ITERATION0 ) + " "
							+ org.getKey(),
					"0108" );
			addTask( segOrgId( 35411000, count, org.getId() ),
					segCountName( "V", count, Constants.OseIteration.ITERATION0 )
							+ org.getKey(),
					segCountLabel( "V", count, Constants.OseIteration.ITERATION0 ) + " "
							+ org.getKey(),
					"0108" );
			
			addTask( segOrgId( 51421000, count, org.getId() ),
					segReadName( "Z", count, Constants.OseIteration.RESOLVEKEYS )
							+ org.getKey(),
					segReadLabel( "Z", count, Constants.OseIteration.RESOLVEKEYS ) + " "
							+ org.getKey(),
					"0111" );
			addTask( segOrgId( 51411000, count, org.getId() ),
					segReadName( "V", count, Constants.OseIteration.RESOLVEKEYS )
							+ org.getKey(),
					segReadLabel( "V", count, Constants.OseIteration.RESOLVEKEYS ) + " "
							+ org.getKey(),
					"0111" );
			addTask( segOrgId( 51431000, count, org.getId() ),
					segReadName( "L", count, Constants.OseIteration.RESOLVEKEYS )
							+ org.getKey(),
					segReadLabel( "L", count, Constants.OseIteration.RESOLVEKEYS ) + " "
							+ org.getKey(),
					"0111" );
			addTask( segOrgId( 52421000, count, org.getId() ),
					segInsertName( "Z", count, Constants.OseIteration.RESOLVEKEYS )
							+ org.getKey(),
					segInsertLabel( "Z", count, Constants.OseIteration.RESOLVEKEYS ) + " "
							+ org.getKey(),
					"0113" );
			addTask( segOrgId( 52411000, count, org.getId() ),
					segInsertName( "V", count, Constants.OseIteration.RESOLVEKEYS )
							+ org.getKey(),
					segInsertLabel( "V", count, Constants.OseIteration.RESOLVEKEYS ) + " "
							+ org.getKey(),
					"0113" );
			addTask( segOrgId( 54421000, count, org.getId() ),
					segSelectName( "Z", count, Constants.OseIteration.RESOLVEKEYS )
							+ org.getKey(),
					segSelectLabel( "Z", count, Constants.OseIteration.RESOLVEKEYS )
							+ " " + org.getKey(),
					"0112" );
			addTask( segOrgId( 54411000, count, org.getId() ),
					segSelectName( "V", count, Constants.OseIteration.RESOLVEKEYS )
							+ org.getKey(),
					segSelectLabel( "V", count, Constants.OseIteration.RESOLVEKEYS )
							+ " " + org.getKey(),
					"0112" );
			addTask( segOrgId( 55421000, count, org.getId() ),
					segCountName( "Z", count, Constants.OseIteration.RESOLVEKEYS )
							+ org.getKey(),
					segCountLabel( "Z", count, Constants.OseIteration.RESOLVEKEYS ) + " "
							+ org.getKey(),
					"0109" );
			addTask( segOrgId( 55411000, count, org.getId() ),
					segCountName( "V", count, Constants.OseIteration.RESOLVEKEYS )
							+ org.getKey(),
					segCountLabel( "V", count, Constants.OseIteration.RESOLVEKEYS ) + " "
							+ org.getKey(),
					"0109" );
			
			addTask( segOrgId( 71421000, count, org.getId() ),
					segWriteName( "Z", count ) + org.getKey(),
					segWriteLabel( "Z", count ) + " " + org.getKey(), "0104" );
			addTask( segOrgId( 71411000, count, org.getId() ),
					segWriteName( "V", count ) + org.getKey(),
					segWriteLabel( "V", count ) + " " + org.getKey(), "0104" );
			addTask( segOrgId( 72421000, count, org.getId() ),
					segDeleteName( "Z", count ) + org.getKey(),
					segDeleteLabel( "Z", count ) + " " + org.getKey(), "0107" );
			addTask( segOrgId( 72411000, count, org.getId() ),
					segDeleteName( "V", count ) + org.getKey(),
					segDeleteLabel( "V", count ) + " " + org.getKey(), "0107" );
			
		}
	}
	
	/**
	 * Every reason string is 14 characters wide so that the enable and disable log lines align.
	 * Code 3 is the value disable tests to stay quiet, 11 is the value enable tests, and 3 and 12
	 * are the values isUnThrottleReason accepts.
	 */
	static synchronized void addReasons() {
		reasonMap.put( new Integer( 1 ), "Default Value " );
		reasonMap.put( new Integer( 2 ),
				"Property Value" );
		reasonMap.put( new Integer( 3 ), "Errors        " );
		reasonMap.put( new Integer( 5 ), "Fatal Error   " );
		reasonMap.put( new Integer( 6 ), "Request       " );
		reasonMap.put( new Integer( 7 ),
				"Webapp Request" );
		reasonMap.put( new Integer( 8 ), "Not defined   " );
		reasonMap.put( new Integer( 10 ),
				"Fatal Error   " );
		reasonMap.put( new Integer( 12 ), "Output blocked" );
		reasonMap.put( new Integer( 11 ), "Recover       " );
	}
	
	/**
	 * Codes missing from reasonMap, such as 4 or 9, give "Unknown".
	 */
	public static String getReason( int r ) {
		String reason = reasonMap.get( new Integer( r ) );
		if ( reason == null ) reason = "Unknown";
		return reason;
	}
	
	/**
	 * Builds a context in dependency order. The constructor runs first, then an
	 * OseControllerContext that receives the new context, then the table params are stored, and
	 * last the runner is published to the measurement context. getDbContext, getStatusSummary and
	 * logDbConnectionInfo dereference the runner, so on a context built with the plain constructor
	 * they throw NullPointerException.
	 */
	public static synchronized ProcessorContext create( String appname,
			ProcessorParams pp, OseWrapperParams ose, DbParams meh,
			TransactionMetadataParams tblparams ) {
		ProcessorContext ctx = new ProcessorContext( appname, pp, meh );
		ctx._oseRunner = new OseControllerContext( ctx, ose );
		ctx.setMeh( meh, tblparams );
		ctx._meas.oseContext.set( ctx._oseRunner );
		return ctx;
	}
	
	/**
	 * Unknown ids print as "name" followed by the digits, unlike getTaskName, which uses the bare
	 * digits. The result is padded to the current maxNameLen through ByteUtils.
	 */
	public static String getAlignedTaskName( int task ) {
		String name = taskNameMap.get( new Integer( task ) );
		if ( name == null ) {
			name = "name" + task;
		}
		return ByteUtils.padString( name, maxNameLen, ByteUtils.UTF8_CHARSET );
	}
	
	/**
	 * Uses the same offset as addInputTasks, so 300000000 maps to 310000030, one of the ids
	 * isInputPoolTask accepts.
	 */
	public static int getInputTranPoolTaskId( int basetype ) {
		return basetype + 10000030;
	}
	
	/**
	 * Each queue base maps to the id one million lower, which the static block registers as its
	 * wait task. The head queue base 601000003 maps to 600000003, the first wait id from
	 * addPpQTasks. Any other value gives -1, and the offset overload then returns -1 plus the
	 * offset.
	 */
	public static int getOutputWaitTaskId( int basetype ) {
		if ( basetype == 601000003 ) {
			return 600000003;
		} else if ( basetype == 651000000 ) {
			return 650000000;
		} else if ( basetype == 611000000 ) {
			return 610000000;
		} else if ( basetype == 631000000 ) {
			return 630000000;
		} else if ( basetype == 621000000 ) {
			return 620000000;
		} else if ( basetype == 641000000 ) {
			return 640000000;
		} else {
			return -1;
		}
	}
	
	/**
	 * The secondary ("Saf") id is base+1000000 for the four output queue bases. AutoSaf
	 * (651000000) and the head queues get -1.
	 */
	public static int getSecondaryTaskId( int basetype ) {
		if ( basetype == 611000000 ) {
			return 612000000;
		} else if ( basetype == 631000000 ) {
			return 632000000;
		} else if ( basetype == 621000000 ) {
			return 622000000;
		} else if ( basetype == 641000000 ) {
			return 642000000;
		} else {
			return -1;
		}
	}
	
	/**
	 * The SafferSrc id is base+3000000 for the four output queue bases, and -1 for anything else.
	 */
	public static int getSafSrcTaskId( int basetype ) {
		if ( basetype == 611000000 ) {
			return 614000000;
		} else if ( basetype == 631000000 ) {
			return 634000000;
		} else if ( basetype == 621000000 ) {
			return 624000000;
		} else if ( basetype == 641000000 ) {
			return 644000000;
		} else {
			return -1;
		}
	}
	
	/**
	 * The SafferDst id is base+4000000 for the four output queue bases, and -1 for anything else.
	 */
	public static int getSafDestTaskId( int basetype ) {
		if ( basetype == 611000000 ) {
			return 615000000;
		} else if ( basetype == 631000000 ) {
			return 635000000;
		} else if ( basetype == 621000000 ) {
			return 625000000;
		} else if ( basetype == 641000000 ) {
			return 645000000;
		} else {
			return -1;
		}
	}
	
	/**
	 * The name helpers append fixed suffixes to the registered base name. 611000000 gives
	 * "AlertQWait", "AlertQSaf", "AlertQSafferSrc" and "AlertQSafferDst", the same names the
	 * static block registers for 610000000, 612000000, 614000000 and 615000000.
	 */
	public static String getOutputWaitTaskName( int basetype ) {
		return getTaskName( basetype ) + "Wait";
	}
	
	public static String getSecondaryTaskName( int basetype ) {
		return getTaskName( basetype ) + "Saf";
	}
	
	public static String getSafSrcTaskName( int basetype ) {
		return getTaskName( basetype ) + "SafferSrc";
	}
	
	public static String getSafDestTaskName( int basetype ) {
		return getTaskName( basetype ) + "SafferDst";
	}
	
	/**
	 * The offset overloads add the instance offset to the mapped id; for example,
	 * getSecondaryTaskId(621000000, 3) = 622000003. The primary id is just base plus offset, so it
	 * is defined for every base.
	 */
	public static int getOutputWaitTaskId( int basetype, int offset ) {
		return getOutputWaitTaskId( basetype ) + offset;
	}
	
	public static int getPrimaryTaskId( int basetype, int offset ) {
		return basetype + offset;
	}
	
	public static int getSecondaryTaskId( int basetype, int offset ) {
		return getSecondaryTaskId( basetype ) + offset;
	}
	
	public static int getSafSrcTaskId( int basetype, int offset ) {
		return getSafSrcTaskId( basetype ) + offset;
	}
	
	public static int getSafDestTaskId( int basetype, int offset ) {
		return getSafDestTaskId( basetype ) + offset;
	}
	
	/**
	 * Returns the registered name of the derived id, falling back to its digits if it was never
	 * added.
	 */
	public static String getPrimaryTaskName( int basetype, int offset ) {
		return getTaskName( getPrimaryTaskId( basetype, offset ) );
	}
	
	public static String getSecondaryTaskName( int basetype, int offset ) {
		return getTaskName( getSecondaryTaskId( basetype, offset ) );
	}
	
	/**
	 * Returns 0 rather than null for a null or unknown name. The map holds trimmed names but the
	 * lookup does not trim, so callers must pass a trimmed name.
	 */
	public static Integer getTaskId( String name ) {
		if ( name == null ) { return 0; }
		Integer id = reverseTaskNameMap.get( name );
		if ( id == null ) { return 0; }
		return id;
	}
	
	/**
	 * An unknown id falls back to its own digits; for example, 123 gives "123". getTaskLabel and
	 * getTaskName follow the same rule.
	 */
	public static String getTaskCode( int task ) {
		String code = taskCodeMap.get( new Integer( task ) );
		if ( code == null ) code = new Integer( task ).toString();
		return code;
	}
	
	public static String getTaskLabel( int task ) {
		String label = taskLabelMap.get( new Integer( task ) );
		if ( label == null ) label = new Integer( task ).toString();
		return label;
	}
	
	/**
	 * Labels join their parts with a space and names join them without one, so "Seg" and "Read"
	 * give the label "Seg Read" and the name "SegRead".
	 */
	static String getTaskLabel( String b, String suffix ) {
		return b + " " + suffix;
	}
	
	static String getTaskLabel( int basetask, String suffix ) {
		return getTaskLabel( getTaskName( basetask ), suffix );
	}
	
	/**
	 * Both ids are resolved to registered names first; for example, (200000000, 10000030) gives
	 * "Input TranPool".
	 */
	static String getTaskLabel( int basetask, int suffix ) {
		return getTaskLabel( getTaskName( basetask ), getTaskName( suffix ) );
	}
	
	public static String getTaskName( int task ) {
		String name = taskNameMap.get( new Integer( task ) );
		if ( name == null ) {
			name = new Integer( task ).toString();
		}
		return name;
	}
	
	static String getTaskName( String b, String suffix ) {
		return b + suffix;
	}
	
	static String getTaskName( int basetask, String suffix ) {
		return getTaskName( getTaskName( basetask ), suffix );
	}
	
	static String getTaskName( int basetask, int suffix ) {
		return getTaskName( getTaskName( basetask ), getTaskName( suffix ) );
	}
	
	/**
	 * Checks membership in the sets filled by addBoolTask, without locking.
	 */
	public static boolean isBoolExperimentalTask( int task ) {
		return cmdToggleExperIds.contains( task );
	}
	
	public static boolean isBoolTask( int task ) {
		return cmdToggleIds.contains( task );
	}
	
	/**
	 * Covers 651000000 through 652999999, the AutoSaf base and its instance offsets.
	 */
	public static boolean isAutoSafTask( int type ) {
		return type >= 651000000
				&& type < 653000000;
	}
	
	/**
	 * Covers 611000000 to 612999999, which includes both the primary alert ids and their secondary
	 * ids at 612000000 plus offset. The Any form below extends to 614999999.
	 */
	public static boolean isAlertTask( int type ) {
		return type >= 611000000
				&& type < 613000000;
	}
	
	public static boolean isAlertAnyTask( int type ) {
		return type >= 611000000
				&& type < 615000000;
	}
	
	/**
	 * True only for the sixteen exact base ids of the four output queue families (primary, Saf,
	 * SafferSrc and SafferDst each). Ids carrying an instance offset, such as 611000002, give
	 * false.
	 */
	public static boolean isBasePostProcTask( int t ) {
		if ( t != 611000000 && t != 612000000
				&& t != 614000000
				&& t != 615000000
				&& t != 631000000 && t != 632000000
				&& t != 634000000
				&& t != 635000000
				&& t != 641000000
				&& t != 642000000
				&& t != 644000000
				&& t != 645000000
				&& t != 621000000
				&& t != 622000000
				&& t != 624000000
				&& t != 625000000 ) {
			return false;
		}
		return true;
	}
	
	/**
	 * DataLog covers 621000000 to 622999999, primary and secondary. The Any form runs to
	 * 624999999.
	 */
	public static boolean isDataLogTask( int type ) {
		return type >= 621000000 && type < 623000000;
	}
	
	public static boolean isDataLogAnyTask( int type ) {
		return type >= 621000000
				&& type < 625000000;
	}
	
	/**
	 * DataSum uses the same layout from 641000000.
	 */
	public static boolean isDataSumTask( int type ) {
		return type >= 641000000
				&& type < 643000000;
	}
	
	public static boolean isDataSumAnyTask( int type ) {
		return type >= 641000000
				&& type < 645000000;
	}
	
	/**
	 * Any id outside the sixteen base post-process ids counts, including every input, database and
	 * toggle id.
	 */
	public static boolean isErrorStateTask( int t ) {
		return !isBasePostProcTask( t );
	}
	
	/**
	 * Only the sync, async and batch entry points count. Command (500000000) is left out, so
	 * disable and enable skip the connection pause and resume for it.
	 */
	public static boolean isInputTask( int type ) {
		return type == 200000000
				|| type == 300000000
				|| type == 400000000;
	}
	
	/**
	 * Each of these is an input base plus 10000030, the pool ids that addInputTasks registers.
	 */
	public static boolean isInputPoolTask( int type ) {
		return type == 210000030
				|| type == 310000030
				|| type == 410000030;
	}
	
	/**
	 * return true for any db task
	 *
	 * @param type
	 *            task id
	 * @return true if is database task id
	 */
	public static boolean isDatabaseTask( int type ) {
		// Every read, insert, select and count id, in both iterations and with segment or org
		// offsets, lies between 30000000 and 59999999; for example, 51421305. Write and delete ids
		// lie in 70000000..79999999. The wide first range also takes in the ResolveKey ids
		// 40000001 to 40000007.
		return
		// read, insert, select and count tasks
		( ( type >= 30000000 )
				&& ( type <= 59999999 ) )
				||
				( ( type >= 50000000 )
						&& ( type <= 39999999 ) )
				||
				// write and delete tasks
				( type >= 70000000 && type <= 79999999 )
				||
				// connect
				( type == 20000001 )
				|| // commit
				( type == 80000002 )
				|| // rollback
				( type == 80000003 );
	}
	
	/**
	 * Covers 911000000..911999999, the Meas and Metrics toggles registered with ids 911000001 to
	 * 911000015.
	 */
	public static boolean isMeasProp( int type ) {
		return type >= 911000000 && type < 912000000;
	}
	
	/**
	 * Any id from 920000000 up, which takes in the Trace toggles 920000001 to 920000022.
	 */
	public static boolean isErrorProp( int type ) {
		return type >= 920000000;
	}
	
	/**
	 * Obde covers 631000000 to 632999999. The Any form below runs to 634999999.
	 */
	public static boolean isObdeTask( int type ) {
		return type >= 631000000 && type < 633000000;
	}
	
	public static boolean isObdeAnyTask( int type ) {
		return type >= 631000000 && type < 635000000;
	}
	
	/**
	 * Primary-range check over all five queue families, including AutoSaf. isPostProcAnyTask below
	 * uses the wider ranges, leaves out AutoSaf and adds the head queue base 600000002.
	 */
	public static boolean isPostProcTask( int type ) {
		return ProcessorContext.isAutoSafTask( type )
				|| ProcessorContext.isAlertTask( type )
				|| ProcessorContext.isObdeTask( type )
				|| ProcessorContext.isDataLogTask( type )
				|| ProcessorContext.isDataSumTask( type );
	}
	
	/**
	 * Covers 600000002 to 602000002: the head queue base, its wait ids 600000003 to 600000010, and
	 * the eight queue ids 601000003 to 601000010.
	 */
	public static boolean isPostProcesControllerTask( int type ) {
		return type >= 600000002
				&& type < 602000003;
	}
	
	public static boolean isPostProcAnyTask( int type ) {
		return ProcessorContext.isAlertAnyTask( type )
				|| ProcessorContext.isObdeAnyTask( type )
				|| ProcessorContext.isDataLogAnyTask( type )
				|| ProcessorContext.isDataSumAnyTask( type )
				|| 600000002 == type;
	}
	
	/**
	 * Each entry point is identified by its exact base id, with no offset allowed.
	 */
	public static boolean isAsyncTask( int type ) {
		return type == 300000000;
	}
	
	public static boolean isBatchTask( int type ) {
		return type == 400000000;
	}
	
	public static boolean isSyncTask( int type ) {
		return type == 200000000;
	}
	
	/**
	 * The index is written after a literal "0", so index 3 with "Z" gives "Z03". That yields two
	 * digits only for 0 to 9, and addTasks passes 0 to 7.
	 */
	static String segDeleteLabel( String t, int i ) {
		return getTaskLabel( t + "0" + i, "Delete" );
	}
	
	static String segDeleteName( String t, int i ) {
		return t + "0" + i + "Seg" + "Delete";
	}
	
	/**
	 * RESOLVEKEYS selects the "2" suffix. Any other iteration, including ITERATION0, gives the
	 * plain suffix.
	 */
	static String segInsertLabel( String t, int i, Constants.OseIteration iteration ) {
		if ( iteration == Constants.OseIteration.RESOLVEKEYS ) {
			return getTaskLabel( t + "0" + i, "Insert2" );
		} else {
			return getTaskLabel( t + "0" + i, "Insert" );
		}
	}
	
	static String segInsertName( String t, int i, Constants.OseIteration iteration ) {
		if ( iteration == Constants.OseIteration.RESOLVEKEYS ) {
			return t + "0" + i + "Seg" + "Insert2";
		} else {
			return t + "0" + i + "Seg" + "Insert";
		}
	}
	
	static String segReadLabel( String t, int i, Constants.OseIteration iteration ) {
		if ( iteration == Constants.OseIteration.RESOLVEKEYS ) {
			return getTaskLabel( t + "0" + i, "Read2" );
		} else {
			return getTaskLabel( t + "0" + i, "Read" );
		}
	}
	
	static String segReadName( String t, int i, Constants.OseIteration iteration ) {
		if ( iteration == Constants.OseIteration.RESOLVEKEYS ) {
			return t + "0" + i + "Seg" + "Read2";
		} else {
			return t + "0" + i + "Seg" + "Read";
		}
	}
	
	static String segSelectLabel( String t, int i, Constants.OseIteration iteration ) {
		if ( iteration == Constants.OseIteration.RESOLVEKEYS ) {
			return getTaskLabel( t + "0" + i, "Select2" );
		} else {
			return getTaskLabel( t + "0" + i, "Select" );
		}
	}
	
	static String segSelectName( String t, int i, Constants.OseIteration iteration ) {
		if ( iteration == Constants.OseIteration.RESOLVEKEYS ) {
			return t + "0" + i + "Seg" + "Select2";
		} else {
			return t + "0" + i + "Seg" + "Select";
		}
	}
	
	/**
	 * Returns the same joined form as segCountName, for example "V03SegCount", rather than the
	 * spaced label form the other label helpers build.
	 */
	static String segCountLabel( String t, int i, Constants.OseIteration iteration ) {
		if ( iteration == Constants.OseIteration.RESOLVEKEYS ) {
			return t + "0" + i + "Seg" + "Count2";
		} else {
			return t + "0" + i + "Seg" + "Count";
		}
	}
	
	static String segCountName( String t, int i, Constants.OseIteration iteration ) {
		if ( iteration == Constants.OseIteration.RESOLVEKEYS ) {
			return t + "0" + i + "Seg" + "Count2";
		} else {
			return t + "0" + i + "Seg" + "Count";
		}
	}
	
	static String segWriteLabel( String t, int i ) {
		return getTaskLabel( t + "0" + i, "Write" );
	}
	
	static String segWriteName( String t, int i ) {
		return t + "0" + i + "Seg" + "Write";
	}
	
	/**
	 * The segment index steps by 100: segId(34411000, 7) = 34411700.
	 */
	static int segId( int t, int i ) {
		return t + i * 100;
	}
	
	/**
	 * Adds the org id on top of the index step: segOrgId(72411000, 2, 4) = 72411204.
	 */
	static int segOrgId( int t, int i, int o ) {
		return t + i * 100 + o;
	}
	
	/**
	 * The org id is added straight to a table-level or type-level base: tranOrgId(71100000, 4) =
	 * 71100004.
	 */
	static int tranOrgId( int t, int o ) {
		return t + o;
	}
	
	/**
	 * Points the measurement slots of a segment at the id bases of its family. The Type slots get
	 * the family id, such as 31420000 ("ZnnSegRead"). The plain slots get the base that addTasks
	 * offsets per index with segId, such as 31421000. Z and V get every operation in both
	 * iterations, L gets read ids only, and any other segment leaves the slots untouched.
	 */
	public static void setTaskIds( SegmentDefinition d,
			VariableSegmentParserMeas v ) {
		if ( d.isZ00Segment() ) {
			v.perSegTypeRead.set( 31420000 );
			v.perSegRead.set( 31421000 );
			v.perSegTypeReadK.set(
					51420000 );
			v.perSegReadK.set( 51421000 );
			
			v.perSegTypeSelect.set(
					34420000 );
			v.perSegSelect.set(
					34421000 );
			v.perSegTypeSelectK.set(
					54420000 );
			v.perSegSelectK.set(
					54421000 );
			
			v.perSegTypeCount.set(
					35420000 );
			v.perSegCount.set( 35421000 );
			v.perSegTypeCountK.set(
					55420000 );
			v.perSegCountK.set( 55421000 );
			
			v.perSegTypeInsert.set(
					32420000 );
			v.perSegInsert.set(
					32421000 );
			v.perSegTypeInsertK.set(
					52420000 );
			v.perSegInsertK.set(
					52421000 );
			
			v.perSegTypeWrite.set(
					71420000 );
			v.perSegWrite.set(
					71421000 );
			
			v.perSegTypeDelete.set(
					72420000 );
			v.perSegDelete.set(
					72421000 );
			
		} else if ( d.isV00Segment() ) {
			v.perSegTypeRead.set(
					31410000 );
			v.perSegRead.set( 31411000 );
			v.perSegTypeReadK.set(
					51410000 );
			v.perSegReadK.set(
					51411000 );
			
			v.perSegTypeSelect.set(
					34410000 );
			v.perSegSelect.set(
					34411000 );
			v.perSegTypeSelectK.set(
					54410000 );
			v.perSegSelectK.set(
					54411000 );
			
			v.perSegTypeCount.set(
					35410000 );
			v.perSegCount.set( 35411000 );
			v.perSegTypeCountK.set(
					55410000 );
			v.perSegCountK.set(
					55411000 );
			
			v.perSegTypeInsert.set(
					32410000 );
			v.perSegInsert.set(
					32411000 );
			v.perSegTypeInsertK.set(
					52410000 );
			v.perSegInsertK.set(
					52411000 );
			
			v.perSegTypeWrite.set(
					71410000 );
			v.perSegWrite.set(
					71411000 );
			
			v.perSegTypeDelete.set(
					72410000 );
			v.perSegDelete.set(
					72411000 );
			
		} else if ( d.isL00Segment() ) {
			v.perSegTypeRead.set(
					31430000 );
			v.perSegRead.set( 31431000 );
			v.perSegTypeReadK.set(
					51430000 );
			v.perSegReadK.set( 51431000 );
		}
	}
	
	/**
	 * Overwrites only the plain read and select slots, for both iterations, with the table-level
	 * ids, such as 31200000 ("MehReadZ") and 34100000 ("MehSelectV"). Type, count, insert, write
	 * and delete slots keep their earlier values. L and other segments are left as they were.
	 */
	public static void setTaskIdsForMuliRecordSelect(
			VariableSegmentParserMeas v ) {
		if ( v.isZ00Segment() ) {
			v.perSegRead.set( 31200000 );
			v.perSegReadK.set(
					51200000 );
			
			v.perSegSelect.set(
					34200000 );
			v.perSegSelectK.set(
					54200000 );
		} else if ( v.isV00Segment() ) {
			v.perSegRead.set( 31100000 );
			v.perSegReadK.set( 51100000 );
			
			v.perSegSelect.set(
					34100000 );
			v.perSegSelectK.set(
					54100000 );
		}
	}
	
	/**
	 * Set once in the constructor and read through getMehParams.
	 */
	private AtomicReference< DbParams > _mehParams = new AtomicReference< DbParams >();
	
	/**
	 * Stored by create through setMeh and null until then.
	 */
	private TransactionMetadataParams _mehTableParams = null;
	/**
	 * Null until create assigns it. Several status and database methods dereference it.
	 */
	private OseControllerContext _oseRunner = null;
	
	/**
	 * Owns the enable flags, task params and throttle settings that most instance methods delegate
	 * to.
	 */
	protected final ProcessorParams _params;
	
	/**
	 * Head queues keyed by 601000003 plus their offset. Posting threads pick one of them by thread
	 * number.
	 */
	private final ConcurrentHashMap< Integer, PostProcessQueue > _ppHeadQueue;
	
	/**
	 * Bounded at 5000 entries and shared with every controller that createPostProcessController
	 * builds.
	 */
	private ArrayBlockingQueue< TransactionMeas > _ppMeasQueue = null;
	
	/**
	 * Every queue added through addQueue, of any family. The finished and blocked checks scan it,
	 * and the measurement context receives it.
	 */
	private final ConcurrentHashMap< Integer, PostProcessQueue> _ppQueues;
	
	/**
	 * The family maps below hold a queue in addition to its entry in _ppQueues, chosen in addQueue
	 * by the base id's range.
	 */
	private final ConcurrentHashMap< Integer, PostProcessQueue > _ppQueuesForAutoSaf;
	
	private final ConcurrentHashMap< Integer, PostProcessQueue > _ppQueuesForAlert;
	
	private final ConcurrentHashMap< Integer, PostProcessQueue > _ppQueuesForDataLog;
	
	private final ConcurrentHashMap< Integer, PostProcessQueue > _ppQueuesForObde;
	
	private final ConcurrentHashMap< Integer, PostProcessQueue > _ppQueuesForDataSum;
	
	/**
	 * Entry-point contexts for 300000000 and 400000000. getConnectionContext selects among them
	 * and syncContext by id.
	 */
	private final ConnectionServerContext asyncContext;
	private final ConnectionServerContext batchContext;
	
	private final ErrorHandler errorHandler;
	
	private final ProcessorMeasContext _meas;
	
	/**
	 * Public fields not set in this class.
	 */
	public ConnectionServerContext reqServerCtx;
	
	public ConnectionServerContext stubRespServerCtx;
	
	private final ErrorState errorState;
	
	private final ConnectionServerContext syncContext;
	
	/**
	 * Builds everything except the OSE runner and the table params, which create adds. The
	 * contexts are named from the registry ("Input" for 200000000), which the static initializer
	 * has filled before any constructor runs. The measurement context receives the _ppQueues map
	 * that addQueue fills later.
	 */
	public ProcessorContext( String appname, ProcessorParams p, DbParams db ) {
		super( appname );
		setOseErrorCodeParams( p.errormap, p.defaultErrorCodeLimit,
				p.defaultErrorCodeWindowMs, p.defaultAutoResetWindowMs );
		_params = p;
		_mehParams.set( db );
		errorState = new ErrorState( p );
		errorHandler = new ErrorHandler( this, errorState );
		
		_ppMeasQueue = new ArrayBlockingQueue< TransactionMeas >( 5000 );
		
		_ppHeadQueue = new ConcurrentHashMap< Integer, PostProcessQueue >();
		
		_ppQueues = new ConcurrentHashMap< Integer, PostProcessQueue >();
		
		_ppQueuesForAutoSaf = new ConcurrentHashMap< Integer, PostProcessQueue >();
		_ppQueuesForAlert = new ConcurrentHashMap< Integer, PostProcessQueue >();
		_ppQueuesForDataLog = new ConcurrentHashMap< Integer, PostProcessQueue >();
		_ppQueuesForObde = new ConcurrentHashMap< Integer, PostProcessQueue >();
		_ppQueuesForDataSum = new ConcurrentHashMap< Integer, PostProcessQueue >();
		
		syncContext = new ConnectionServerContext(
				getTaskName( 200000000 ), this, 200000000 );
		asyncContext = new ConnectionServerContext(
				getTaskName( 300000000 ), this,
				300000000 );
		batchContext = new ConnectionServerContext(
				getTaskName( 400000000 ), this,
				400000000 );
		
		_meas = new ProcessorMeasContext( p.getIndexedTaskTimeBudgetCache(),
				p.getProcessorMeasParams(), errCtx, errorState, syncContext,
				asyncContext, batchContext, _ppQueues );
	}
	
	/**
	 * Every queue goes into _ppQueues under base+offset and into at most one family map chosen by
	 * base. Base 601000003 marks a head queue, so base 601000003 with offset 2 is stored under
	 * 601000005. A base outside every family lands only in _ppQueues. Adding the same base and
	 * offset again replaces the earlier queue under that key.
	 */
	public synchronized PostProcessQueue addQueue( int base, int offset,
			PostProcessQueueParams qp ) {
		int instancetype = ProcessorContext.getPrimaryTaskId( base, offset );
		PostProcessQueue q = new PostProcessQueue( base, offset, qp );
		_ppQueues.put( new Integer( instancetype ), q );
		if ( base == 601000003 ) {
			_ppHeadQueue.put( new Integer( instancetype ), q );
		} else if ( ProcessorContext.isAutoSafTask( base ) ) {
			_ppQueuesForAutoSaf.put( new Integer( instancetype ), q );
		} else if ( ProcessorContext.isAlertTask( base ) ) {
			_ppQueuesForAlert.put( new Integer( instancetype ), q );
		} else if ( ProcessorContext.isObdeTask( base ) ) {
			_ppQueuesForObde.put( new Integer( instancetype ), q );
		} else if ( ProcessorContext.isDataLogTask( base ) ) {
			_ppQueuesForDataLog.put( new Integer( instancetype ), q );
		} else if ( ProcessorContext.isDataSumTask( base ) ) {
			_ppQueuesForDataSum.put( new Integer( instancetype ), q );
		}
		return q;
	}
	
	/**
	 * Each controller gets the shared measurement queue and the alert, data log, obde and data sum
	 * maps. It does not get the AutoSaf or head maps.
	 */
	public synchronized PostProcessController createPostProcessController(
			PostProcessQueue ppq ) {
		return new PostProcessController( ppq, _ppMeasQueue, errorHandler,
				getMeasContext(), _ppQueuesForAlert, _ppQueuesForDataLog,
				_ppQueuesForObde, _ppQueuesForDataSum );
	}
	
	/**
	 * Returns false without changing anything when the task is already disabled; otherwise returns
	 * whatever ProcessorParams.setEnableState reports. For input ids it then pauses the listener
	 * and every processor of that entry point. Disabling Meas (911000001) logs all collected
	 * measurements. Reason 3 suppresses both log lines.
	 */
	public synchronized boolean disable( int task, int reason, String who ) {
		String msg = "   disabling " + ProcessorContext.getTaskName( task );
		if ( !isEnabled( task ) ) {
			if ( reason != 3 ) {
				LogHelper.logMessage( log, "already disabled, "
						+ ProcessorContext.getTaskName( task ) );
			}
			return false;
		}
		boolean prev = _params.setEnableState( task, false, reason, who );
		
		if ( ProcessorContext.isInputTask( task ) ) {
			ConnectionServerContext csc = getConnectionContext( task );
			if ( csc != null ) {
				csc.pause();
				csc.pauseAll();
			}
		}
		
		if ( task == 911000001 ) {
			getMeasContext().logAll( who );
		}
		
		if ( reason != 3 ) {
			LogHelper.logMessage( log, "OK, done " + msg + " reason: "
					+ ProcessorContext.getReason( reason ) );
		}
		return prev;
	}
	
	/**
	 * Each entry point is handled on its own, so one that is already disabled does not stop the
	 * others.
	 */
	public synchronized void disableInput( int reason, String who ) {
		disable( 200000000, reason, who );
		disable( 300000000, reason, who );
		disable( 400000000, reason, who );
	}
	
	/**
	 * Covers the four output queue bases. AutoSaf (651000000) is left out; throttleOutput disables
	 * it instead.
	 */
	public synchronized void disableOutput( int reason, String who ) {
		disable( 611000000, reason, who );
		disable( 621000000, reason, who );
		disable( 631000000, reason, who );
		disable( 641000000, reason, who );
	}
	
	/**
	 * Returns true at once when the task is already enabled; otherwise returns the value from
	 * setEnableState. Enabling Meas resets measurements before the flag is set. Input ids resume
	 * the listener and all processors. Reason 11, which unThrottle passes, suppresses the log
	 * lines.
	 */
	public synchronized boolean enable( int task, int reason, String who ) {
		String msg = "    enabling " + ProcessorContext.getTaskName( task );
		if ( isEnabled( task ) ) {
			if ( reason != 11 ) {
				LogHelper.logMessage( log, "already enabled, "
						+ ProcessorContext.getTaskName( task ) );
			}
			return true;
		}
		
		if ( task == 911000001 ) {
			_meas.resetMeas();
		}
		boolean prev = _params.setEnableState( task, true, reason, who );
		if ( ProcessorContext.isInputTask( task ) ) {
			ConnectionServerContext csc = getConnectionContext( task );
			if ( csc != null ) {
				csc.resume();
				csc.resumeAll();
			}
		}
		
		if ( reason != 11 ) {
			LogHelper.logMessage( log, "OK, done " + msg + " reason: "
					+ ProcessorContext.getReason( reason ) );
		}
		return prev;
	}
	
	public synchronized void enableInput( int reason, String who ) {
		enable( 200000000, reason, who );
		enable( 300000000, reason, who );
		enable( 400000000, reason, who );
	}
	
	/**
	 * Returns null for any id other than the three entry points.
	 */
	public ConnectionServerContext getConnectionContext( int task ) {
		if ( task == 200000000 ) {
			return syncContext;
		} else if ( task == 300000000 ) {
			return asyncContext;
		} else if ( task == 400000000 ) {
			return batchContext;
		}
		return null;
	}
	
	/**
	 * Delegates to the online scoring context of the runner. Returns null when there is none, and
	 * requires create to have set the runner.
	 */
	public DbServerContext getDbContext( int task ) {
		ScoringContext sctx = _oseRunner.getOnlineContext();
		if ( sctx != null ) return sctx.getDbContext( task );
		return null;
	}
	
	public ErrorHandler getEH() {
		return errorHandler;
	}
	
	public AtomicInteger getInstanceLogSampleRate() {
		return _params.instanceLogSampleRate;
	}
	
	public AtomicInteger getInstanceTraceSampleRate() {
		return _params.instanceTraceSampleRate;
	}
	
	public synchronized ArrayBlockingQueue< TransactionMeas > getMeasQueue() {
		return _ppMeasQueue;
	}
	
	public ProcessorMeasContext getMeasContext() {
		return _meas;
	}
	
	public DbParams getMehParams() {
		return _mehParams.get();
	}
	
	public TransactionMetadataParams getMehTableParams() {
		return _mehTableParams;
	}
	
	public OseControllerContext getOseControllerContext() {
		return _oseRunner;
	}
	
	public synchronized PostProcessQueue getQueue( int task ) {
		return _ppQueues.get( new Integer( task ) );
	}
	
	/**
	 * Spreads posting threads over the head queues by thread number modulo the queue count. With 8
	 * head queues, thread 13 gets index 5 and the queue under 601000008. The lookup assumes head
	 * queues were added with offsets 0 to n-1. With no head queues, idx stays 0 and the get
	 * returns null.
	 */
	public synchronized PostProcessQueue getPostProcessControllerQueueForPosting(
			long threadnum ) {
		int num = _ppHeadQueue.size();
		int idx = 0;
		if ( num > 0 ) {
			idx = ( (int) threadnum ) % num;
		}
		PostProcessQueue ppq = _ppHeadQueue
				.get( ( 601000003 + idx ) );
		return ppq;
	}
	
	/**
	 * Same selection over the AutoSaf queues, keyed from 651000000. For example, 3 queues and
	 * thread 7 give 651000001.
	 */
	public synchronized PostProcessQueue getInputSafQueueForPosting(
			long threadnum ) {
		int num = _ppQueuesForAutoSaf.size();
		int idx = 0;
		if ( num > 0 ) {
			idx = ( (int) threadnum ) % num;
		}
		PostProcessQueue ppq = _ppQueuesForAutoSaf.get( ( 651000000 + idx ) );
		return ppq;
	}
	
	public ProcessorParams.PropCache getPropCache() {
		return _params.getPropCache();
	}
	
	/**
	 * Boolean toggle lines first, then task state lines, both as ProcessorParams renders them.
	 */
	public List< String > getState() {
		List< String > lines = new ArrayList< String >();
		lines.addAll( _params.getBooleanStateList() );
		lines.addAll( _params.getTaskStateList() );
		return lines;
	}
	
	/**
	 * Needs the runner from create for its final lines.
	 */
	public List< String > getStatusSummary() {
		List< String > lines = new ArrayList< String >();
		lines.add( syncContext.toString() );
		lines.add( asyncContext.toString() );
		lines.add( batchContext.toString() );
		lines.addAll( _oseRunner.toSummary() );
		return lines;
	}
	
	public boolean isCritical( int task ) {
		return _params.isTaskCritical( task );
	}
	
	public boolean isEnabled( int task ) {
		return _params.isEnabled( task );
	}
	
	boolean isDisabledDueToErrors( int task, int reason ) {
		return getEH().isDisabledDueToError( task, reason );
	}
	
	public boolean isDefined( int task ) {
		return _params.isDefined( task );
	}
	
	/**
	 * True only when every registered queue reports finished, and also true when no queues exist.
	 */
	public synchronized boolean isPostProcessingFinished() {
		for ( final PostProcessQueue m : _ppQueues.values() ) {
			if ( !m.postProcessingFinished() ) return false;
		}
		return true;
	}
	
	/**
	 * For each entry point, logs its enable flag before its connection list.
	 */
	public void logApiConnectionInfo( String who ) {
		LogHelper.logheader( log, " API Connection Info   ", who );
		if ( syncContext != null ) {
			LogHelper.logEnableState( log, 200000000,
					this.isEnabled( 200000000 ) );
			syncContext.logConnections( log );
		}
		if ( asyncContext != null ) {
			LogHelper.logEnableState( log,
					300000000,
					this.isEnabled( 300000000 ) );
			asyncContext.logConnections( log );
		}
		if ( batchContext != null ) {
			LogHelper.logEnableState( log,
					400000000,
					this.isEnabled( 400000000 ) );
			batchContext.logConnections( log );
		}
		LogHelper.logfooter( log, " API Connection Info   ", who );
	}
	
	/**
	 * Logs the online scoring context first, then the staged one, skipping either when absent.
	 */
	public void logDbConnectionInfo( String who ) {
		ScoringContext sctx = null;
		
		sctx = _oseRunner.getOnlineContext();
		if ( sctx != null ) {
			sctx.logDbConnectionInfo( who );
		}
		
		sctx = _oseRunner.getStagedContext();
		if ( sctx != null ) {
			sctx.logDbConnectionInfo( who );
		}
	}
	
	/**
	 * Covers per-task error limits, the handler's counts and the error code counts held by the
	 * base context.
	 */
	public void logErrorCounts( String who ) {
		LogHelper.logMessage( log, _params.getTaskErrorLimitList() );
		errorHandler.logCounts( log, who );
		logErrorCodeCounts( log, who );
	}
	
	public void logPpContent( String who ) {
		LogHelper.logheader( log, " Post Process Contents ", who );
		this.logPPQueueOutputSuspendMessageIfNecessary();
		for ( final PostProcessQueue m : _ppQueues.values() ) {
			m.logMessages( log );
		}
		LogHelper.logfooter( log, " Post Process Contents ", who );
	}
	
	/**
	 * Adds a warning to every queue report while SystemContext.SuspendOutput is set.
	 */
	private void logPPQueueOutputSuspendMessageIfNecessary() {
		if ( SystemContext.SuspendOutput.get() ) {
			log.warn( "Transaction output to downstream systems is currently susbpended." );
			log.warn( "Resume output using the command 'disable SuspendOutput'" );
		}
	}
	
	/**
	 * Logs head queues first, then the measurement queue depth, then each family map in a fixed
	 * order: AutoSaf, alert, obde, data sum, data log.
	 */
	public void logPpQueueCounts( String who ) {
		LogHelper.logheader( log, " Post Process Q Counts ", who );
		this.logPPQueueOutputSuspendMessageIfNecessary();
		if ( _ppHeadQueue != null ) {
			for ( final PostProcessQueue m : _ppHeadQueue.values() ) {
				LogHelper.logMessage( log, m.toString() );
			}
			if ( _ppMeasQueue != null ) {
				int queued = _ppMeasQueue.size();
				LogHelper.logMessage( log, queued + " queued for pp metrics" );
			}
		}
		if ( _ppQueuesForAutoSaf != null ) {
			for ( final PostProcessQueue m : _ppQueuesForAutoSaf.values() ) {
				LogHelper.logMessage( log, m.toString() );
			}
		}
		if ( _ppQueuesForAlert != null ) {
			for ( final PostProcessQueue m : _ppQueuesForAlert.values() ) {
				LogHelper.logMessage( log, m.toString() );
			}
		}
		if ( _ppQueuesForObde != null ) {
			for ( final PostProcessQueue m : _ppQueuesForObde.values() ) {
				LogHelper.logMessage( log, m.toString() );
			}
		}
		if ( _ppQueuesForDataSum != null ) {
			for ( final PostProcessQueue m : _ppQueuesForDataSum.values() ) {
				LogHelper.logMessage( log, m.toString() );
			}
		}
		if ( _ppQueuesForDataLog != null ) {
			for ( final PostProcessQueue m : _ppQueuesForDataLog.values() ) {
				LogHelper.logMessage( log, m.toString() );
			}
		}
		LogHelper.logfooter( log, " Post Process Q Counts ", who );
	}
	
	/**
	 * For each family, logs the base enable flag, then each queue's primary state, plus its
	 * secondary state when the secondary task id is defined in params. AutoSaf queues never log a
	 * secondary state.
	 */
	public void logPpQueueState( String who ) {
		LogHelper.logheader( log, " Post Process Q State  ", who );
		this.logPPQueueOutputSuspendMessageIfNecessary();
		LogHelper.logEnableState( log, 651000000,
				this.isEnabled( 651000000 ) );
		for ( final PostProcessQueue m : _ppQueuesForAutoSaf.values() ) {
			LogHelper.logMessage( log, m.getState( true ).toString() );
		}
		
		LogHelper.logEnableState( log, 611000000,
				this.isEnabled( 611000000 ) );
		for ( final PostProcessQueue m : _ppQueuesForAlert.values() ) {
			LogHelper.logMessage( log, m.getState( true ).toString() );
			if ( this.isDefined( m.getSecondaryTaskId() ) ) {
				LogHelper.logMessage( log, m.getState( false ).toString() );
			}
		}
		
		LogHelper.logEnableState( log, 631000000,
				this.isEnabled( 631000000 ) );
		for ( final PostProcessQueue m : _ppQueuesForObde.values() ) {
			LogHelper.logMessage( log, m.getState( true ).toString() );
			if ( this.isDefined( m.getSecondaryTaskId() ) ) {
				LogHelper.logMessage( log, m.getState( false ).toString() );
			}
		}
		LogHelper.logEnableState( log, 641000000,
				this.isEnabled( 641000000 ) );
		for ( final PostProcessQueue m : _ppQueuesForDataSum.values() ) {
			LogHelper.logMessage( log, m.getState( true ).toString() );
			if ( this.isDefined( m.getSecondaryTaskId() ) ) {
				LogHelper.logMessage( log, m.getState( false ).toString() );
			}
		}
		LogHelper.logEnableState( log, 621000000,
				this.isEnabled( 621000000 ) );
		for ( final PostProcessQueue m : _ppQueuesForDataLog.values() ) {
			LogHelper.logMessage( log, m.getState( true ).toString() );
			if ( this.isDefined( m.getSecondaryTaskId() ) ) {
				LogHelper.logMessage( log, m.getState( false ).toString() );
			}
		}
		LogHelper.logfooter( log, " Post Process Q State  ", who );
	}
	
	/**
	 * Time budgets, then boolean toggles, then task states, each between its own header and
	 * footer.
	 */
	public void logState( String who ) {
		LogHelper.logheader( log, " Meas Time Budgets     ", who );
		LogHelper.logMessage( log, _params.getTaskTimeBudgetList() );
		LogHelper.logfooter( log, " Meas Time Budgets     ", who );
		
		LogHelper.logheader( log, " Boolean Property State", who );
		LogHelper.logMessage( log, _params.getBooleanStateList() );
		LogHelper.logfooter( log, " Boolean Property State", who );
		
		LogHelper.logheader( log, " Task Current State    ", who );
		LogHelper.logMessage( log, _params.getTaskStateList() );
		LogHelper.logfooter( log, " Task Current State    ", who );
	}
	
	/**
	 * Order: state, queue state, runner status if present, then the counts group (error counts,
	 * queue counts, API connections, database connections).
	 */
	public void logStatus( String who ) {
		logState( who );
		logPpQueueState( who );
		if ( getOseControllerContext() != null ) {
			getOseControllerContext().logStatus( who );
		}
		logCounts( who );
	}
	
	private void logCounts( String who ) {
		logErrorCounts( who );
		logPpQueueCounts( who );
		logApiConnectionInfo( who );
		logDbConnectionInfo( who );
	}
	
	/**
	 * Reads the static maps without the class lock and lists id, code and name in ascending id
	 * order.
	 */
	public static void logTaskMap( String who ) {
		LogHelper.logheader( log, " Task Table            ", who );
		for ( final Integer i : taskNameMap.keySet() ) {
			String name = taskNameMap.get( i );
			String code = taskCodeMap.get( i );
			LogHelper.logMessage( log, i + ", " + code + ", " + name );
		}
		LogHelper.logfooter( log, " Task Table            ", who );
	}
	
	public static void logErrorCodes( String who ) {
		LogHelper.logheader( log, " Error Codes           ", who );
		OseCodedException.logErrorCodes( log );
		LogHelper.logfooter( log, " Error Codes           ", who );
	}
	
	/**
	 * Pauses only the listeners of enabled entry points. Returns true if at least one pause call
	 * returned true. disable already pauses listeners when it switches an entry point off.
	 */
	public boolean pauseTransactionListeners() {
		boolean anypaused = false;
		if ( isEnabled( 200000000 ) ) {
			if ( syncContext.pause() ) {
				anypaused = true;
				LogHelper.logMessage( log, "Input paused" );
			}
		}
		if ( isEnabled( 300000000 ) ) {
			if ( asyncContext.pause() ) {
				anypaused = true;
				LogHelper.logMessage( log, "InputSaf paused" );
			}
		}
		if ( isEnabled( 400000000 ) ) {
			if ( batchContext.pause() ) {
				anypaused = true;
				LogHelper.logMessage( log, "InputBatch paused" );
			}
		}
		return anypaused;
	}
	
	/**
	 * Pauses the processors only when the task is enabled and csc.pause() returns true.
	 */
	public void pauseTransactionProcessor( int type ) {
		ConnectionServerContext csc = getConnectionContext( type );
		if ( csc != null ) {
			if ( isEnabled( type ) ) {
				if ( csc.pause() ) {
					LogHelper.logMessage( log, ProcessorContext.getTaskName( type )
							+ " paused" );
					csc.pauseAll();
				}
			}
		}
	}
	
	/**
	 * Resumes the processors only when the task is enabled and csc.resume() returns true.
	 */
	public void resumeTransactionProcessors( int type ) {
		ConnectionServerContext csc = getConnectionContext( type );
		if ( csc != null ) {
			if ( isEnabled( type ) ) {
				if ( csc.resume() ) {
					LogHelper.logMessage( log, ProcessorContext.getTaskName( type )
							+ " resumed" );
					csc.resumeAll();
				}
			}
		}
	}
	
	/**
	 * Pauses processors on all three entry points regardless of enable flags, and leaves the
	 * listeners alone.
	 */
	public void pauseTransactionProcessors() {
		syncContext.pauseAll();
		asyncContext.pauseAll();
		batchContext.pauseAll();
	}
	
	/**
	 * Resumes only the listeners of enabled entry points, without touching their processors.
	 */
	public void resumeTransactionListeners() {
		if ( isEnabled( 200000000 ) ) {
			if ( syncContext.resume() ) {
				LogHelper.logMessage( log, "Input resumed" );
			}
		}
		if ( isEnabled( 300000000 ) ) {
			if ( asyncContext.resume() ) {
				LogHelper.logMessage( log, "InputSaf resumed" );
			}
		}
		if ( isEnabled( 400000000 ) ) {
			if ( batchContext.resume() ) {
				LogHelper.logMessage( log, "InputBatch resumed" );
			}
		}
	}
	
	/**
	 * Stops the listener of each enabled entry point and logs only when stop() returns true.
	 */
	public void stopTransactionListeners() {
		if ( isEnabled( 200000000 ) ) {
			if ( syncContext.stop() ) log.info( "Input stopped" );
		}
		if ( isEnabled( 300000000 ) ) {
			if ( asyncContext.stop() ) log.info( "InputSaf stopped" );
		}
		if ( isEnabled( 400000000 ) ) {
			if ( batchContext.stop() ) log.info( "InputBatch stopped" );
		}
	}
	
	/**
	 * Stops the processors of all three entry points, ignoring enable flags.
	 */
	public void stopTransactionProcessors() {
		syncContext.stopAll();
		asyncContext.stopAll();
		batchContext.stopAll();
	}
	
	/**
	 * Marks each entry point's state as fully stopped.
	 */
	public void stopTransactionProcessorsComplete() {
		syncContext.getState().stopComplete();
		asyncContext.getState().stopComplete();
		batchContext.getState().stopComplete();
	}
	
	/**
	 * Stores only the table params returned by getMehTableParams.
	 */
	private void setMeh( DbParams d, TransactionMetadataParams tblparams ) {
		_mehTableParams = tblparams;
	}
	
	/**
	 * Returns true if auto throttle enabled for the indicated task and failure
	 * mode
	 */
	public boolean allowThrottle( int task, int reason ) {
		// The decision lies entirely in ProcessorParams, per task and reason.
		return _params.getAllowAutoThrottle( task, reason );
	}
	
	/**
	 * True only if some queue that does not allow drops is blocked. Blocked queues that allow
	 * drops are ignored, and no queues at all gives false.
	 */
	public boolean isOutputBlocked() {
		for ( final PostProcessQueue m : _ppQueues.values() ) {
			if ( !m.allowsDrop() ) {
				if ( m.isBlocked() ) {
					// some blocked queue does not allow dropping;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Disables at most one entry point per call, trying batch, then async, then sync. An entry
	 * point is only tried when it is enabled and ProcessorParams allows auto-throttle for this
	 * reason. Returns the id it disabled, or 0. The reported code's last digit marks the entry
	 * point, and its prefix says whether the reason was 3: batch with reason 3 gives "5913", and
	 * with reason 12 gives "9123".
	 */
	public synchronized int throttleInput( String who, int throtreas ) {
		int tt = 0;
		String ec = "";
		boolean b = false;
		
		if ( !b ) {
			if ( isEnabled( 400000000 ) ) {
				if ( allowThrottle( 400000000,
						throtreas ) ) {
					b = disable( 400000000,
							throtreas, who );
					if ( b ) tt = 400000000;
				}
			}
		}
		
		if ( !b ) {
			if ( isEnabled( 300000000 ) ) {
				if ( allowThrottle( 300000000,
						throtreas ) ) {
					b = disable( 300000000,
							throtreas, who );
					if ( b ) tt = 300000000;
				}
			}
		}
		
		if ( !b ) {
			if ( isEnabled( 200000000 ) ) {
				if ( allowThrottle( 200000000, throtreas ) ) {
					b = disable( 200000000, throtreas,
							who );
					if ( b ) tt = 200000000;
				}
			}
		}
		
		// When nothing was disabled, tt is still 0 and no error is raised.
		if ( b == false ) return tt;
		
		if ( tt == 400000000 ) {
			if ( throtreas == 3 ) {
				ec = "5913";
			} else {
				ec = "9123";
			}
		} else if ( tt == 300000000 ) {
			if ( throtreas == 3 ) {
				ec = "5912";
			} else {
				ec = "9122";
			}
		} else if ( tt == 200000000 ) {
			if ( throtreas == 3 ) {
				ec = "5911";
			} else {
				ec = "9121";
			}
		}
		if ( !StringUtil.isEmpty( ec ) ) getErrorContext().throttleError( log,
				ec, "" );
		return tt;
	}
	
	/**
	 * Disables AutoSaf with reason 3 and returns 651000000 when disable returned true, otherwise
	 * 0.
	 */
	public synchronized int throttleOutput( String who ) {
		int tt = 0;
		boolean b = disable( 651000000,
				3, who );
		if ( b ) tt = 651000000;
		return tt;
	}
	
	/**
	 * Accepts 3 ("Errors") and 12 ("Output blocked").
	 */
	public boolean isUnThrottleReason( int r ) {
		return ( r == 3 || r == 12 );
	}
	
	// after throttled, attempt to undo throttling
	public synchronized int unThrottleInput( String who ) {
		// Walks sync, then async, then batch, re-enabling each one whose error handler reports
		// reason 3 or 12, using reason 11. Once enable returns false the rest are skipped, and
		// that id is returned with an info code: "911x" for reason 3, "913x" otherwise, where x is
		// 1, 2 or 3 for sync, async or batch. Returns 0 when every step succeeded or was skipped.
		if ( SystemContext.getTraceErrorHandling() ) {
			logApiConnectionInfo( who + " before unThrottleInput()" );
		}
		
		int tt = 0;
		int reason = 0;
		String ec = "";
		boolean b = true;
		int task = 200000000;
		reason = this.getEH().getDisabledDueToErrorReason( task );
		if ( isUnThrottleReason( reason ) ) {
			b = enable( task, 11, who );
			if ( !b ) tt = task;
		}
		
		task = 300000000;
		if ( b ) {
			reason = this.getEH().getDisabledDueToErrorReason( task );
			if ( isUnThrottleReason( reason ) ) {
				b = enable( task, 11, who );
				if ( !b ) tt = task;
			}
		}
		
		task = 400000000;
		if ( b ) {
			reason = this.getEH().getDisabledDueToErrorReason( task );
			if ( isUnThrottleReason( reason ) ) {
				b = enable( task, 11, who );
				if ( !b ) tt = task;
			}
		}
		// Here `reason` still holds the value read for the failing entry point, because the later
		// steps were skipped.
		if ( b ) return tt;
		if ( tt == 400000000 ) {
			if ( reason == 3 ) {
				ec = "9113";
			} else {
				ec = "9133";
			}
		} else if ( tt == 300000000 ) {
			if ( reason == 3 ) {
				ec = "9112";
			} else {
				ec = "9132";
			}
		} else if ( tt == 200000000 ) {
			if ( reason == 3 ) {
				ec = "9111";
			} else {
				ec = "9131";
			}
		}
		if ( !StringUtil.isEmpty( ec ) ) getErrorContext()
				.throttleInfo( log, ec, "" );
		return tt;
	}
	
	// after throttled, attempt to undo throttling
	public synchronized int unThrottleOutput( String who ) {
		// Re-enables AutoSaf only when the error handler reports it as disabled for reason 3.
		// Returns 651000000 when enable returned false, otherwise 0. State and counts are traced
		// only in that failing case.
		int tu = 0;
		if ( this.isDisabledDueToErrors( 651000000,
				3 ) ) {
			boolean b = enable( 651000000,
					11, who );
			if ( !b ) tu = 651000000;
		}
		if ( tu > 0 ) {
			if ( SystemContext.getTraceErrorHandling() ) {
				logState( who + " after unThrottleInput()" );
				logCounts( who + " after unThrottleInput()" );
			}
		}
		return tu;
	}
	
	static {
		// Reasons come first, then toggles, then the fixed tasks, with the generated families
		// last. addInputTasks builds names from 200000000 to 500000000, 10000030 and 10000032, so
		// calling it before those are registered would give digit-based names.
		addReasons();
		
		// Ids in 911000xxx are measurement properties under isMeasProp. The 920000xxx Trace
		// toggles further down are error properties under isErrorProp.
		addBoolTask( 911000002, "TranCounts", "Tran Counts" );
		addBoolTask( 911000015, "Metrics", "Metrics", true );
		addBoolTask( 911000001, "Meas", "Meas", true );
		addBoolTask( 911000004, "MeasPerSeg", "Meas Per Seg" );
		addBoolTask( 911000005, "MeasPerOrgV", "Meas Per Org V", true );
		addBoolTask( 911000006, "MeasPerOrgZ", "Meas Per Org Z", true );
		addBoolTask( 911000007, "MeasPerOrgL", "Meas Per Org L", true );
		
		addBoolTask( 911000003, "MeasPerSegType", "Meas Per Seg Type" );
		addBoolTask( 911000008, "MeasTranDet", "MeasTranDet", true );
		addBoolTask( 911000009, "MeasScoreDet", "MeasScoreDet" );
		
		// The 912 and 913 toggles fall in neither isMeasProp nor isErrorProp.
		addBoolTask( 913000004, "LogInstance", "Log Instance" );
		addBoolTask( 913000003, "LogStackTrace", "Log Stack Trace" );
		addBoolTask( 913000005, "StubSASSocket", "StubSASSocket", true );
		addBoolTask( 912000002, "ThreadMonitor", "Use Thread Monitor", true );
		
		addBoolTask( 920000013, "TraceMeta", "Trace Meta" );
		addBoolTask( 920000021, "TraceMetaIO", "TraceMetaIO" );
		addBoolTask( 920000001, "TraceParam", "Trace Param" );
		addBoolTask( 920000002, "TraceInit", "Trace Init" );
		addBoolTask( 920000003, "TraceThreadLife", "Trace Thread Life" );
		addBoolTask( 920000004, "TraceScoreIO", "Trace Score IO" );
		addBoolTask( 920000005, "TraceScoreAdmin", "TraceScoreAdmin" );
		addBoolTask( 920000022, "TraceConsole", "TraceConsole", true );
		addBoolTask( 920000008, "TraceVSegBytes", "Trace VSeg Bytes", true );
		addBoolTask( 920000014, "TraceErrorBytes", "Trace Error Bytes" );
		
		addBoolTask( 920000007, "TraceParser", "Trace Parser" );
		addBoolTask( 920000006, "TracePostProc", "Trace Post Processor" );
		addBoolTask( 920000016, "TraceErrorHandling", "Trace Error Handling" );
		addBoolTask( 920000017, "TraceErrorInstance", "Trace Error Instance" );
		addBoolTask( 920000011, "TraceInstance", "Trace Instance" );
		addBoolTask( 920000012, "TraceRecovery", "Trace Recovery", true );
		addBoolTask( 920000019, "TraceMsgOpen", "Trace Msg Open" );
		addBoolTask( 920000020, "TraceDbOpen", "Trace Db Open" );
		addBoolTask( 920000018, "TraceScore", "Trace Score" );
		
		addBoolTask( 913000001, "AutoStartConnector", "Auto Start Connector" );
		addBoolTask( 913000006, "AutoStopConnector", "AutoStopConnector" );
		
		addBoolTask( 913000002, "VerboseReports", "Verbose Reports", true );
		
		addBoolTask( 913000007, "MultiRecordSelectV", "Multi Record Select V" );
		addBoolTask( 913000008, "MultiRecordSelectZ", "Multi Record Select Z" );
		
		addBoolTask( 913000010, "BlankKeyFields", "Blank Key Fields", true );
		
		addBoolTask( 913000018, "ProvideStubSegs", "ProvideStubSegs", true );
		addBoolTask( 913000019, "MaskFieldValues", "MaskFieldValues" );
		addBoolTask( 913000020, "SuspendOutput", "SuspendOutput" );
		addBoolTask( 913000011, "MaintTran", "Maint Tran", true );
		addBoolTask( 913000009, "TranslateTranId", "Translate Tran Id" );
		addBoolTask( 913000012, "LogPerfData", "Log Perf Data" );
		addBoolTask( 911000010, "MeasPerConn", "Meas Per Conn", true );
		addBoolTask( 911000011, "MeasCompression", "Meas Compression", true );
		addBoolTask( 913000013, "Setrqo_proc_utc_datetime", "Setrqo_proc_utc_datetime", true );
		addBoolTask( 913000014, "CountAllErrors", "CountAllErrors", true );
		addBoolTask( 913000015, "MultiRecordSelectUnionV", "MultiRecordSelectUnionV" );
		addBoolTask( 913000016, "MultiRecordSelectUnionZ", "MultiRecordSelectUnionV" );
		addBoolTask( 913000017, "LogPerfDataPerTran", "Log Perf Data", true );
		
		
		// Connect, commit and rollback are the single ids isDatabaseTask lists. Every read,
		// insert, select and count id here lies in its 30000000..59999999 range.
		addTask( 20000001, "MehConnect", "MehConnect", "0100" );
		addTask( 20000012, "MehGetId", "MehGetId", "0020" );
		addTask( 80000002, "MehCommit", "MehCommit", "0105" );
		addTask( 80000003, "MehRollback", "MehRollback",
				"0106" );
		addTask( 33000000, "MehReadRollback",
				"MehReadRollback", "0102" );
		addTask( 53000000, "MehRead2Rollback",
				"MehRead2Rollback", "0112" );
		
		addTask( 31000000, "MehRead", "MEH Read", "0101" );
		addTask( 32000000, "MehInsert", "MEH Insert", "0103" );
		addTask( 34000000, "MehSelect", "MEH Select", "0102" );
		addTask( 35000000, "MehCount", "Meh Count", "0108" );
		addTask( 51000000, "MehRead2", "MEH Read2", "0111" );
		addTask( 52000000, "MehInsert2", "MEH Insert2", "0113" );
		addTask( 54000000, "MehSelect2", "MEH Select2", "0112" );
		addTask( 55000000, "MehCount2", "Meh Count2", "0109" );
		
		// Family and type-level names are plain concatenations, for example 31100000 "MehReadV"
		// and 31420000 "ZnnSegRead". addTasks(org) appends org keys to exactly these names.
		addTask( 31400000, getTaskName( "Seg", "Read" ),
				getTaskLabel( "Seg", "Read" ), "0101" );
		addTask( 32400000, getTaskName( "Seg", "Insert" ),
				getTaskLabel( "Seg", "Insert" ), "0103" );
		addTask( 34400000, getTaskName( "Seg", "Select" ),
				getTaskLabel( "Seg", "Select" ), "0102" );
		addTask( 35400000, getTaskName( "Seg", "Count" ),
				getTaskLabel( "Seg", "Count" ), "0108" );
		
		addTask( 51400000, getTaskName( "Seg", "Read2" ),
				getTaskLabel( "Seg", "Read2" ), "0111" );
		addTask( 52400000, getTaskName( "Seg", "Insert2" ),
				getTaskLabel( "Seg", "Insert2" ), "0113" );
		addTask( 54400000, getTaskName( "Seg", "Select2" ),
				getTaskLabel( "Seg", "Select2" ), "0112" );
		addTask( 55400000, getTaskName( "Seg", "Count2" ),
				getTaskLabel( "Seg", "Count2" ), "0109" );
		
		addTask( 31100000, getTaskName( "MehRead", "V" ),
				getTaskLabel( "MehRead", "V" ), "0101" );
		addTask( 32100000, getTaskName( "MehInsert", "V" ),
				getTaskLabel( "MehInsert", "V" ), "0103" );
		addTask( 34100000, getTaskName( "MehSelect", "V" ),
				getTaskLabel( "MehSelect", "V" ), "0102" );
		addTask( 35100000, getTaskName( "MehCount", "V" ),
				getTaskLabel( "MehCount", "V" ), "0108" );
		
		addTask( 31200000, getTaskName( "MehRead", "Z" ),
				getTaskLabel( "MehRead", "Z" ), "0101" );
		addTask( 32200000, getTaskName( "MehInsert", "Z" ),
				getTaskLabel( "MehInsert", "Z" ), "0103" );
		addTask( 34200000, getTaskName( "MehSelect", "Z" ),
				getTaskLabel( "MehSelect", "Z" ), "0102" );
		addTask( 35200000, getTaskName( "MehCount", "Z" ),
				getTaskLabel( "MehCount", "Z" ), "0108" );
		
		addTask( 31300000, getTaskName( "MehRead", "L" ),
				getTaskLabel( "MehRead", "L" ), "0101" );
		
		addTask( 51100000, getTaskName( "MehRead2", "V" ),
				getTaskLabel( "MehRead2", "V" ), "0111" );
		addTask( 52100000, getTaskName( "MehInsert2", "V" ),
				getTaskLabel( "MehInsert2", "V" ), "0113" );
		addTask( 54100000, getTaskName( "MehSelect2", "V" ),
				getTaskLabel( "MehSelect2", "V" ), "0112" );
		addTask( 55100000, getTaskName( "MehCount2", "V" ),
				getTaskLabel( "MehCount2", "V" ), "0109" );
		
		addTask( 51200000, getTaskName( "MehRead2", "Z" ),
				getTaskLabel( "MehRead2", "Z" ), "0111" );
		addTask( 52200000, getTaskName( "MehInsert2", "Z" ),
				getTaskLabel( "MehInsert2", "Z" ), "0113" );
		addTask( 54200000, getTaskName( "MehSelect2", "Z" ),
				getTaskLabel( "MehSelect2", "Z" ), "0112" );
		addTask( 55200000, getTaskName( "MehCount2", "Z" ),
				getTaskLabel( "MehCount2", "Z" ), "0109" );
		
		addTask( 51300000, getTaskName( "MehRead2", "L" ),
				getTaskLabel( "MehRead2", "L" ), "0111" );
		
		addTask( 31410000, getTaskName( "VnnSeg", "Read" ),
				getTaskLabel( "VnnSeg", "Read" ), "0101" );
		addTask( 32410000, getTaskName( "VnnSeg", "Insert" ),
				getTaskLabel( "VnnSeg", "Insert" ), "0103" );
		addTask( 34410000, getTaskName( "VnnSeg", "Select" ),
				getTaskLabel( "VnnSeg", "Select" ), "0102" );
		addTask( 35410000, getTaskName( "VnnSeg", "Count" ),
				getTaskLabel( "VnnSeg", "Count" ), "0108" );
		
		addTask( 31420000, getTaskName( "ZnnSeg", "Read" ),
				getTaskLabel( "ZnnSeg", "Read" ), "0101" );
		addTask( 32420000, getTaskName( "ZnnSeg", "Insert" ),
				getTaskLabel( "ZnnSeg", "Insert" ), "0103" );
		addTask( 34420000, getTaskName( "ZnnSeg", "Select" ),
				getTaskLabel( "ZnnSeg", "Select" ), "0102" );
		addTask( 35420000, getTaskName( "ZnnSeg", "Count" ),
				getTaskLabel( "ZnnSeg", "Count" ), "0108" );
		
		addTask( 31430000, getTaskName( "LnnSeg", "Read" ),
				getTaskLabel( "LnnSeg", "Read" ), "0101" );
		
		addTask( 51410000, getTaskName( "VnnSeg", "Read2" ),
				getTaskLabel( "VnnSeg", "Read2" ), "0111" );
		addTask( 52410000, getTaskName( "VnnSeg", "Insert2" ),
				getTaskLabel( "VnnSeg", "Insert2" ), "0113" );
		addTask( 54410000, getTaskName( "VnnSeg", "Select2" ),
				getTaskLabel( "VnnSeg", "Select2" ), "0112" );
		addTask( 55410000, getTaskName( "VnnSeg", "Count2" ),
				getTaskLabel( "VnnSeg", "Count2" ), "0109" );
		
		addTask( 51420000, getTaskName( "ZnnSeg", "Read2" ),
				getTaskLabel( "ZnnSeg", "Read2" ), "0111" );
		addTask( 52420000, getTaskName( "ZnnSeg", "Insert2" ),
				getTaskLabel( "ZnnSeg", "Insert2" ), "0113" );
		addTask( 54420000, getTaskName( "ZnnSeg", "Select2" ),
				getTaskLabel( "ZnnSeg", "Select2" ), "0112" );
		addTask( 55420000, getTaskName( "ZnnSeg", "Count2" ),
				getTaskLabel( "ZnnSeg", "Count2" ), "0109" );
		
		addTask( 51430000, getTaskName( "LnnSeg", "Read2" ),
				getTaskLabel( "LnnSeg", "Read2" ), "0111" );
		
		addTask( 71000000, "MehWrite", "MEH Write", "0104" );
		addTask( 72000000, "MehDelete", "MEH Delete", "0107" );
		
		addTask( 71100000, getTaskName( "MehWrite", "V" ),
				getTaskLabel( "MehWrite", "V" ), "0104" );
		addTask( 71200000, getTaskName( "MehWrite", "Z" ),
				getTaskLabel( "MehWrite", "Z" ), "0104" );
		addTask( 72100000, getTaskName( "MehDelete", "V" ),
				getTaskLabel( "MehDelete", "V" ), "0107" );
		addTask( 72200000, getTaskName( "MehDelete", "Z" ),
				getTaskLabel( "MehDelete", "Z" ), "0107" );
		
		addTask( 71400000, getTaskName( "Seg", "Write" ),
				getTaskLabel( "Seg", "Write" ), "0104" );
		addTask( 72400000, getTaskName( "Seg", "Delete" ),
				getTaskLabel( "Seg", "Delete" ), "0107" );
		
		addTask( 71410000, getTaskName( "VnnSeg", "Write" ),
				getTaskLabel( "VnnSeg", "Write" ), "0104" );
		addTask( 71420000, getTaskName( "ZnnSeg", "Write" ),
				getTaskLabel( "ZnnSeg", "Write" ), "0104" );
		addTask( 72410000, getTaskName( "VnnSeg", "Delete" ),
				getTaskLabel( "VnnSeg", "Delete" ), "0107" );
		addTask( 72420000, getTaskName( "ZnnSeg", "Delete" ),
				getTaskLabel( "ZnnSeg", "Delete" ), "0107" );
		
		// Score and ResolveKey timers: each name is the parent name plus a suffix, for example
		// 60000001 "ScoreWait". The parent must be added first because getTaskName reads it.
		addTask( 60000002, "Score", "Score", "0011" );
		addTask( 60000001, getTaskName( 60000002, "Wait" ),
				getTaskLabel( 60000002, "Wait" ), "0011" );
		addTask( 60000003, getTaskName( 60000002, "Send" ),
				getTaskName( 60000002, "Send" ), "0011" );
		addTask( 60000004, getTaskName( 60000002, "Ini" ),
				getTaskName( 60000002, "Ini" ), "0011" );
		addTask( 60000006, getTaskName( 60000002, "Rul" ),
				getTaskName( 60000002, "Rul" ), "0011" );
		addTask( 60000005, getTaskName( 60000002, "Mod" ),
				getTaskName( 60000002, "Mod" ), "0011" );
		addTask( 60000007, getTaskName( 60000002, "Recv" ),
				getTaskName( 60000002, "Recv" ), "0011" );
		addTask( 40000002, "ResolveKey", "Resolve Key", "0012" );
		addTask( 40000001, getTaskName( 40000002, "Wait" ),
				getTaskLabel( 40000002, "Wait" ), "0012" );
		addTask( 40000003, getTaskName( 40000002, "Send" ),
				getTaskName( 40000002, "Send" ), "0012" );
		addTask( 40000004, getTaskName( 40000002, "Ini" ),
				getTaskName( 40000002, "Ini" ), "0012" );
		addTask( 40000006, getTaskName( 40000002, "Rul" ),
				getTaskName( 40000002, "Rul" ), "0012" );
		addTask( 40000005, getTaskName( 40000002, "Mod" ),
				getTaskName( 40000002, "Mod" ), "0012" );
		addTask( 40000007, getTaskName( 40000002, "Recv" ),
				getTaskName( 40000002, "Recv" ), "0012" );
		
		// Head queue base and its wait task. The eight numbered head queues come later from
		// addPpQTasks.
		addTask( 600000002, "PostProcQ",
				"PPQ", "0200" );
		addTask( 600000001, getTaskName( 600000002, "Wait" ),
				getTaskLabel( 600000002, "Wait" ), "0200" );
		
		// Each output family follows the same layout. The base is a toggle, so it can be switched
		// by name. Then come wait at base-1000000, Saf at +1000000, SafferSrc at +3000000 and
		// SafferDst at +4000000, matching the get*TaskId mappings.
		addBoolTask( 611000000, "AlertQ",
				"AlertQ", "0300" );
		
		addTask( 610000000, getTaskName( 611000000, "Wait" ),
				getTaskLabel( 611000000, "Wait" ), "0300" );
		
		addTask( 612000000, getTaskName( 611000000, "Saf" ),
				getTaskLabel( 611000000, "Saf" ), "0320" );
		addTask( 614000000, getTaskName( 611000000, "SafferSrc" ),
				getTaskLabel( 611000000, "SafferSrc" ), "0340" );
		addTask( 615000000, getTaskName( 611000000, "SafferDst" ),
				getTaskLabel( 611000000, "SafferDst" ), "0340" );
		
		addBoolTask( 621000000, "LogQ",
				"LogQ", "0400" );
		
		addTask( 620000000, getTaskName( 621000000, "Wait" ),
				getTaskLabel( 621000000, "Wait" ), "0400" );
		
		addTask( 622000000, getTaskName( 621000000, "Saf" ),
				getTaskLabel( 621000000, "Saf" ), "0420" );
		addTask( 624000000, getTaskName( 621000000, "SafferSrc" ),
				getTaskLabel( 621000000, "SafferSrc" ), "0440" );
		addTask( 625000000, getTaskName( 621000000, "SafferDst" ),
				getTaskLabel( 621000000, "SafferDst" ), "0440" );
		
		addBoolTask( 631000000, "ObdeQ",
				"ObdeQ", "0500" );
		
		addTask( 630000000, getTaskName( 631000000, "Wait" ),
				getTaskLabel( 631000000, "Wait" ), "0500" );
		
		addTask( 632000000, getTaskName( 631000000, "Saf" ),
				getTaskLabel( 631000000, "Saf" ), "0520" );
		addTask( 634000000, getTaskName( 631000000, "SafferSrc" ),
				getTaskLabel( 631000000, "SafferSrc" ), "0540" );
		addTask( 635000000, getTaskName( 631000000, "SafferDst" ),
				getTaskLabel( 631000000, "SafferDst" ), "0540" );
		
		addBoolTask( 641000000, "SumQ",
				"SumQ", "0600" );
		
		addTask( 640000000, getTaskName( 641000000, "Wait" ),
				getTaskLabel( 641000000, "Wait" ), "0600" );
		
		addTask( 642000000, getTaskName( 641000000, "Saf" ),
				getTaskLabel( 641000000, "Saf" ), "0620" );
		addTask( 644000000, getTaskName( 641000000, "SafferSrc" ),
				getTaskLabel( 641000000, "SafferSrc" ), "0640" );
		addTask( 645000000, getTaskName( 641000000, "SafferDst" ),
				getTaskLabel( 641000000, "SafferDst" ), "0440" );
		
		// AutoSaf has only a base and a wait task, so the secondary and saf mappings give -1 for
		// it.
		addBoolTask( 651000000, "AutoSafQ",
				"AutoSafQ", "0700" );
		
		addTask( 650000000, getTaskName( 651000000, "Wait" ),
				getTaskLabel( 651000000, "Wait" ), "0700" );
		
		// Message timers: the parent "Msg" followed by its phases, named "MsgIdle", "MsgRecv" and
		// so on.
		addTask( 10000002, "Msg", "Msg", "0005" );
		addTask( 10000001, getTaskName( 10000002, "Idle" ),
				getTaskName( 10000002, "Idle" ), "0005" );
		addTask( 10000003, getTaskName( 10000002, "Recv" ),
				getTaskName( 10000002, "Recv" ), "0005" );
		addTask( 10000004, getTaskName( 10000002, "Proc" ),
				getTaskName( 10000002, "Proc" ), "0006" );
		addTask( 10000005, getTaskName( 10000002, "Send" ),
				getTaskName( 10000002, "Send" ), "0008" );
		addTask( 10000006, getTaskName( 10000002, "PostProc" ),
				getTaskName( 10000002, "PostProc" ), "0015" );
		addTask( 10000007, getTaskName( 10000002, "Age" ),
				getTaskName( 10000002, "Age" ), "0005" );
		
		addTask( 10000012, "MemMsg", "MemMsg", "0005" );
		addTask( 10000011, getTaskName( 10000012, "Idle" ),
				getTaskName( 10000012, "Idle" ), "0005" );
		addTask( 10000013, getTaskName( 10000012, "Recv" ),
				getTaskName( 10000012, "Recv" ), "0005" );
		addTask( 10000014, getTaskName( 10000012, "Proc" ),
				getTaskName( 10000012, "Proc" ), "0006" );
		addTask( 10000015, getTaskName( 10000012, "Send" ),
				getTaskName( 10000012, "Send" ), "0008" );
		addTask( 10000016, getTaskName( 10000012, "PostProc" ),
				getTaskName( 10000012, "PostProc" ), "0015" );
		addTask( 10000017, getTaskName( 10000012, "Age" ),
				getTaskName( 10000012, "Age" ), "0005" );
		
		// "Bar" sub-timers reuse the names of other tasks as suffixes, for example "BarScore".
		addTask( 10000051, "Bar", "Bar", "0014" );
		addTask( 10000052, getTaskName( 10000051, "Recv" ),
				getTaskName( 10000051, "Recv" ), "0014" );
		addTask( 10000053, getTaskName( 10000051, "Prep" ),
				getTaskName( 10000051, "Prep" ), "0014" );
		
		addTask( 10000056, getTaskName( 10000051, "MehRead2" ),
				getTaskName( 10000051, "MehRead2" ), "0014" );
		addTask( 10000055, getTaskName( 10000051, "ResolveKey" ),
				getTaskName( 10000051, "ResolveKey" ), "0014" );
		
		addTask( 10000054, getTaskName( 10000051, "MehRead" ),
				getTaskName( 10000051, "MehRead" ), "0014" );
		addTask( 10000057, getTaskName( 10000051, "Score" ),
				getTaskName( 10000051, "Score" ), "0014" );
		addTask( 10000058, getTaskName( 10000051, "MehWrite" ),
				getTaskName( 10000051, "MehWrite" ), "0014" );
		
		// 10000030 ("TranPool") and 10000032 ("TranRequestor") are the suffix ids that
		// addInputTasks appends to each entry point.
		addTask( 10000029, "Tran", "Tran", "1000" );
		addTask( 10000028, getTaskName( 10000029, "Wait" ),
				getTaskName( 10000029, "Wait" ), "0007" );
		addTask( 10000031, getTaskName( 10000029, "Post" ),
				getTaskName( 10000029, "Post" ), "0013" );
		
		addTask( 20000002, getTaskName( 10000029, "ParsReq" ),
				getTaskName( 10000029, "ParsReq" ), "0020" );
		addTask( 20000003, getTaskName( 10000029, "PrepReq" ),
				getTaskName( 10000029, "PrepReq" ), "0021" );
		addTask( 20000006, getTaskName( 10000029, "PrepReqOse" ),
				getTaskName( 10000029, "PrepReq" ), "0021" );
		addTask( 80000004, getTaskName( 10000029, "PrepResp" ),
				getTaskName( 10000029, "PrepResp" ), "0022" );
		
		addTask( 10000030, getTaskName( 10000029, "Pool" ),
				getTaskName( 10000029, "Pool" ), "0009" );
		
		addTask( 10000032, getTaskName( 10000029, "Requestor" ),
				getTaskName( 10000029, "Requestor" ), "0010" );
		
		// The three entry points are toggles, so they appear in cmdToggle. Command is a plain task
		// and is not a toggle.
		addBoolTask( 200000000, "Input",
				"Input", "0001" );
		addBoolTask( 300000000, "InputSaf",
				"InputSaf", "0002" );
		addBoolTask( 400000000, "InputBatch",
				"InputBatch", "0003" );
		addTask( 500000000, "Command", "Command", "0004" );
		
		addPpQTasks();
		addInputTasks();
		addTasks();
		
	}
	
}
