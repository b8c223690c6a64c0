package com.ralnoro.finserv.creditfraud.ose.process;

/*
 *    taskConstants
 *    Task, reason and property codes with a hierarchical numbering scheme.
 */

public interface TaskConstants {

    // Reason Codes: Thread controls, worker/mon can set to invoke so avoid reserved and error codes.
    // Might letter code these at some point.

    public static final int REASON_INITIAL         = 1;  // start/restart
    /**
     * Plain reasons take 1, 2 and 6 to 12, leaving 3, 4 and 5 to REASON_ERRORS and
     * REASON_ERRORSFATAL below. A new reason must avoid those three values.
     */
    public static final int REASON_PROPSETTING     = 2;  // props as at boot or defaulted. can be misleading in runtime.
    public static final int REASON_REQUESTED       = 6;  // retrying quick and dirty. maybe put in thread and not slot? e.g. for property change on running servers.
    public static final int REASON_CONSOLE         = 7;  // direct from console analyser.
    public static final int REASON_NOTDEFINED      = 8;  // flagging null for thread and slot.
    public static final int REASON_DEFERROR        = 9;  // REASON_ERRORXX above is realoding from counter: this is flagging its the default.
    public static final int REASON_STARTUPERROR    = 10; // fired error on startup, after reading all props?
    public static final int REASON_REQUESTEDMON   = 11;  // retrying quick and dirty. maybe put in thread and not slot? e.g. for property change on running servers.

    public static final int REASON_OUTPUTBLOCKED   = 12; //Toggle - block the output of responses if true

    public static final int REASON_ERRORS          = 3;   // 3+ thru 4
    public static final int REASON_ERRORSFATAL     = 5;  // Reserve last digit error codes thru 5 to 9

    public static final String REASON_UNKNOWN_NAME   = "Unknown";

    // Tasks:
    public final static int TASK_NONE  = -1;  //in setSlot if want to clear.
    /**
     * TASK_NONE is -1, and every other task code here is positive, so it cannot match a real task.
     */
    public final static String TASK_NONE_NAME = "Anon";


    public final static String TASK_IDLE_SUFFIX     = "Idle";
    public final static String TASK_MSG_SUFFIX     = "Msg";
    public final static String TASK_MEMMSG_SUFFIX     = "MemMsg";
    public static final String TASK_SEND_SUFFIX     = "Send";
    public static final String TASK_RECV_SUFFIX     = "Recv";
    public final static String TASK_INI_SUFFIX     = "Ini";
    public static final String TASK_RUL_SUFFIX     = "Rul";
    public final static String TASK_MOD_SUFFIX      = "Mod";
    public final static String TASK_PROC_SUFFIX     = "Proc";
    public final static String TASK_AGE_SUFFIX     = "Age";
    public final static String TASK_TRAN_SUFFIX     = "Tran";
    public final static String TASK_WAIT_SUFFIX    = "Wait";
    public final static String TASK_POST_SUFFIX    = "Post";
    public final static String TASK_POSTPROC_SUFFIX    = "PostProc"; // same thread both
    public final static String TASK_POOL_SUFFIX    = "Pool";
    public final static String TASK_PREP_SUFFIX    = "Prep";
    public final static String TASK_BAR_SUFFIX    = "Bar";
    public final static String TASK_PARSEREQ_SUFFIX    = "ParsReq";
    public final static String TASK_PREPREQ_SUFFIX    = "PrepReq";

    public final static String TASK_PREPREQOSE_SUFFIX    = "PrepReqOse";

    public final static String TASK_PREPRESP_SUFFIX    = "PrepResp";
    public final static String TASK_SETTRANID_SUFFIX    = "SetTranId";
    public final static String TASK_TRANREQ_SUFFIX    = "Requestor";

    public final static String TASK_PPSEC_SUFFIX = "Saf";
    public final static String TASK_PPSAFSRC_SUFFIX = "SafferSrc";
    public final static String TASK_PPSAFDST_SUFFIX = "SafferDst";

// Error subtasks
    public static final String TASK_ERROR_SUFFIX_ERROR    = "Error";
    public static final String TASK_ERROR_SUFFIX_RETRY    = "Retry";
    public static final String TASK_ERROR_SUFFIX_DROP    = "Drop";
    public static final String TASK_ERROR_SUFFIX_REJECT    = "Reject";
    public static final String TASK_ERROR_SUFFIX_RECOVER    = "Recover";
    public static final String TASK_ERROR_SUFFIX_TIMOUT    = "Timeout";

    /**
     * Each levN is one decimal digit position, from lev1 = 100,000,000 down to lev8 = 10, so a
     * code reads as a path of digits. For example, TASK_VxxREAD = 31,411,000 is 31 million for
     * MEHREAD, then 4*lev4 for the generic Seg, 1*lev5 for V and 1*lev6 for xx. These fields are
     * compile-time constants in an interface, so every class that uses them gets its own copy of
     * the value. After changing a value, recompile all users, or they keep the old number.
     */
    public static final int lev1  = 100000000;
    public static final int lev2  = 10000000;
    public static final int lev3  = 1000000;
    public static final int lev4  = 100000;
    public static final int lev5  = 10000;
    public static final int lev6  =  1000;
    public static final int lev7  =   100;
    public static final int lev8  =    10;

    /**
     * The input tasks are whole multiples of lev1, from 200,000,000 for sync to 500,000,000 for
     * command.
     */
    public final static int TASK_SYNC          = lev1*2;
    public final static int TASK_ASYNC       = lev1*3;
    public final static int TASK_BATCH         = lev1*4;
    public final static int TASK_CMD              = lev1*5; // Or could use 10 for console command.
    // Generated / response subtasks could be neg, e.g. negate the gateway task to give sub-task code,
    // that way de-gen when log, depends on lev1: lev2 means cannot use TASK_CMD's... so  negate...
    public final static int TASK_CLIREQ            = TASK_CMD + lev3*2; //  Client request spawned
    public final static int TASK_STUBRESP       = TASK_CMD + lev3*3; // Spawned as responding to client dialog.

    // Other lessers idea taskLevel = 10mill, 100mill,  ? // means 1, 10, 100, negate for delegated e.g. 6 is: lev6

    public final static int _SUBTASKSTART    = lev2;
    /**
     * Message tasks are 10,000,001 to 10,000,009, and their memory variants are 10,000,011 to
     * 10,000,019. A new base message code must avoid +11 to +19. Its _MEM code (+10 higher) must
     * also stay below TASK_TRANWAIT at +28, so a base of +18 would collide.
     */
    public final static int TASK_MSGIDLE         = _SUBTASKSTART+1;
    public final static int TASK_MESSAGE         = _SUBTASKSTART+2;
    public final static int TASK_MSGRECV        = _SUBTASKSTART+3;
    public final static int TASK_MSGPROC        = _SUBTASKSTART+4;
    public final static int TASK_MSGSEND        = _SUBTASKSTART+5;
    public final static int TASK_MSGPOSTPROC       = _SUBTASKSTART+6;
    public final static int TASK_MSGAGE             = _SUBTASKSTART+7;

