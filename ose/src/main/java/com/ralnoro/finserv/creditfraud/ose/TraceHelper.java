/*
 * Supplies fixed-width text labels and static helpers that write one trace line per call to a
 * log4j Logger at INFO level. Callers pass one of the public String constants as the desc or head
 * argument. Each helper joins that label with a value, a length, a hex dump, or the toString of a
 * context, measurement, message or parser object, and sends the result to the caller's Logger. The
 * class holds no mutable state: every field is a final constant and every method is static, so the
 * helpers need no setup and no particular call order.
 */
package com.ralnoro.finserv.creditfraud.ose;

import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorMessage;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionContext;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionMeas;

import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 * All members are static, so callers use the class name directly. A trace line is the label
 * followed by a variable part that the helper appends.
 */
public class TraceHelper {

	/**
	 * Thirteen characters: a space, eleven dashes and a space. traceHeading puts it before the
	 * description, and in two overloads also after it, to frame headings in the log.
	 */
	private static final String SHORTDASHBAR    = " ----------- ";
	/**
	 * These labels are space-padded to 13 characters, the width of SHORTDASHBAR. When one is
	 * passed to trace(LOGGER, desc, x), the appended value therefore starts in the same column on
	 * every line.
	 */
	public static final String SHORTDOTBAR      = " . . . . . . ";
	/**
	 * A blank label of the same 13-character width, so a continuation line lines up with the
	 * values of the lines above it.
	 */
	public static final String INDENT           = "             ";
	public static final String CALLING          = "     calling ";
	public static final String RETURNING        = "   returning ";
	public static final String PARSED           = "      parsed ";
	public static final String PRESETTRANID     = "presettranid ";
	public static final String PRETRANSLATEID   = " translateid ";
	public static final String SETTRANID        = "  set tranid ";

	// segment types
	public static final String SEGDEFHEAD         = "    seg stub ";
	public static final String SEGDEFCO           = "      co seg ";
	public static final String SEGDEFMO           = "      mo seg ";
	public static final String SEGPARSALLOCSEG    = "   alloc seg ";
	public static final String SEGPARSTRSEG       = "   trunc seg ";
	public static final String SEGPARSTRSEGFND    = "found verseg ";
	public static final String SEGPARSTRSEGFOR    = "   found for ";
	public static final String SEGPARSGETFLD      = " get fld val ";
	public static final String SEGPARSSETFLD      = " set fld val ";
	public static final String SEGPARSSETMEHKEY   = " set meh key ";
	public static final String SEGPARSBLOBREAD    = " readingblob ";
	public static final String SEGPARSBLOBWRITE   = " writingblob ";

	// tran prepare
	public static final String TPPREPARING          = "  start prep ";
	public static final String TPPREPARINGDONE      = " finish prep ";
	public static final String TPBUILDSEG           = "   build seg ";
	public static final String TPSBSBUILDKEY        = "bld comp key ";
	public static final String TPBSHASNOKEY         = "  has no key ";
	public static final String TPBHASSIMPKEY        = "has simp key ";
	public static final String TPBHASCOMPKEY        = "has comp key ";
	public static final String TPBHASNONONSTUB      = "  has no def ";
	public static final String TPBSHASNODATA        = " has no data ";
	public static final String TPSBHASMODEL         = "   has model ";
	public static final String TPGETMEHKEYTRAN      = "get tran key ";
	public static final String TPDELETESEGSO        = "del seg sord ";
	public static final String TPARSSERIAL          = " serializing ";
	public static final String TPARSESERIALIZED     = "  serialized ";
	public static final String TPARSEFOUNDSEG       = "   found seg ";

	public static final String TPUSEMEHORG          = " use meh org ";
	public static final String TPUSETRANORG         = "use tran org ";