    public final static int TASK_MSGRESP             = _SUBTASKSTART+8; // For slot only, as a thread will be CMD.
    public final static int TASK_MSGTHREADDELAY           = _SUBTASKSTART+9; // using sas, ddag etc.
    /**
     * This offset must exceed the highest base message offset (9), or a _MEM code lands on another
     * base code. With an offset of 5, TASK_MSGIDLE_MEM would be +6 and equal TASK_MSGPOSTPROC.
     */
    public final static int TASK_MSG_MEMOFFSET           = 10;
    public final static int TASK_MSGIDLE_MEM     = TASK_MSGIDLE+TASK_MSG_MEMOFFSET;
    public final static int TASK_MESSAGE_MEM     = TASK_MESSAGE+TASK_MSG_MEMOFFSET;
    public final static int TASK_MSGRECV_MEM     = TASK_MSGRECV+TASK_MSG_MEMOFFSET;
    public final static int TASK_MSGPROC_MEM     = TASK_MSGPROC+TASK_MSG_MEMOFFSET;
    public final static int TASK_MSGSEND_MEM     = TASK_MSGSEND+TASK_MSG_MEMOFFSET;
    public final static int TASK_MSGPOSTPROC_MEM    = TASK_MSGPOSTPROC+TASK_MSG_MEMOFFSET;
    public final static int TASK_MSGAGE_MEM         = TASK_MSGAGE+TASK_MSG_MEMOFFSET;
    public final static int TASK_MSSGRESP_MEM             = TASK_MSGRESP+TASK_MSG_MEMOFFSET;
    public final static int TASK_MSGTHREADDELAY_MEM         = TASK_MSGTHREADDELAY+TASK_MSG_MEMOFFSET;

    /**
     * The transaction codes are 10,000,028 to 10,000,031. TASK_TRANREQ and the TASK_BOOL_ toggles
     * continue up to +37, and _BARSTART at +50 leaves +38 to +49 free.
     */
    public final static int TASK_TRANWAIT        = _SUBTASKSTART+28;
    public final static int TASK_TRANSACTION     = _SUBTASKSTART+29;
    public final static int TASK_TRANPOOL        = _SUBTASKSTART+30;
    public final static int TASK_TRANPOST        = _SUBTASKSTART+31;

    public final static int TASK_TRANREQ            = _SUBTASKSTART+32; // disambiguate from tran as server/java stub.
    // Boolean toggles attached to workers in array, these are codes = lev2 must avoid the lev1 ranges
    public final static int TASK_BOOL_PERSISTREQ  = _SUBTASKSTART+33;   // SAS conn based, after 2nd, may be configured
    public final static int TASK_BOOL_PERSISTRESP  = _SUBTASKSTART+34;   // SAS conn based, after 2nd, may be configured
    public final static int TASK_BOOL_TRACEREQ  = _SUBTASKSTART+35;
    public final static int TASK_BOOL_TRACERESP  = _SUBTASKSTART+36;
    public final static int TASK_BOOL_VERIFYREQ  = _SUBTASKSTART+37;

    // Task Bare Ms workers, usually not traced
    public final static int _BARSTART        = _SUBTASKSTART+50;
    /**
     * Bar codes are 10,000,051 to 10,000,058. They sit well below _PREOSE (20,000,000), so this
     * lev2 band can grow up to 19,999,999.
     */
    public final static int TASK_BAR = _BARSTART+1;
    public final static int TASK_BARMSGIO = _BARSTART+2;
    public final static int TASK_BARPREPARE = _BARSTART+3;
    public final static int TASK_BARMEHREAD = _BARSTART+4;
    public final static int TASK_BARSCOREK = _BARSTART+5;
    public final static int TASK_BARMEHREADK = _BARSTART+6;
    public final static int TASK_BARSCORE = _BARSTART+7;
    public final static int TASK_BARMEHWRITE = _BARSTART+8;

    /**
     * _PREOSE is 20,000,000, and its codes use offsets 1, 2, 3, 6 and 12. Offsets 4, 5 and 7 to 11
     * are unused.
     */
    public final static int _PREOSE          = lev1/5;
    public final static int TASK_MEHCONN             = _PREOSE+1;
    public final static int TASK_PARSEREQ              = _PREOSE+2;
    public final static int TASK_PREPREQ              = _PREOSE+3;

    public final static int TASK_PREPREQOSE              = _PREOSE+6;
    public final static int TASK_MEHGETTRANID        = _PREOSE+12;

    // Reading segs
    public final static int _READSEG = lev1*3/10;
    /**
     * _READSEG above is evaluated as (lev1*3)/10: 300,000,000 first, then 30,000,000. The product
     * has to stay under Integer.MAX_VALUE (2,147,483,647). lev1 times 22 or more wraps to a wrong
     * value instead of failing, so keep multipliers of lev1 at 21 or below. The plain read ops
     * take whole millions 31 to 35, leaving 30 and 36 to 39 free.
     */
    public final static int TASK_MEHREAD      = lev3*31;
    public final static int TASK_MEHINSERT    = lev3*32;
    public final static int TASK_MEHREADRBACK    = lev3*33;
    public final static int TASK_MEHSELECT     = lev3*34;
    public final static int TASK_MEHCOUNT     = lev3*35;
    // Reading segs

    // Task for Keys;
    public final static int _OSEK = lev1*4/10; // add to calc diff by lev1/10 to readseg task or attach diff mnemonic
    /**
     * This is 39,999,999, one below _OSEK (40,000,000), so it closes the plain read group that
     * starts at _READSEG (30,000,000). Every plain read code and its V/Z/L/Seg extensions fall
     * inside it, the highest being TASK_LxxCOUNT at 35,431,000.
     */
    public final static int _READSEGK_END = 39999999; // Kludge for recording perf READSEG for all layers;
    /**
     * The keyed OSE codes use offsets 1 to 7 in the same order as TASK_OSEWAIT..TASK_OSERECV, but
     * they sit 20,000,000 below them: TASK_OSEK is 40,000,002 and TASK_OSE is 60,000,002.
     */
    public final static int TASK_OSEWAITK = _OSEK+1;
    public final static int TASK_OSEK = _OSEK+2;
    public final static int TASK_OSESENDK = _OSEK+3;
    public final static int TASK_OSEINIK = _OSEK+4;
    public final static int TASK_OSEMODK = _OSEK+5;
    public final static int TASK_OSERULK = _OSEK+6;
    public final static int TASK_OSERECVK = _OSEK+7;
    // Reading segs
    public final static int _READSEGK = lev1/2;
    /**
     * Keyed read codes sit exactly 20,000,000 above their plain twins: TASK_MEHREADK is 51,000,000
     * against TASK_MEHREAD at 31,000,000. Every extension keeps that gap, e.g. TASK_VREADK
     * 51,410,000 against TASK_VREAD 31,410,000.
     */
    public final static int TASK_MEHREADK      = lev3*51;
    public final static int TASK_MEHINSERTK    = lev3*52;
    public final static int TASK_MEHREADRBACKK    = lev3*53;
    public final static int TASK_MEHSELECTK     = lev3*54;
    public final static int TASK_MEHCOUNTK     = lev3*55;
    // Reading segs