	// tran process scoring
	public static final String TPCURRSEGS       = "    curr seg ";
	public static final String TPSETRANDIG      = "set rand dig ";
	public static final String TPSETRANDIGFLDVAL= "val for hash ";
	public static final String TPSETRANDIGPRESET= "has rand dig ";
	public static final String TPSETRANDIGCOMP  = "comp randdig ";
	public static final String TPSETMODELPKG    = "set modelpkg ";
	// choose champion or challenger
	public static final String TPCHFOUNDCHAMP   = " found champ ";
	public static final String TPCHFOUNDCHALL   = " found chall ";
	public static final String TPCHNOCHAMP      = " no champion ";
	public static final String TPCHNOCHALL      = " no challeng ";
	public static final String TPCHNOMODEL      = "    no model ";
	public static final String TPCHCHOOSE       = " choose chch ";
	public static final String TPCHSPLITFLD     = "    splitfld ";
	public static final String TPCHNOSPLITFLD   = " no splitfld ";
	public static final String TPCHSPLITFLDVAL  = "     fld val ";
	public static final String TPCHUSECHAMP     = "   use champ ";
	public static final String TPCHUSECHALL     = "   use chall ";
	public static final String TPCHUSINGMMODEL  = " using model ";
	public static final String TPMODELSEG       = "   model seg ";
	/**
	 * Same text as SETTRANID, so log lines written with either label read identically.
	 */
	public static final String TPSETTRANID    = "  set tranid ";
	public static final String TPGETTRANID    = "  get tranid ";


	/**
	 * Labels for reads and key resolution before and after the main step. The K variants are the
	 * key-resolution counterparts of POSTOSE, POSTREAD and PREOSE.
	 */
	public static final String POSTOSE     = "    post ose ";
	public static final String POSTOSEIDCHK = "ose id check ";
	public static final String POSTREAD    = "   post read ";
	public static final String PREOSE      = "     pre ose ";
	public static final String POSTOSEK    = " post keyres ";
	public static final String POSTREADK   = "  post read2 ";
	public static final String PREOSEK     = "  pre keyres ";
	public static final String PREPARED    = "    prepared ";
	public static final String UPDATED     = "     updated ";

	public static final String PREPODR     = " prepare odr ";
	public static final String WROTE       = "       wrote ";
	public static final String QUEUEING    = "    queueing ";
	public static final String SENDING     = "     sending ";
	public static final String RECEIVED    = "    received ";

	// database actions
	public static final String DBCLOSING    = "  db closing ";
	public static final String DBCONRECOVRERING ="  dbreconnOK ";
	public static final String DBCONRETRYING = "   db reconn ";
	public static final String DBOPENING    = "  db opening ";
	public static final String DBOPENED     = "   db opened ";
	public static final String DBROLLBACK      = " db rollback ";
	public static final String DBROLLBACKOK    = "dbrollbackOK ";
	public static final String DBROLLBACKRETRY = "db rerolback ";
	public static final String DBROLLBACKRETRYOK = "dbrrolbackOK ";

	// MEH reads
	public static final String MEHREADGETTRANID     = " got tran id ";
	public static final String MEHREADGETTINGROWS   = "    get rows ";
	public static final String MEHREADGETTINGROWSK  = "  get rows k ";
	public static final String MEHFINDSEG           = "    find row ";
	public static final String MEHFINDSEGK          = "  find row k ";
	public static final String MEHREADINSPRE        = "preinsrt stb ";
	public static final String MEHREADINS           = "  insert stb ";
	public static final String MEHREADSEGS          = "   read segs ";
	public static final String MEHREADSEG           = "    read seg ";
	public static final String MEHREADSTUB          = "    read stb ";
	public static final String MEHSEGSIZECHG        = " len chg seg ";
	public static final String MEHSELSEGS           = " select segs ";
	public static final String MEHSELSEG            = "  select seg ";
	public static final String MEHSELSTUB           = "  select stb ";
	// MEH reads (complex key)
	public static final String MEHREADINSK          = " insert stb2 ";
	public static final String MEHREADSEGSK         = "  read segs2 ";
	public static final String MEHSELSEGSK          = "select segs2 ";
	public static final String MEHREADSEGK          = "   read seg2 ";
	public static final String MEHREADSTUBK         = "   read stb2 ";
	public static final String MEHSEGSIZECHGK       = "len chg seg2 ";
	public static final String MEHSELSEGK           = " select seg2 ";
	public static final String MEHSELSTUBK          = " select stb2 ";

	// MEH writes
	public static final String MEHUPGRADED     = " upgrade seg ";
	public static final String MEHWRITECHK     = "   write chk ";
	public static final String MEHWRITESEG     = "   write seg ";
	public static final String MEHDELETESEG    = "  delete seg ";