    // Core
    public final static int _OSE          = lev1*3/5;  // Give a break to the intermediate taskCode scheme
    /**
     * This is 59,999,999, one below _OSE (60,000,000), so it closes the keyed read group from
     * _READSEGK (50,000,000). The highest keyed read code is TASK_LxxCOUNTK at 55,431,000.
     */
    public final static int _READSEG_END = 59999999; // Kludge for recording perf READSEG for all layers;
    /**
     * The OSE codes are 60,000,001 to 60,000,007. The whole OSE range ends before _WRITESEG at
     * 70,000,000.
     */
    public final static int TASK_OSEWAIT             = _OSE+1;
    public final static int TASK_OSE             = _OSE+2;
    public final static int TASK_OSESEND             = _OSE+3;
    public final static int TASK_OSEINI             = _OSE+4;
    public final static int TASK_OSEMOD             = _OSE+5;
    public final static int TASK_OSERUL             = _OSE+6;
    public final static int TASK_OSERECV             = _OSE+7;
    // Writing:
    public final static int _WRITESEG = lev1*7/10;
    /**
     * The write ops take whole millions 71 and 72 inside the 70,000,000 write group.
     */
    public final static int TASK_MEHWRITE     = lev3*71;
    public final static int TASK_MEHDELETE     = lev3*72;
    // Writing:
    // Post Proc:
    public final static int _POSTOSE = lev1*8/10;
    /**
     * This is 79,999,999, one below _POSTOSE (80,000,000), so it closes the write group from
     * _WRITESEG (70,000,000). The highest write code is TASK_ZxxDELETE at 72,421,000.
     */
    public final static int _WRITESEG_END = 79999999; // Kludge for recording perf WRITESEG for all layers;
    /**
     * These are 80,000,002 to 80,000,004; offset 1 above _POSTOSE is unused.
     */
    public final static int TASK_MEHCOMMIT     = _POSTOSE+2;
    public final static int TASK_MEHROLLBACK     = _POSTOSE+3;
    public final static int TASK_PREPRESP         = _POSTOSE+4;


  // ----- Container sub-task hierarchy:
  // ------Use REQ prefix for requestor, used in persist, and PROC prefix for pool/background handling.

/*          Components will function like a vcn block TST on the wire.
              If atomic, combo calls such as merger then the optional question
              is trivial query for segment type required, can optimise that time

  Read: session/table data first.
  Write: as a job, bunch up, melee and microburst, it is usually required as a single pass (inner group)
  So can associate the job with a requestor, so the unit is the old SCC tran. Name it tran but is a pool sub task
  In reality it would as all the unit ops are for the same purpose, and linked.

  So the purpose is also the relative agging, either to get removed from DB if pool or action required if requestor.
  Also the properties for the task may be associated with the purpose as well, it was the tran type before
  (counters, morphs, heuristics).
 */
    // Generic Handling: shared subtasks used within parent threads.
    public final static int _PPSSTART            = 6*lev1;

    /**
     * Each queue family below owns a block of 10*lev3 above _PPSSTART (600,000,000), with fixed
     * offsets. +0 is Wait, +1 the task, +2 Sec, +3 the MARK_..MAX, +4 SafSrc, +5 SafDst and +6 the
     * persist toggle. Alert spans 610,000,000 to 616,000,000 and DataLog 620,000,000 to
     * 626,000,000. Autosaf fills only +0, +1, +3 and +6 of its 650,000,000 block.
     */
    public final static int TASK_POSTPROCESSWAIT        = _PPSSTART+1;
    public final static int TASK_POSTPROCESS       = _PPSSTART+2;
    public final static int TASK_PPQWAIT       = _PPSSTART+3;
    /**
     * TASK_PPQ and MARK_PPQMAX keep the +3 of TASK_PPQWAIT, giving 601,000,003 and 602,000,003.
     * The families below instead sit on whole millions.
     */
    public final static int TASK_PPQ      = _PPSSTART+3+lev3;
    public final static int MARK_PPQMAX   = _PPSSTART+3+lev3*2;
    public final static int TASK_ALERTWAIT        = _PPSSTART+10*lev3;
    public final static int TASK_ALERT       = _PPSSTART+11*lev3;
    public final static int TASK_ALERTSEC    = _PPSSTART+12*lev3;
    public final static int MARK_ALERTMAX    = _PPSSTART+13*lev3;
    public final static int TASK_ALERTSAFSRC    = _PPSSTART+14*lev3;
    public final static int TASK_ALERTSAFDST    = _PPSSTART+15*lev3;

    /**
     * The TASK_BOOL_..._PERSIST codes are task codes inside their queue block (616,000,000 here),
     * not BOOLPROP codes. BOOLPROP codes start at 900,000,000, and TASK_BOOL_PERSISTREQ sits even
     * lower at 10,000,033.
     */
    public final static int TASK_BOOL_ALERT_PERSIST  =  _PPSSTART+16*lev3;
    public final static int TASK_DATALOGWAIT    = _PPSSTART+20*lev3;
    public final static int TASK_DATALOG   = _PPSSTART+21*lev3;
    public final static int TASK_DATALOGSEC   = _PPSSTART+22*lev3;
    public final static int MARK_DATALOGMAX   = _PPSSTART+23*lev3;
    public final static int TASK_DATALOGSAFSRC    = _PPSSTART+24*lev3;
    public final static int TASK_DATALOGSAFDST    = _PPSSTART+25*lev3;

    public final static int TASK_BOOL_DATALOG_PERSIST  =  _PPSSTART+26*lev3;

    public final static int TASK_OBDEWAIT        = _PPSSTART+30*lev3;
    public final static int TASK_OBDE   = _PPSSTART+31*lev3;
    public final static int TASK_OBDESEC    = _PPSSTART+32*lev3;
    public final static int MARK_OBDEMAX    = _PPSSTART+33*lev3;
    public final static int TASK_OBDESAFSRC    = _PPSSTART+34*lev3;
    public final static int TASK_OBDESAFDST    = _PPSSTART+35*lev3;

    public final static int TASK_BOOL_OBDE_PERSIST  =  _PPSSTART+36*lev3;

    public final static int TASK_DATASUMWAIT            = _PPSSTART+40*lev3;
    public final static int TASK_DATASUM       = _PPSSTART+41*lev3;
    public final static int TASK_DATASUMSEC       = _PPSSTART+42*lev3;
    public final static int MARK_DATASUMMAX       = _PPSSTART+43*lev3;
    public final static int TASK_DATASUMSAFSRC    = _PPSSTART+44*lev3;
    public final static int TASK_DATASUMSAFDST    = _PPSSTART+45*lev3;

    public final static int TASK_BOOL_DATSUM_PERSIST  =  _PPSSTART+46*lev3;


    public final static int TASK_AUTOSAFWAIT        = _PPSSTART+50*lev3;
    public final static int TASK_AUTOSAF     = _PPSSTART+51*lev3;

    public final static int MARK_AUTOSAFMAX     = _PPSSTART+53*lev3;

    public final static int TASK_AUTOSAF_PERSIST  =  _PPSSTART+56*lev3;

    // Extension: added to the seg types to get better granularity of readers, which are quest specific
    // so we can tie in counts etc. NB the subA is a further extension, 3 sub tasks for VSeg by driver id
    public final static int TASK_MEHREADV            = TASK_MEHREAD+1*lev4;
    /**
     * The lev4 digit picks 1 for V, 2 for Z, 3 for L and 4 for the generic Seg code, e.g.
     * TASK_MEHREADV is 31,100,000 and TASK_SEGREAD is 31,400,000. Insert, select, write and delete
     * have no 3 (L) entry.
     */
    public final static int TASK_MEHREADZ            = TASK_MEHREAD+2*lev4;
    public final static int TASK_MEHREADL            = TASK_MEHREAD+3*lev4;
    public final static int TASK_SEGREAD             = TASK_MEHREAD+4*lev4;
    public final static int TASK_MEHCOUNTV           = TASK_MEHCOUNT+1*lev4;
    public final static int TASK_MEHCOUNTZ           = TASK_MEHCOUNT+2*lev4;
    public final static int TASK_MEHCOUNTL           = TASK_MEHCOUNT+3*lev4;
    public final static int TASK_SEGCOUNT            = TASK_MEHCOUNT+4*lev4;
    public final static int TASK_MEHINSERTV          = TASK_MEHINSERT+1*lev4;
    public final static int TASK_MEHINSERTZ          = TASK_MEHINSERT+2*lev4;
    public final static int TASK_SEGINSERT           = TASK_MEHINSERT+4*lev4;
    public final static int TASK_MEHSELECTV          = TASK_MEHSELECT+1*lev4;
    public final static int TASK_MEHSELECTZ          = TASK_MEHSELECT+2*lev4;
    public final static int TASK_SEGSELECT           = TASK_MEHSELECT+4*lev4;
    // ANother idea is to add seg names in as the special group, and reader is special subcode tacked onto segment, giving a group by issue.
    // Not doing it or issue warning, so throwing in some seg codes... might add fields on class. Need to assess current combinations.
    // Based on assessment of seg keys, e.g. 4 drivers in Vehicle...