	// MEH workflow
	public static final String MEHCOMMITTRAN   = "  committing ";
	public static final String MEHROLLBACK     = " rollingback ";
	public static final String MEHROLLBACKQ    = " rollingbckQ ";
	public static final String MEHDNXTRAN      = "  maint tran ";
	public static final String MEHDNXTRANDONE  = "  maint done ";
	public static final String MEHSEL          = "  meh select ";
	public static final String MEHDEL          = "  meh delete ";
	public static final String MEHUPD          = "  meh update ";
	public static final String MEHINS          = "  meh insert ";
	public static final String MEHPREPSEL      = " prep select ";
	public static final String MEHPREPDEL      = " prep delete ";
	public static final String MEHPREPUPD      = " prep update ";
	public static final String MEHPREPINS      = " prep insert ";
	public static final String MEHPREPMULTSEG  = " prpmltsgsel ";

	public static final String MEHGETROWVALUES  = "get row vals ";

	// messaging actions
	public static final String MSGIOREADBYTESLEN  = "  ioread len ";
	public static final String MSGIOREADBYTES     = "  ioread buf ";
	public static final String MSGIOREADERROR     = "ioreaderrbuf ";
	public static final String MSGIOREADERRORLEN  = "ioreaderrlen ";
	public static final String MSGIOREADERRORCODE = "ioreaderrcod ";
	public static final String MSGIOREADERRORINF  = "ioreaderrinf ";

	/**
	 * Connection, client/server creation and queue lifecycle labels for the messaging layer.
	 */
	public static final String MSGACCEPTED    = "    accepted ";
	public static final String MSGALREADYCLOSED = "alrdy closed ";
	public static final String MSGCLOSEDBYPEER  = " peer closed ";
	public static final String MSGCLOSING     = "     closing ";
	public static final String MSGCLOSED      = "      closed ";
	public static final String MSGCONNECTING  = "  connecting ";
	public static final String MSGCONNECTED   = "   connected ";
	public static final String MSGINIT        = "    msg init ";
	public static final String MSGCREATEDCL   = "   creat cli ";
	public static final String MSGCREATINGCL  = "creating cli ";
	public static final String MSGCREATEDSRV  = "   creat srv ";
	public static final String MSGCREATINGSRV = "creating srv ";
	public static final String MSGLISTENING   = "   listening ";
	public static final String MSGQCLOSE      = "   closing Q ";
	public static final String MSGQCREATE     = "  creating Q ";
	public static final String MSGQOPEN       = "   opening Q ";
	public static final String MSGUSEPARAMS   = "using params ";


	/**
	 * Socket creation, accept and connect labels. The "st" and "fi" texts mark the start and
	 * finish of the same operation.
	 */
	public static final String SOCKCREATSOCKANY = "sockcreatany ";
	public static final String SOCKCREATSOCKSPEC = "sockcreatspc ";
	public static final String SOCKCREATEDFIN   = "sock created ";
	public static final String SOCKLISTENING    = " sock listen ";
	public static final String SOCKACCEPTST     = "sock accp st ";
	public static final String SOCKACCEPTFIN    = "sock accp fi ";
	public static final String SOCKCONNECTING   = "   sock conn ";
	public static final String SOCKCONNECTST    = "sock conn st ";
	public static final String SOCKCONNECTFIN   = "sock conn fi ";
	public static final String SOCKBINDING      = "sock binding ";

	// options
	public static final String SOCKSETPERFPREFS    = "set perfpref ";
	public static final String SOCKSETACCEPTTO     = "set acceptto ";
	public static final String SOCKSETRECEIVETO    = "set receivto ";
	public static final String SOCKSETSENDBUFSIZ   = "set sendbsiz ";
	public static final String SOCKSETRECVBUFSIZ   = "set recvbsiz ";
	public static final String SOCKSETNDELAY       = "set no delay ";

	// post processor actions
	public static final String PPFORALERT        = "   for alert ";
	public static final String PPCOPY            = "     copying ";
	public static final String PPFORLOG          = " for datalog ";
	public static final String PPFOROBDE         = "    for obde ";
	public static final String PPFORSUM          = " for datasum ";
	public static final String PPAPPPING         = "    app ping ";
	public static final String PPHANDLING        = "    handling ";
	public static final String PPNOFILT          = "  no filters ";
	public static final String PPNOLOG           = " not logging ";
	public static final String PPNOTQUALIFIES    = " not qualify ";
	public static final String PPNONEQUALIFY     = "NONE qualify ";
	public static final String PPFILTER          = "      filter ";
	public static final String PPPOSTEDTO        = "   posted to ";
	public static final String PPNOTPOSTEDTO     = "    rejected ";
	public static final String PPQUALIFIES       = "   qualifies ";
	/**
	 * Same text as QUEUEING, so both produce identical log output.
	 */
	public static final String PPQUEUEING        = "    queueing ";
	public static final String PPRECEIVED        = "    recieved ";

	// receiver actions
	public static final String RCVPING           = "   recv ping ";
	public static final String RCVREQUEST        = "    recv req ";
	public static final String RCVRESPONSE       = "   recv resp ";
	public static final String RCVRESPONSEWAIT   = "waitfor resp ";
	public static final String RECVRESPONSENOT    = "no recv resp ";

	// sender actions
	public static final String SNDPING           = "   send ping ";
	public static final String SNDREQUEST        = "    send req ";
	public static final String SNDRESPONSE       = "   send resp ";
	public static final String SNDRESPONSENOT    = "no send resp ";
	public static final String SNDRESPALREADY    = "resp wassent ";

	// managers
	public static final String TRANPROCDONE1      = " tran done 1 ";
	public static final String TRANPROCDONE2      = " tran done 2 ";
	public static final String TRANPROCDONE3      = " tran done 3 ";
	public static final String TRANPROCNOWAIT1    = "no waitcmd 1 ";
	public static final String TRANPROCWAIT1      = " wait resp 1 ";
	public static final String TRANPROCWAIT2      = " wait resp 2 ";
	public static final String TRANPROCWAIT3      = " wait resp 3 ";
	public static final String TRANAPIREJECTING   = "  API Reject ";
	public static final String TRANAPITIMEOUT     = " API Timeout ";
	public static final String TRANSAFTIMEOUT     = " SAF Timeout ";
	public static final String TRANAPIRETRYING    = "   API Retry ";
	public static final String TRANFAIL           = " failed tran ";
	public static final String TRANRETRYFAIL      = "retry failed ";
	public static final String TRANNOTRETRYING    = "noretry tran ";
	public static final String TRANRECOVERING     = "recover tran ";
	public static final String TRANRETRYING       = "  retry tran ";
	public static final String TRANPREPRECOVER    = "recover prep ";
	public static final String TRANPREPRETRYING   = "  retry prep ";

	/**
	 * Unlike the padded labels, these two are full phrases with only a trailing space before
	 * whatever the caller appends.
	 */
	public static final String MSGCCURMAXEX           = "concurrent connection max exceeded ";
	public static final String MSGCTOTMAXEX           = "connection max exceeded ";

	// listener stuffs
	public static final String MSGNONEWCONN           = "refusing new connections ";
	/**
	 * Both listener and processor stopping labels carry the same text "stopping ", so the logged
	 * text alone does not show which one stopped.
	 */
	public static final String MSGLISTENERSTOPPING    = "stopping ";
	public static final String MSGPROCESSORSTOPPING    = "stopping ";
	public static final String MSGPROCESSORSTOPPINGPAUSED    = "stopping thread for pause ";
	public static final String MSGLISTENERISINITIALIZING    = "Listener is initializing ";
	public static final String MSGLISTENERISRUNNING    = "Listener is running ";
	/**
	 * Thread lifecycle labels, each 24 characters wide. They start with "+ +" for start-side
	 * events, "- -" for end-side events and "! !" for interruption, which makes them easy to scan
	 * in a busy log.
	 */
	public static final String THREADRUNNING    = "+ + thread running + +  ";
	public static final String THREADCALLING    = "+ + calling + + + + + + ";
	public static final String THREADCREATING    = "+ +  thread created + + ";
	public static final String THREADDONERUNNING = "- - thread done running ";
	public static final String THREADEXITING     = "- - thread exit - - - - ";
	public static final String THREADINTERRUPT   = "! ! thread interupted ! ";
	public static final String THREADRETURNING   = "- - callable returning  ";



	// transaction processor, step by step

	public static final String TRCHEAD_WAITFORREQUEST    = "STEP  0: Waiting for request --------";
	public static final String TRCHEAD_PARSETRAN           = "STEP  1: Parsing transaction --------";
	public static final String TRCHEAD_PREPARETRAN         = "STEP  2: Preparing segments ---------";
	public static final String TRCHEAD_READMEH             = "STEP  3: Reading MEH ----------------";
	public static final String TRCHEAD_SCOREK              = "STEP 3a: Resolving Complex Keys -----";
	public static final String TRCHEAD_READMEHK            = "STEP 3b: Reading MEH (Complex Keys)--";
	public static final String TRCHEAD_SCORE               = "STEP  4: Scoring transaction --------";
	public static final String TRCHEAD_WRITEMEH            = "STEP  5: Writing MEH ----------------";
	public static final String TRCHEAD_UPDATERTNSEGS       = "STEP  6: Updating SMH, SRP ----------";
	public static final String TRCHEAD_QUEUINGFORPP        = "STEP  8: Queuing for post processing ";
	public static final String TRCHEAD_SENDTRANRESPONSE    = "STEP  7: Sending response -----------";
	public static final String TRCHEAD_CHECKINGQUEUE       = "STEP  9: PPController qualifing -----";
	public static final String TRCHEAD_PPHANDLE            = "Step 10: PostProcessor handling -----";