  public final static int TASK_MEHREADVK           = TASK_MEHREADK+1*lev4;
  public final static int TASK_MEHREADZK           = TASK_MEHREADK+2*lev4;
  public final static int TASK_MEHREADLK           = TASK_MEHREADK+3*lev4;
  public final static int TASK_SEGREADK            = TASK_MEHREADK+4*lev4;
  public final static int TASK_MEHCOUNTVK          = TASK_MEHCOUNTK+1*lev4;
  public final static int TASK_MEHCOUNTZK          = TASK_MEHCOUNTK+2*lev4;
  public final static int TASK_MEHCOUNTLK          = TASK_MEHCOUNTK+3*lev4;
  public final static int TASK_SEGCOUNTK           = TASK_MEHCOUNTK+4*lev4;
  public final static int TASK_MEHINSERTVK         = TASK_MEHINSERTK+1*lev4;
  public final static int TASK_MEHINSERTZK         = TASK_MEHINSERTK+2*lev4;
  public final static int TASK_SEGINSERTK          = TASK_MEHINSERTK+4*lev4;
  public final static int TASK_MEHSELECTVK         = TASK_MEHSELECTK+1*lev4;
  public final static int TASK_MEHSELECTZK         = TASK_MEHSELECTK+2*lev4;
  public final static int TASK_SEGSELECTK          = TASK_MEHSELECTK+4*lev4;

    public final static int TASK_MEHWRITEV          = TASK_MEHWRITE+1*lev4;
    public final static int TASK_MEHWRITEZ          = TASK_MEHWRITE+2*lev4;
    public final static int TASK_SEGWRITE           = TASK_MEHWRITE+4*lev4;
    public final static int TASK_MEHDELETEV         = TASK_MEHDELETE+1*lev4;
    public final static int TASK_MEHDELETEZ          = TASK_MEHDELETE+2*lev4;
    public final static int TASK_SEGDELETE           = TASK_MEHDELETE+4*lev4;


    /**
     * Under each generic Seg code, the lev5 digit repeats 1, 2, 3 for V, Z, L: TASK_VREAD is
     * 31,410,000 and TASK_LREAD is 31,430,000. These differ from TASK_MEHREADV (31,100,000) even
     * though both carry a V.
     */
    public final static int TASK_VREAD            = TASK_SEGREAD+1*lev5;
    public final static int TASK_ZREAD            = TASK_SEGREAD+2*lev5;
    public final static int TASK_LREAD           = TASK_SEGREAD+3*lev5;

    public final static int TASK_VCOUNT           = TASK_SEGCOUNT+1*lev5;
    public final static int TASK_ZCOUNT           = TASK_SEGCOUNT+2*lev5;
    public final static int TASK_LCOUNT          = TASK_SEGCOUNT+3*lev5;


    public final static int TASK_VINSERT          = TASK_SEGINSERT+1*lev5;
    public final static int TASK_ZINSERT          = TASK_SEGINSERT+2*lev5;

    public final static int TASK_VSELECT          = TASK_SEGSELECT+1*lev5;
    public final static int TASK_ZSELECT          = TASK_SEGSELECT+2*lev5;


    public final static int TASK_VREADK            = TASK_SEGREADK+1*lev5;
    public final static int TASK_ZREADK            = TASK_SEGREADK+2*lev5;
    public final static int TASK_LREADK           = TASK_SEGREADK+3*lev5;


    public final static int TASK_VCOUNTK          = TASK_SEGCOUNTK+1*lev5;
    public final static int TASK_ZCOUNTK          = TASK_SEGCOUNTK+2*lev5;
    public final static int TASK_LCOUNTK         = TASK_SEGCOUNTK+3*lev5;

    public final static int TASK_VINSERTK         = TASK_SEGINSERTK+1*lev5;
    public final static int TASK_ZINSERTK         = TASK_SEGINSERTK+2*lev5;

    public final static int TASK_VSELECTK         = TASK_SEGSELECTK+1*lev5;
    public final static int TASK_ZSELECTK         = TASK_SEGSELECTK+2*lev5;


    public final static int TASK_VWRITE          = TASK_SEGWRITE+1*lev5;
    public final static int TASK_ZWRITE          = TASK_SEGWRITE+2*lev5;

    public final static int TASK_VDELETE          = TASK_SEGDELETE+1*lev5;
    public final static int TASK_ZDELETE          = TASK_SEGDELETE+2*lev5;


    /**
     * The lev6 digit adds the xx level, so TASK_VxxREAD is 31,411,000. The deepest extension adds
     * at most 4*lev4 + 3*lev5 + 1*lev6 = 431,000 to its op code, so it never crosses into the next
     * op's million.
     */
    public final static int TASK_VxxREAD            = TASK_VREAD+1*lev6;
    public final static int TASK_ZxxREAD            = TASK_ZREAD+1*lev6;
    public final static int TASK_LxxREAD           = TASK_LREAD+1*lev6;

    public final static int TASK_VxxCOUNT           = TASK_VCOUNT+1*lev6;
    public final static int TASK_ZxxCOUNT           = TASK_ZCOUNT+1*lev6;
    public final static int TASK_LxxCOUNT          = TASK_LCOUNT+1*lev6;


    public final static int TASK_VxxINSERT          = TASK_VINSERT+1*lev6;
    public final static int TASK_ZxxINSERT          = TASK_ZINSERT+1*lev6;

    public final static int TASK_VxxSELECT          = TASK_VSELECT+1*lev6;
    public final static int TASK_ZxxSELECT          = TASK_ZSELECT+1*lev6;


    public final static int TASK_VxxREADK            = TASK_VREADK+1*lev6;
    public final static int TASK_ZxxREADK            = TASK_ZREADK+1*lev6;
    public final static int TASK_LxxREADK           = TASK_LREADK+1*lev6;


    public final static int TASK_VxxCOUNTK          = TASK_VCOUNTK+1*lev6;
    public final static int TASK_ZxxCOUNTK          = TASK_ZCOUNTK+1*lev6;
    public final static int TASK_LxxCOUNTK         = TASK_LCOUNTK+1*lev6;

    public final static int TASK_VxxINSERTK         = TASK_VINSERTK+1*lev6;
    public final static int TASK_ZxxINSERTK         = TASK_ZINSERTK+1*lev6;

    public final static int TASK_VxxSELECTK         = TASK_VSELECTK+1*lev6;
    public final static int TASK_ZxxSELECTK         = TASK_ZSELECTK+1*lev6;