	/**
	 * Parser phase headings, also 37 characters wide, for example "Parsing transaction" plus a
	 * space and 17 dashes.
	 */
	public final static String TRCPARSEER_PARSING              = "Parsing transaction -----------------";
	public final static String TRCPARSEER_SERIALIZING          = "Serializing transaction -------------";
	public final static String TRCPARSEER_PREPAREFORSCORE      = "Preparing transaction for score -----";

	// resources and properties
	public static final String RES_NOTFOUND    = "   not found resource ";
	public static final String RES_READING     = "     reading resource ";
	public static final String RES_READ        = "        read resource ";
	public static final String RES_READNOT     = "    not read resource ";

	/**
	 * Property-loading labels. These two are not padded to a common width.
	 */
	public static final String PROP_USINGPARAMS	= "       using params ";
	public static final String PROP_LOADORGS		= "        orgs ";


	/**
	 * Builds the suffix that marks a retried or re-prepared pass. Reprep comes first, then Retry,
	 * then one space. For example (true, true) gives "ReprepRetry ", (true, false) gives "Retry ",
	 * and (false, false) gives just " ". The result is never empty.
	 */
	public static String getRRString(boolean isRetry, boolean isReprep) {
		StringBuilder sb = new StringBuilder();
		if (isReprep) {
			sb.append("Reprep");
		}
		if (isRetry) {
			sb.append("Retry");
		}
		sb.append(" ");
		return sb.toString();
	}

	/**
	 * Logs the label unchanged. The Logger must not be null, since info is called on it directly;
	 * the same holds for every helper here.
	 */
	public static void trace(Logger LOGGER, String desc) {
		LOGGER.info(desc);
	}

	/**
	 * Logs label and value with nothing between them, relying on the label's padded trailing
	 * space. For example PARSED plus "X" gives "      parsed X".
	 */
	public static void  trace(Logger LOGGER, String desc, String x) {
		LOGGER.info(desc +  x);
	}


	/**
	 * Logs the label, a space and the number, for example MSGIOREADBYTESLEN with 42 gives "
	 * ioread len  42": two spaces, because the label already ends in one.
	 */
	public static void traceMsg(Logger LOGGER, String desc, int len) {
		StringBuilder sb = new StringBuilder();

		sb.append(desc);
		sb.append(" ");
		sb.append(len);
		LOGGER.info(sb.toString());
	}


	/**
	 * Hex-dumps the whole array by delegating with offset 0 and the full length. A null buffer
	 * writes nothing at all, unlike the five-argument overload.
	 */
	public static void traceMsg(Logger LOGGER, String desc, byte[] buff) {
		if (buff != null)
			traceMsg(LOGGER, desc, buff, 0, buff.length);
	}

	/**
	 * Logs the label, then the array length, then a hex dump of the slice from offset for len
	 * bytes. The printed count is buff.length even when only part of the array is dumped, so a
	 * 100-byte array with offset 10 and len 5 shows 100 followed by five bytes of hex.
	 */
	public static void  traceMsg(Logger LOGGER, String desc, byte[] buff, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		sb.append(desc);
		// With a null buffer only the label is logged; no length or hex is appended.
		if (buff != null) {
			sb.append(" ");
			sb.append(buff.length);
			sb.append(" ");
			sb.append(ByteUtils.toHex(buff, offset, len));
		}
		LOGGER.info(sb.toString());
	}

	/**
	 * Appends the context's toString directly after the label. The context must not be null, since
	 * toString is called on it.
	 */
	public static void  traceContext(Logger LOGGER, TransactionContext ctx, String desc) {
		LOGGER.info(desc + ctx.toString());
	}

	/**
	 * Frames the description with SHORTDASHBAR on both sides, giving for example " -----------
	 * Scoring ----------- ".
	 */
	public static void  traceHeading(Logger LOGGER, String desc) {
		LOGGER.info(SHORTDASHBAR + desc + SHORTDASHBAR);
	}

    /**
     * Like the two-argument heading, but with the retry/reprep suffix before the closing bar. With
     * isRetry only and desc "Scoring", the pieces are bar, "Scoring", " ", "Retry ", " ", bar.
     * That leaves three spaces between "Retry" and the bar's leading space.
     */
    public static void traceHeading(Logger LOGGER, String desc, boolean isRetry, boolean isReprep) {
        StringBuilder sb = new StringBuilder();
        sb.append(SHORTDASHBAR);
        sb.append(desc);
        sb.append(" ");
		// getRRString always ends with a space, so with neither flag set this step and the next
		// add three spaces in a row after the description.
		sb.append(getRRString(isRetry, isReprep));
		sb.append(" ");
        sb.append(SHORTDASHBAR);

        LOGGER.info(sb.toString());
    }

	/**
	 * Opens with SHORTDASHBAR but has no closing bar, so the extra value x can trail at the end of
	 * the line.
	 */
	public static void  traceHeading(Logger LOGGER, String desc, String x) {
		LOGGER.info(SHORTDASHBAR + desc + " " + x);
	}

    /**
     * Adds the value and then the retry/reprep suffix, again with no closing bar. The line
     * therefore ends in getRRString's trailing space.
     */
    public static void traceHeading(Logger LOGGER, String desc, String x, boolean isRetry, boolean isReprep) {
        StringBuilder sb = new StringBuilder();
        sb.append(SHORTDASHBAR);
        sb.append(desc);
        sb.append(" ");
        sb.append(x);
        sb.append(" ");
		sb.append(getRRString(isRetry, isReprep));

        LOGGER.info(sb.toString());
    }

	/**
	 * Appends the measurement's toString after the label. The measurement must not be null.
	 */
	public static void  traceMeas(Logger LOGGER, TransactionMeas meas, String desc) {
		LOGGER.info(desc + meas.toString());
	}

	/**
	 * Logs only the message length followed by " bytes ", not its content. Use the Charset
	 * overload for a dump.
	 */
	public static void  traceMessage(Logger LOGGER, OseMessage bmsg, String desc) {
		LOGGER.info(desc + bmsg.getLength() + " bytes ");
	}

	/**
	 * Hands the label and character encoding to the message's own logHex, which writes to the
	 * given Logger. Nothing is logged here directly.
	 */
	public static void  traceMessage(Logger LOGGER, OseMessage bmsg, Charset charEnc, String desc) {
		bmsg.logHex(LOGGER, desc,charEnc);
	}

	/**
	 * Traces the segments of the message's parser through traceSegments, which also covers a null
	 * parser.
	 */
	public static void  traceProcessorMessage(Logger LOGGER, ProcessorMessage pmsg,  String desc) {
		traceSegments(LOGGER, pmsg.getParser(), desc);
	}

	/**
	 * Builds head, acronym, a space, desc, a space, a name/value pair for the variable field
	 * length, and then the segment's toString. The segment must not be null.
	 */
	public static void  traceSegment(Logger LOGGER, SegmentParser segp, String head, String desc) {
		StringBuilder sb = new StringBuilder();
		sb.append(head);
		sb. append(segp.getAcronym());
		sb.append(" ");
		sb.append(desc);
		sb.append(" ");
		// StringHelper.toStringNameVal formats the datalen pair. The segment's own toString
		// follows right after it, with no separator added here.
		sb.append(StringHelper.toStringNameVal("datalen", segp.getVariableFieldLength()));
		sb.append(segp.toString());

		LOGGER.info(sb.toString());
	}

	/**
	 * Logs the parser's full toString after the label. When the parser is null, it logs the label
	 * followed by " parser is null" instead of failing.
	 */
	public static void  traceSegments(Logger LOGGER, TransactionParser tranp, String desc) {
		String segs = "";
		if (tranp != null) {
			segs = tranp.toString();
			LOGGER.info(desc + segs);
		} else {
			LOGGER.info(desc + " parser is null");
		}
	}
	/**
	 * Same as traceSegments but uses toStringSegments, the parser's segment-level rendering, with
	 * the same fallback text for a null parser.
	 */
	public static void  traceSegmentsResponse(Logger LOGGER, TransactionParser tranp, String desc) {
		String segs = "";
		if (tranp != null) {
			segs = tranp.toStringSegments();
			LOGGER.info(desc + segs);
		} else {
			LOGGER.info(desc + " parser is null");
		}
	}

}