    public final static int TASK_VxxWRITE          = TASK_VWRITE+1*lev6;
    public final static int TASK_ZxxWRITE          = TASK_ZWRITE+1*lev6;

    public final static int TASK_VxxDELETE          = TASK_VDELETE+1*lev6;
    public final static int TASK_ZxxDELETE          = TASK_ZDELETE+1*lev6;



  /**
   * This is 700,000,000: above every task code here, the highest being TASK_AUTOSAF_PERSIST at
   * 656,000,000, and below PROP_START at 800,000,000. Task codes must stay under it, and property
   * codes start above it.
   */
  public final static int TASK_FILTERMAX         = lev1*7;
// Props also need to be unique, but when persisted, for limited length (30 char, columns in core sas) will be in various forms, e.g. 1234
   public final static int PROP_START        = lev1 * 8;

   // boolean props need some special treatment, do them on 9 ranges.
   public final static int BOOLPROP_START = lev1 * 9;
   /**
    * Boolean properties hang off BOOLPROP_START (900,000,000). Public toggles start at
    * 910,000,000, with measures at 911,000,000, performance at 912,000,000 and misc at 913,000,000
    * nested inside by lev3. Trace toggles start at 920,000,000. Each nested group has 999,999
    * offsets before it runs into the next.
    */
   public final static int BOOLPROP_PUBLIC_START = lev1*9+1*lev2; // public settable properties
   public final static int BOOLPROP_TRACE_START = lev1*9+2*lev2;   // trace pearls
   public final static int BOOLPROP_MEAS_START = BOOLPROP_PUBLIC_START+1*lev3;   // measurment cube, counters facts etc
   public final static int BOOLPROP_PERF_START = BOOLPROP_PUBLIC_START+2*lev3;   // performance cube? entries etc
   public final static int BOOLPROP_MISC_START = BOOLPROP_PUBLIC_START+3*lev3;   // miscellaneous toggles

    /**
     * BOOLPROP_METRICS takes offset 15 even though it is written first. Offsets 1 to 11 are used
     * and 12 to 14 are free, so a new measure toggle must skip 15.
     */
    public final static int BOOLPROP_METRICS = BOOLPROP_MEAS_START+15;   // turn on all metrics
    public final static int BOOLPROP_MEAS = BOOLPROP_MEAS_START+1;   // Measurements: on/off toggle.
    public final static int BOOLPROP_TRANCOUNTS = BOOLPROP_MEAS_START+2;   // Tran fact containing fact table
    public final static int BOOLPROP_MEASPERSEGTYPE = BOOLPROP_MEAS_START+3;   //  record counters
    public final static int BOOLPROP_MEASPERSEG = BOOLPROP_MEAS_START+4;   //  additional counters
    public final static int BOOLPROP_MEASPERORGV = BOOLPROP_MEAS_START+5;       // Vehicle
    public final static int BOOLPROP_MEASPERORGZ = BOOLPROP_MEAS_START+6;       // Driver
    public final static int BOOLPROP_MEASPERORGL = BOOLPROP_MEAS_START+7;       // Location
    public final static int BOOLPROP_MEASTRANDET = BOOLPROP_MEAS_START+8;       // Portfolio
    public final static int BOOLPROP_MEASSCOREDET = BOOLPROP_MEAS_START+9;          // incremental stats on times
    public final static int BOOLPROP_MEASPERCONN = BOOLPROP_MEAS_START+10;
    public final static int BOOLPROP_MEASCOMPRESSION = BOOLPROP_MEAS_START+11;

    /**
     * This is the only performance toggle, at offset 2 (912,000,002).
     */
    public final static int BOOLPROP_USETHREADMONITOR = BOOLPROP_PERF_START+2;
    // Trace pearls, with the latest naming convention single namespace: those suffixed _NAME are easier reading cognative wise.

    public final static int BOOLPROP_TRACEPARAM = BOOLPROP_TRACE_START+1;
    /**
     * Trace offsets run from 1 to 22, with 9, 10 and 15 unused.
     */
    public final static int BOOLPROP_TRACEINIT = BOOLPROP_TRACE_START+2;
    public final static int BOOLPROP_TRACETHREADLIFE = BOOLPROP_TRACE_START+3;
  public final static int BOOLPROP_TRACESAS = BOOLPROP_TRACE_START+4;
     public final static int BOOLPROP_TRACESASADMIN = BOOLPROP_TRACE_START+5;
  public final static int BOOLPROP_TRACEPP = BOOLPROP_TRACE_START+6; // deprecated: TRACEFILTER
  public final static int BOOLPROP_TRACEPARSER = BOOLPROP_TRACE_START+7;
  public final static int BOOLPROP_TRACEVSEGBYTES = BOOLPROP_TRACE_START+8;

  public final static int BOOLPROP_TRACEINSTANCE = BOOLPROP_TRACE_START+11;
  public final static int BOOLPROP_TRACERECOVERY = BOOLPROP_TRACE_START+12;
   public final static int BOOLPROP_TRACEMETADATA = BOOLPROP_TRACE_START+13;
  public final static int BOOLPROP_TRACEBYTESONERROR = BOOLPROP_TRACE_START+14;
  public final static int BOOLPROP_TRACEERRHANDL = BOOLPROP_TRACE_START+16;
  public final static int BOOLPROP_TRACEERRINST = BOOLPROP_TRACE_START+17;
  public final static int BOOLPROP_TRACEOSE = BOOLPROP_TRACE_START+18;
  public final static int BOOLPROP_TRACEMSGOPENCLOS = BOOLPROP_TRACE_START+19;
  public final static int BOOLPROP_TRACEDBOPENCLOS = BOOLPROP_TRACE_START+20;
  public final static int BOOLPROP_TRACEMETAIO = BOOLPROP_TRACE_START+21;
  public final static int BOOLPROP_TRACECONSOLE = BOOLPROP_TRACE_START+22;



    /**
     * Misc toggles use offsets 1 to 20 with no gaps, so the next one is BOOLPROP_MISC_START+21
     * (913,000,021).
     */
    public final static int BOOLPROP_AUTOSTARTCONNECTOR = BOOLPROP_MISC_START+1;
    public final static int BOOLPROP_VERBOSEREPORTS = BOOLPROP_MISC_START+2;
    public final static int BOOLPROP_LOGSTACKTRACE = BOOLPROP_MISC_START+3;
    public final static int BOOLPROP_LOGINSTANCE = BOOLPROP_MISC_START+4;
    public final static int BOOLPROP_STUBSASSOCKET = BOOLPROP_MISC_START+5;
    public final static int BOOLPROP_AUTOSTOPCONNECTOR = BOOLPROP_MISC_START+6;
    public final static int BOOLPROP_MULTIRECORDSELV = BOOLPROP_MISC_START+7;
    public final static int BOOLPROP_MULTIRECORDSELZ = BOOLPROP_MISC_START+8;
    public final static int BOOLPROP_TRANIDTRANSLATE = BOOLPROP_MISC_START+9;
    public final static int BOOLPROP_BLANKKEYFIELDS = BOOLPROP_MISC_START+10;
    public final static int BOOLPROP_MAINTTRAN = BOOLPROP_MISC_START+11;
   public final static int BOOLPROP_LOGPERFDATA = BOOLPROP_MISC_START+12;
   public final static int BOOLPROP_SETRQOTRANTIME = BOOLPROP_MISC_START+13;
   public final static int BOOLPROP_COUNTALLERRORS = BOOLPROP_MISC_START+14;
   public final static int BOOLPROP_MULTIRECORDSELUNIONV = BOOLPROP_MISC_START+15;
   public final static int BOOLPROP_MULTIRECORDSELUNIONZ = BOOLPROP_MISC_START+16;
   public final static int BOOLPROP_LOGPERFDATAPERTRAN = BOOLPROP_MISC_START+17;
   public final static int BOOLPROP_PROVIDESTUBSEGS = BOOLPROP_MISC_START+18;
   public final static int BOOLPROP_MASKFIELDVALUES = BOOLPROP_MISC_START+19;
   public final static int BOOLPROP_SUSPENDOUTPUT = BOOLPROP_MISC_START+20;
   // NOTE: check for change of range! note needs to be unique across groups.



  // Sub Tasks codes: recomended to maintain these in hex as reviewing in logs.
  public static final String TASK_TRANSACTION_CODE = "1000";


  /**
   * The four-digit code strings are a separate scheme from the int codes. TASK_SYNC is
   * 200,000,000, but TASK_SYNC_CODE is "0001".
   */
  public static final String TASK_SYNC_CODE = "0001";
  public static final String TASK_ASYNC_CODE = "0002";
  public static final String TASK_BATCH_CODE = "0003";
  public static final String TASK_CMD_CODE = "0004"; // Including requestor

  public static final String TASK_MSGRECV_CODE = "0005";
  public static final String TASK_MSGPROC_CODE = "0006";

  public static final String TASK_TRANWAIT_CODE = "0007"; // Message aging

  public static final String TASK_MSGSEND_CODE = "0008";
  public static final String TASK_TRANPOOL_CODE = "0009";

  public static final String TASK_TRANREQ_CODE = "0010"; // Stub orientated, like a transaction on the wire but its attached subtasks are various legs, and commit operations

  public static final String TASK_OSE_CODE = "0011"; // Getting a score

  public static final String TASK_OSEK_CODE = "0012"; // Resolving a key
  public static final String TASK_TRANPOST_CODE = "0013";

  public static final String TASK_BAR_CODE = "0014";
  public static final String TASK_POSTPROC_CODE = "0015";

  public static final String TASK_PARSEREQ_CODE = "0020";
  public static final String TASK_PREPREQ_CODE = "0021";

  public static final String TASK_PREPRESP_CODE = "0022";
  public static final String TASK_SENDRESP_CODE = "0022";



  public static final String TASK_MEHCONN_CODE = "0100"; // For trans
  public static final String TASK_MEHREAD_CODE = "0101";   // For pool
  public static final String TASK_MEHSELECT_CODE = "0102";   // For pool
  public static final String TASK_MEHINSERT_CODE = "0103";   // For pool
  /**
   * Keyed read, select and insert codes are their plain codes plus 10 ("0101" becomes "0111").
   * Keyed count instead uses "0109", beside plain count at "0108".
   */
  public static final String TASK_MEHREADK_CODE = "0111";   // For pool
  public static final String TASK_MEHSELECTK_CODE = "0112";   // For pool
  public static final String TASK_MEHINSERTK_CODE = "0113";   // For pool

  public static final String TASK_MEHWRITE_CODE = "0104";
  public static final String TASK_MEHCOMMIT_CODE = "0105"; // For tran
  public static final String TASK_MEHROLLBACK_CODE = "0106"; // For tran
  public static final String TASK_MEHDELETE_CODE = "0107";
    public static final String TASK_MEHCOUNT_CODE = "0108";   // For pool
  public static final String TASK_MEHCOUNTK_CODE = "0109";   // For pool
  public static final String TASK_METADATA_CODE = "0110"; // For tran

  public static final String TASK_PPROC_CODE = "0200";

  public static final String TASK_ALERT_CODE = "0300";
  /**
   * Every queue family keeps one pattern: a base of "0n00", Sec at +20 and SafSrc at +40. Alert,
   * for example, is "0300", "0320" and "0340".
   */
  public static final String TASK_ALERTSEC_CODE = "0320";
  public static final String TASK_ALERTSAFSRC_CODE = "0340"; // nothing yet defined as a source for it

  public static final String TASK_DATALOG_CODE = "0400";
  public static final String TASK_DATALOGSEC_CODE = "0420";
  public static final String TASK_DATALOGSAFSRC_CODE = "0440";

  public static final String TASK_OBDE_CODE = "0500"; // out of bands
  public static final String TASK_OBDESEC_CODE = "0520";
  public static final String TASK_OBDESAFSRC_CODE = "0540";

  public static final String TASK_DATASUM_CODE = "0600";
  public static final String TASK_DATASUMSEC_CODE = "0620";
  public static final String TASK_DATASUMSAFSRC_CODE = "0640";

  public static final String TASK_AUTOSAF_CODE = "0700";

// Task Booleans.
// Could be bare of code block on the slot
// Could be bit coded.
  public static final String BOOL_CODE = "BOOL";
  public static final String BOOL_LABEL = "BOOL";



    // WART: May move to properties intro table once get meta-data fully integrated:
    // But these are all the statical builds, not for flexing at runtime against segment changes.


 //     Task Labels.

   public static final String TASK_MEHCONN_NAME = "MehConnect";
   public static final String TASK_MEHGETTRANID_NAME = "MehGetId";
   public static final String TASK_MEHCOMMIT_NAME = "MehCommit";
   public static final String TASK_MEHROLLBACK_NAME = "MehRollback";
   public static final String TASK_MEHSELECT_NAME = "MehSelect";
   public static final String TASK_MEHSELECT_LABEL = "MEH Select";
   public static final String TASK_MEHINSERT_NAME = "MehInsert";
   public static final String TASK_MEHINSERT_LABEL = "MEH Insert";

  /**
   * Keyed variants mark themselves with a trailing 2 in the text, not a K: "MehSelect2", "MEH
   * Read2", and "Read2" and "Insert2" further down.
   */
  public static final String TASK_MEHSELECTK_NAME = "MehSelect2";
  public static final String TASK_MEHSELECTK_LABEL = "MEH Select2";
  public static final String TASK_MEHINSERTK_NAME = "MehInsert2";
  public static final String TASK_MEHINSERTK_LABEL = "MEH Insert2";

   public static final String TASK_MEHREAD_NAME = "MehRead";
   public static final String TASK_MEHREAD_LABEL = "MEH Read";

  public static final String TASK_MEHCOUNT_NAME = "MehCount";
  public static final String TASK_MEHCOUNT_LABEL = "Meh Count";
  public static final String TASK_MEHREADRBACK_NAME = "MehReadRollback";
   public static final String TASK_MEHREADK_NAME = "MehRead2";
   public static final String TASK_MEHREADK_LABEL = "MEH Read2";

  public static final String TASK_MEHCOUNTK_NAME = "MehCount2";
  public static final String TASK_MEHCOUNTK_LABEL = "Meh Count2";
   public static final String TASK_MEHREADRBACKK_NAME = "MehRead2Rollback";

   public static final String TASK_OSE_NAME = "Score";
   public static final String TASK_OSEK_NAME = "ResolveKey";
   public static final String TASK_OSEK_LABEL = "Resolve Key";

   public static final String TASK_MEHWRITE_NAME = "MehWrite";
   public static final String TASK_MEHWRITE_LABEL = "MEH Write";
   public static final String TASK_MEHDELETE_NAME = "MehDelete";
   public static final String TASK_MEHDELETE_LABEL = "MEH Delete";
   // transaction morphs:
   public static final String TASK_AUTOSAF_NAME = "AutoSafQ";
   public static final String TASK_ALERT_NAME = "AlertQ";
   public static final String TASK_DATALOG_NAME = "LogQ";
   public static final String TASK_OBDE_NAME = "ObdeQ";
   public static final String TASK_DATASUM_NAME = "SumQ";

    public static final String TASK_SEG_NAME = "Seg";
    public static final String TASK_Vnn_NAME = "VnnSeg";
    public static final String TASK_Znn_NAME = "ZnnSeg";
    public static final String TASK_Lnn_NAME = "LnnSeg";
    public static final String TASK_xxxREAD_NAME = "Read";
    public static final String TASK_xxxREADK_NAME = "Read2";
    public static final String TASK_xxxWRITE_NAME = "Write";
    public static final String TASK_xxxDELETE_NAME = "Delete";
    public static final String TASK_xxxINSERT_NAME = "Insert";
    public static final String TASK_xxxINSERTK_NAME = "Insert2";
    public static final String TASK_xxxSELECT_NAME = "Select";
    public static final String TASK_xxxSELECTK_NAME = "Select2";
  public static final String TASK_xxxCOUNT_NAME = "Count";
  public static final String TASK_xxxCOUNTK_NAME = "Count2";

   public static final String TASK_POSTPROCESS_NAME = "PostProcQ";
   public static final String TASK_POSTPROCESS_LABEL = "PPQ";
   public static final String TASK_SYNC_NAME = "Input";
   public static final String TASK_ASYNC_NAME = "InputSaf";
   public static final String TASK_BATCH_NAME = "InputBatch";
   public static final String TASK_CMD_NAME = "Command";


// BARE TASKS


// Other idea:
// Just create an array of strings, fill in one active at a time, and dump at time request.
// That's ideal, make do for now.
  public static final String BOOLBARE_SEGSINONETABLEV_NAME = "SegsOneTableV"; // Just use the Props labels!
  public static final String BOOLBARE_SEGSINONETABLEZ_NAME = "SegsOneTableZ"; // Just use the Props labels!
  public static final String BOOLBARE_SETRQOTRANTIME_NAME = "Setrqo_proc_utc_datetime"; // Just use the Props labels! but reverse true false confusing.
  public static final String BOOLBARE_STARTREADERS_NAME = "StartReaders"; // Just use the Props labels!
  public static final String BOOLBARE_STARTCOMMAND_NAME = "StartCommand"; // Just use the Props labels!
  public static final String BOOLBARE_MERGEACCUM_NAME = "MergeAccumForMetrics"; // Just use the Props labels!




  // BOOL tasks were as bare booleans used as bit coded tasks. New order is that labels will come first
  // first, as another use is connector control.


  // Note: some toggles are enabled (1) when host prop disabled (0).

  public static final String BOOLPROP_METRICS_NAME = "Metrics"; // Just use the Props labels!
  public static final String BOOLPROP_MEAS_NAME = "Meas"; // Just use the Props labels!
  public static final String BOOLPROP_MEASPERCONN_NAME = "MeasPerConn"; // Just use the Props labels!
  public static final String BOOLPROP_MEASCOMPRESSION_NAME = "MeasCompression"; // Just use the Props labels!
  public static final String BOOLPROP_MEASPERSEG_NAME = "MeasPerSeg"; // Just use the Props labels!
  public static final String BOOLPROP_MEASPERORGZ_NAME = "MeasPerOrgZ"; // Just use the Props labels!
  public static final String BOOLPROP_MEASPERORGV_NAME = "MeasPerOrgV"; // Just use the Props labels!
  public static final String BOOLPROP_MEASPERORGL_NAME = "MeasPerOrgL"; // Just use the Props labels!
  public static final String BOOLPROP_MEASPERSEGTYPE_NAME = "MeasPerSegType"; // Just use the Props labels!
  public static final String BOOLPROP_MEASTRANDET_NAME = "MeasTranDet"; // Just use the Props labels!
  public static final String BOOLPROP_MEASSCOREDET_NAME = "MeasScoreDet"; // Just use the Props labels!
  public static final String BOOLPROP_TRANCOUNTS_NAME = "TranCounts"; // Just use the Props labels!

  public static final String BOOLPROP_LOGINSTANCE_NAME = "LogInstance"; // Just use the Props labels!
  public static final String BOOLPROP_LOGSTACKTRACE_NAME = "LogStackTrace"; // Just use the Props labels!
  public static final String BOOLPROP_LOGPERFDATA_NAME = "LogPerfData"; // Just use the Props labels!
  public static final String BOOLPROP_LOGPERFDATAPERTRAN_NAME = "LogPerfDataPerTran"; // Just use the Props labels!

  /**
   * The name is "ThreadMonitor" while its label is "Use Thread Monitor". The two strings are not
   * interchangeable.
   */
  public static final String BOOLPROP_USETHREADMONITOR_NAME = "ThreadMonitor"; // Just use the Props labels!
  public static final String BOOLPROP_STUBSASSOCKET_NAME = "StubSASSocket"; // Just use the Props labels!

  public static final String BOOLPROP_TRACEPARAM_NAME = "TraceParam"; // Just use the Props labels!
  public static final String BOOLPROP_TRACEINIT_NAME = "TraceInit"; // Just use the Props labels!
  public static final String BOOLPROP_TRACETHREADLIFE_NAME = "TraceThreadLife"; // Just use the Props labels!
  /**
   * The text does not repeat the constant's name. BOOLPROP_TRACESAS_NAME holds "TraceScoreIO" and
   * BOOLPROP_TRACEOSE_NAME holds "TraceScore", so looking up these settings needs these strings.
   */
  public static final String BOOLPROP_TRACESAS_NAME = "TraceScoreIO"; // Just use the Props labels!
    public static final String BOOLPROP_TRACESASADMIN_NAME = "TraceScoreAdmin"; // Just use the Props labels!

    public static final String BOOLPROP_TRACEPARSER_NAME = "TraceParser"; // Just use the Props labels!

  public static final String BOOLPROP_TRACEPP_NAME = "TracePostProc"; // Just use the Props labels!

  public static final String BOOLPROP_TRACEVSEGBYTES_NAME = "TraceVSegBytes"; // Just use the Props labels!
  public static final String BOOLPROP_TRACEBYTESONERROR_NAME = "TraceErrorBytes"; // Just use the Props labels!
  public static final String BOOLPROP_TRACECARD_NAME = "TraceCard"; // Just use the Props labels!
  public static final String BOOLPROP_TRACEACCT_NAME = "TraceAcct"; // Just use the Props labels!

  public static final String BOOLPROP_TRACEINSTANCE_NAME = "TraceInstance"; // Just use the Props labels!
  public static final String BOOLPROP_TRACERECOVERY_NAME = "TraceRecovery"; // Just use the Props labels!
   public static final String BOOLPROP_TRACEMETADATA_NAME = "TraceMeta"; // Just use the Props labels!
  public static final String BOOLPROP_TRACEMETAIO_NAME = "TraceMetaIO";
  public static final String BOOLPROP_TRACEERRHANDL_NAME = "TraceErrorHandling";
  public static final String BOOLPROP_TRACEERRINST_NAME = "TraceErrorInstance";
  public static final String BOOLPROP_TRACEOSE_NAME = "TraceScore";
  public static final String BOOLPROP_TRACECONSOLE_NAME = "TraceConsole";

/**
 * These two names drop the TRACE of their int constants, BOOLPROP_TRACEMSGOPENCLOS and
 * BOOLPROP_TRACEDBOPENCLOS, so pair them by the OPENCLOS part.
 */
public static final String BOOLPROP_MSGOPENCLOS_NAME = "TraceMsgOpen";
public static final String BOOLPROP_DBOPENCLOS_NAME = "TraceDbOpen";

  public static final String BOOLPROP_TRACEMQREQUEST_NAME = "TraceMqRequest";
  public static final String BOOLPROP_TRACEMQRESPONSE_NAME = "TraceMqResponse";
  public static final String BOOLPROP_VERIFYMQREQUEST_NAME = "VerifyMqRequest";

    public  final static String BOOLPROP_AUTOSTARTCONNECTOR_NAME = "AutoStartConnector";

    public  final static String BOOLPROP_AUTOSTOPCONNECTOR_NAME = "AutoStopConnector";

   public  final static String BOOLPROP_COUNTALLERRORS_NAME = "CountAllErrors";

   public  final static String BOOLPROP_VERBOSEREPORTS_NAME = "VerboseReports";
    public  final static String BOOLPROP_MULTIRECORDSELV_NAME = "MultiRecordSelectV";
    public  final static String BOOLPROP_MULTIRECORDSELZ_NAME = "MultiRecordSelectZ";
    public  final static String BOOLPROP_MULTIRECORDSELUNIONV_NAME = "MultiRecordSelectUnionV";
    public  final static String BOOLPROP_MULTIRECORDSELUNIONZ_NAME = "MultiRecordSelectUnionZ";


    public  final static String BOOLPROP_BLANKKEYFIELDS_NAME = "BlankKeyFields";
    public  final static String BOOLPROP_MAINTTRAN_NAME = "MaintTran";
    /**
     * The text reverses the constant's word order: BOOLPROP_TRANIDTRANSLATE_NAME holds
     * "TranslateTranId".
     */
    public  final static String BOOLPROP_TRANIDTRANSLATE_NAME = "TranslateTranId";

    public  final static String BOOLPROP_PROVIDESTUBSEGS_NAME = "ProvideStubSegs";
    public  final static String BOOLPROP_MASKFIELDVALUES_NAME = "MaskFieldValues";
    public  final static String BOOLPROP_SUSPENDOUTPUT_NAME = "SuspendOutput";




  /**
   * Labels are spaced forms of the _NAME strings, but a few words differ. BOOLPROP_TRACEPP_NAME is
   * "TracePostProc" while its label reads "Trace Post Processor".
   */
  public static final String BOOLPROP_METRICS_LABEL = "Metrics"; // Just use the Props labels!
  public static final String BOOLPROP_MEAS_LABEL = "Meas"; // Just use the Props labels!
  public static final String BOOLPROP_MEASPERCONN_LABEL = "Meas Per Conn"; // Just use the Props labels!
  public static final String BOOLPROP_MEASCOMPRESSION_LABEL = "Meas Compression"; // Just use the Props labels!
  public static final String BOOLPROP_MEASPERSEG_LABEL = "Meas Per Seg"; // Just use the Props labels!
  public static final String BOOLPROP_MEASPERORGZ_LABEL = "Meas Per Org Z"; // Just use the Props labels!
  public static final String BOOLPROP_MEASPERORGV_LABEL = "Meas Per Org V"; // Just use the Props labels!
  public static final String BOOLPROP_MEASPERORGL_LABEL = "Meas Per Org L"; // Just use the Props labels!
  public static final String BOOLPROP_MEASPERSEGTYPE_LABEL = "Meas Per Seg Type"; // Just use the Props labels!
  public static final String BOOLPROP_TRANCOUNTS_LABEL = "Tran Counts"; // Just use the Props labels!
  public static final String BOOLPROP_LOGINSTANCE_LABEL = "Log Instance"; // Just use the Props labels!
  public static final String BOOLPROP_LOGSTACKTRACE_LABEL = "Log Stack Trace"; // Just use the Props labels!
  public static final String BOOLPROP_LOGPERFDATA_LABEL = "Log Perf Data"; // Just use the Props labels!

  public static final String BOOLPROP_USETHREADMONITOR_LABEL = "Use Thread Monitor"; // Just use the Props labels!


  public static final String BOOLPROP_TRACEPARAM_LABEL = "Trace Param"; // Just use the Props labels!
  public static final String BOOLPROP_TRACEINIT_LABEL = "Trace Init"; // Just use the Props labels!
  public static final String BOOLPROP_TRACETHREADLIFE_LABEL = "Trace Thread Life"; // Just use the Props labels!
  public static final String BOOLPROP_TRACESAS_LABEL = "Trace Score IO"; // Just use the Props labels!
  public static final String BOOLPROP_TRACEPARSER_LABEL = "Trace Parser"; // Just use the Props labels!
  public static final String BOOLPROP_TRACEPP_LABEL = "Trace Post Processor"; // Just use the Props labels!
   public static final String BOOLPROP_TRACEVSEGBYTES_LABEL = "Trace VSeg Bytes"; // Just use the Props labels!
  public static final String BOOLPROP_TRACEBYTESONERROR_LABEL = "Trace Error Bytes"; // Just use the Props labels!
  public static final String BOOLPROP_TRACECARD_LABEL = "Trace Card"; // Just use the Props labels!
  public static final String BOOLPROP_TRACEACCT_LABEL = "Trace Acct"; // Just use the Props labels!
  public static final String BOOLPROP_TRACEINSTANCE_LABEL = "Trace Instance"; // Just use the Props labels!
  public static final String BOOLPROP_TRACERECOVERY_LABEL = "Trace Recovery"; // Just use the Props labels!
   public static final String BOOLPROP_TRACEMETADATA_LABEL = "Trace Meta"; // Just use the Props labels!
  public static final String BOOLPROP_TRACEERRHANDL_LABEL = "Trace Error Handling"; // Just use the Props labels!
  public static final String BOOLPROP_TRACEERRINST_LABEL = "Trace Error Instance"; // Just use the Props labels!
  public static final String BOOLPROP_TRACEOSE_LABEL = "Trace Score";
public static final String BOOLPROP_MSGOPENCLOS_LABEL = "Trace Msg Open";
public static final String BOOLPROP_DBOPENCLOS_LABEL = "Trace Db Open";

  public static final String BOOLPROP_TRACEMQREQUEST_LABEL = "Trace Mq Request";
  public static final String BOOLPROP_TRACEMQRESPONSE_LABEL = "Trace Mq Response";
  public static final String BOOLPROP_VERIFYMQREQUEST_LABEL = "Verify Mq Request";

  public  final static String BOOLPROP_AUTOSTARTCONNECTOR_LABEL = "Auto Start Connector";

  public  final static String BOOLPROP_VERBOSEREPORTS_LABEL = "Verbose Reports";
  public  final static String BOOLPROP_MULTIRECORDSELV_LABEL = "Multi Record Select V";
  public  final static String BOOLPROP_MULTIRECORDSELZ_LABEL = "Multi Record Select Z";

  public  final static String BOOLPROP_TRANIDSITEPREFIX_LABEL = "Tran Id Schema Prefix";
  public  final static String BOOLPROP_BLANKKEYFIELDS_LABEL = "Blank Key Fields";
  public  final static String BOOLPROP_MAINTTRAN_LABEL = "Maint Tran";
  public  final static String BOOLPROP_TRANIDTRANSLATE_LABEL = "Translate Tran Id";


}
