package com.ralnoro.finserv.creditfraud.ose;

/**
 * Contains the error, warning and informational codes for OSE runtime Use the
 * right most 4 digits for a broad groupings of codes
 */
public interface OseErrorCodes {

    /*
     * ------------------------------------
     * The following Report Type values are used when reporting the telemetry for actions (eg transactions)
     * These apply to use in fileds in OseMetadataImpl and OseMetric (both externally and internally within the system)
     * -------------------------------------
     */
    // "S" = on-Demand Sync (on-Demand includes services, if they ever come to fruition. Thus, more generic tag still meant for on-demand)
    static final String RQ_OD_PR_SYNC = "S";

    // "A" = on-Demand Async
    static final String RQ_OD_PR_ASYNC = "A";

    // "Y" = Batch Async
    static final String RQ_BAT_PR_ASYNC = "Y";

    // "T" = on-Demand Time-out
    static final String RQ_OD_PR_TO = "T";

    // "F" = SAF (immediate send)
    static final String PR_SAF = "F";

    /*
     * ------------------------------------
     * The following are used for SMH : Runtime
     * -------------------------------------
     */
    /// SMH : Runtime : SMH Return Codes
    // None
    static final String SMH_RTN_CODE_NONE = "";

    // OK
    static final String SMH_RTN_CODE_OK = "00";

    // Retry transaction
    static final String SMH_RTN_CODE_RETRY = "04";

    // Warning
    static final String SMH_RTN_CODE_WARN = "04";

    // Database Retry
    static final String SMH_RTN_CODE_DBRETRY = "04";

    // Reject transaction
    static final String SMH_RTN_CODE_REJECT = "12";

    /** Happy Path success */
    public static final String INFO_NONE = "0000";

    /** Determining the encoding */
    public static final String INFO_DETERMINEENCODING = "0001";

    /** Getting a field general */
    public static final String INFO_GETFLD = "0002";

    /** Putting a field */
    public static final String INFO_PUTFLD = "0003";

    /** Parsing */
    public static final String INFO_PARSE = "0004";

    /** Preparing */
    public static final String INFO_PREPARE = "0005";

    /** General database update information */
    public static final String UPDATEINFO = "0006";

    /** General database insert information */
    public static final String INSERTINFO = "0007";

    /** General database selection information */
    public static final String SELECTINFO = "0008";

    /** General database delete information */
    public static final String DELETEINFO = "0009";

    /** General database prepare information */
    public static final String PREPAREINFO = "0010";

    /** General database read information */
    public static final String READINFO = "0011";

    /** Getting the from-values */
    public static final String INFO_DNXFLD_GET = "0012";

    /** The from-value was empty */
    public static final String INFO_DNXFLD_EMPTY = "0013";

    /** The from-value was invalid */
    public static final String INFO_DNXFLD_INVALID = "0014";

    /** Before initialising the DNX process */
    public static final String INFO_DNXINIT = "0015";

    /** Before the cache is purged */
    public static final String INFO_DNXPURGE = "0016";

    /** Before making a DNX copy */
    public static final String INFO_DNXCOPY = "0017";

    /** Before making a DNX move */
    public static final String INFO_DNXMOVE = "0018";

    /** General information - stuff wanted in normal situations */
    public static final String INFO_NORM = "0020";

    /** General information - although retrying */
    public static final String INFO_NORM_RETRY = "0021";

    /** Repreparing, random reason */
    public static final String INFO_REPREP = "0022";

    /** Repreparing as a result of a retry situation */
    public static final String INFO_REPREP_RETRY = "0023";

    /*
     * ------------------------------------
     * runtime : telemetry (5200 - 5299)
     * -------------------------------------
     */
    /**
     * no reason since the API call will set the smh return code of the action
     * of repreparing
     */
    public static final String SMH_REASON_NONE = INFO_NONE;

    /** Happy Path success */
    public static final String E5200 = "5200";

    /** Happy Path success, and sas has been shutdown */
    public static final String E5201 = "5201";

    /** Input Queue processed */
    public static final String E5202 = "5202";

    /** API call placed the message on the Async queue */
    public static final String ERR_QUEUEDFORASYNC = "5203";

    /** API failed, log the failure in the SAF table */
    public static final String E5204 = "5204";

    /** Attempted to place the msg in the SAF table, but it timed out */
    public static final String ERR_SAFTIMEOUT = "5205";

    /** API call's response timed out (API call sent to SAS instance) */
    public static final String E5207 = "5207";

    /** debugging purposes */
    public static final String E5212 = "5212";

    /** debugging purposes */
    public static final String E5213 = "5213";

    /** debugging purposes */
    public static final String E5217 = "5217";

    /** debugging purposes */
    public static final String E5218 = "5218";

    /** API call has timed out waiting for a remote to process and return */
    public static final String ERR_APITIMEOUT = "5220";

    /**
     * API Call has timedout waiting on the replyQ from OmrServer (at the
     * remote)
     */
    public static final String E5221 = "5221";

    /** debugging purposes */
    public static final String E5224 = "5224";

    /** debugging purposes */
    public static final String E5225 = "5225";

    /** debugging purposes */
    public static final String E5226 = "5226";

    /** debugging purposes */
    public static final String E5227 = "5227";

    /** transaction interrupted, timed-out and unable to join */
    public static final String ERR_MSG_TRANINTERRUPTED_TO = "5229";

    /** debugging purposes */
    public static final String E5232 = "5232";

    /** message queue requeued the transaction */
    public static final String E5233 = "5233";

    /** transaction has exceeded number of allowed retries */
    public static final String ERR_PLO_TRANMAX_EXCEEDED = "5281";

    /** exceeded number of retries, placed in auto-recovery */
    public static final String ERR_PLO_TRANMAX_RECOV = "5282";

    /** unable to add msg to OSE queue, no msg age available */
    public static final String ERR_PLO_NOMSGAGEAVAILABLE = "5297";

    /** Ran out of SAF Queues when an Message Q wanted one */
    public static final String ERR_PLO_NOSAFQUEUEFORAUTOSAF = "5298";

    /** There aren't enough PPQueues to service the metrics reporting */
    public static final String ERR_PLO_NOPPQFORMETRICS = "5299";

    /**
     * fatal exception in the API Call waiting for message on OmrServer's
     * Response queue
     */
    public static final String ERR_APIFATALOVERFLOW = "5301";

    /** fatal exception in the API Call waiting for message on OmrServer's */
    public static final String ERR_APIFATALOVERFLOW2 = "5302";

    /** fatal exception in API submitting transaction to a SAS instance */
    public static final String ERR_APIFATALSUBMIT = "5303";

    /** fatal exception in API waiting for response from OmrServer */
    public static final String ERR_APIFATALGET = "5304";

    /** API to SAS exeucte() (processing response) threw exception */
    public static final String ERR_MSG_EXECUTEEX = "5305";

    /**
     * API to SAS exeucte() (processing response) timed out try to cancel MQ
     * job
     */
    public static final String ERR_MSG_EXECUTEEX_TO = "5306";

    /** API to SAS exeucte() (processing response) cancelled for some reason */
    public static final String ERR_MSG_TRANCANCELLED = "5307";

    /** API exceute (processing response) timed out, unable to cancel */
    public static final String ERR_MSG_TRANCANCELLED_TO = "5308";

    /** API Transaction interrupted and an error creating a socket occured */
    public static final String ERR_MSG_TRANINTERRUPTED = "5309";

    /** Thread was interrupted (whilst doing, what though?) */
    public static final String ERR_INTERRUPTED = "5310";

    /** OmrConnector was blocked waiting for socket message from SasEx */
    public static final String ERR_MSG_EXECUTEEX_TO2 = "5311";

    /** API was null on receipt */
    public static final String ERR_MSG_NULLREQUESTRECEIVED = "5312";

    /** Application server threw exception at server when receiving request */
    public static final String ERR_MSG_RECVERR = "5313";

    /**
     * Application server threw an exception at the server when sending a reply
     */
    public static final String ERR_MSG_SENDREPLYERR = "5314";

    /** API thread threw exception at remote and didn't clean up cancelled job */
    public static final String ERR_MSG_TRANCANCELLED_TO2 = "5315";

    /**
     * API thread interrupted for some reason and timed out waiting to
     * eventually do this
     */
    public static final String ERR_MSG_TRANINTERRUPTED_TO2 = "5316";

    /**
     * API thread interrupted at remote for some reason and timed out waiting to
     * eventually do this
     */
    public static final String ERR_MSG_TRANINTERRUPTED_CANTCANCELL_TO2 = "5317";

    /** transaction rolled back */
    public static final String ERR_MSG_ROLLBACK = "5318";

    /**
     * No meta found for transaction code, org name and version when executing
     * decision
     */
    public static final String ERR_API_NOODRMETA = "5319";

    /** Warning AUTOSAF ON, Queue has low amount remaining, SAF Manager off */
    public static final String ERR_PLO_AUTOSAFQUEUEOVERLOAD = "5320";

    /** Insufficient configured queues ready to receive responses */
    public static final String ERR_PLO_NOMETAFORSMHRESPREQ = "5321";

    /** no SMHResponseRequired queue assigned for request */
    public static final String ERR_PLO_NOSMHDEFFORSMHRESPREQ = "5322";

    /** no RRR Proc Indicator Metadata found for queue name */
    public static final String ERR_PLO_NOMETAFORRRRPROCIND = "5323";

    /** no RRR Result Defs found for queue name */
    public static final String ERR_PLO_NORRRDEFFORPROCIND = "5324";

    /** unable to get an MEHConnection */
    public static final String ERR_PLO_CANTMEHCONNECT = "5325";

    /** getMetadata found instance of a old meta/getMetadata function */
    public static final String ERR_CMD_GETMETANOTIMPL = "5327";

    /** unable to send getMetadata reply, check settings */
    public static final String ERR_CMD_GETMETACANTSEND = "5328";

    /** unable to send a Ping reply message, check settings */
    public static final String ERR_CMD_PONGCANTSEND = "5330";

    // DNX Error Codes need to be defined where the exception is thrown

    /**
     * Exception thrown when setting data up, don't know how we could recover
     * from this one with each missing property
     */
    public static final String ERR_TP_PARSEDNOBYTES = "5331";

    /**
     * Exception thrown from Qmanager forbar length exception, non-recoverable,
     * most likely the config file has not been updated
     */
    public static final String ERR_TP_PARSEBYTECOUNT = "5332";

    /**
     * ( Entitytype NULL ) exception thrown when Transaction ID lengths not set
     * on OmrServer since there's no current transaction in OMR, Putting the
     * read bytecount as the field
     */
    public static final String ERR_TP_CANTSETTRANID = "5333";

    /** ( Entitytype NULL ) threw an exception with rollingback */
    public static final String ERR_TP_ROLLBACK = "5336";

    /** ( Entitytype NULL ) threw an exception with Select processing */
    public static final String ERR_TP_SELECT = "5337";

    /** ( Entitytype NULL ) threw an exception with reading processing */
    public static final String ERR_TP_SELECT2 = "5338";

    /**
     * ( Entitytype NULL ) exception thrown from Qmanager forthe bar length
     * exception
     */
    public static final String ERR_TP_PARSEBYTECOUNT2 = "5339";

    /** Decision result REJECT SMHRESPCODE */
    public static final String WARN_APIREJECT = "5343";

    /** Decision result RETRY SMHRESPCODE */
    public static final String WARN_APIRETRY = "5344";

    /** field overflow */
    public static final String ERR_FLD_OVERFLOW = "5348";

    /** field underflow */
    public static final String ERR_FLD_UNDERFLOW = "5349";

    /** encoding mismatch */
    public static final String ERR_ENCODING = "5350";

    /** unknown field type */
    public static final String ERR_FLD_UNKNOWNTYPE = "5351";

    /** field parse error */
    public static final String ERR_FLD_PARSE = "5352";

    /** Null value found for mandatory field */
    public static final String ERR_FLD_VALNULL = "5353";

    /** value not found for field */
    public static final String ERR_FLD_VALNOTFOUND = "5354";

    /** field not blank padded */
    public static final String ERR_FLD_NOSPACE = "5355";

    /** segment stub not found */
    public static final String ERR_SEG_STUBMETANOTFOUND = "5356";

    /** segment meta not found */
    public static final String ERR_SEG_METANOTFOUND = "5357";

    /** segment stuff not found */
    public static final String ERR_SEG_VALNOTFOUND = "5358";

    /** segment data length empty exception */
    public static final String ERR_SEG_VDLENEMPTY = "5359";

    /**
     * segment (usually Variable length data segments) data length field parse
     * error exception exception thrown after a parsing error when attempting to
     * determine a segments data length
     */
    public static final String ERR_SEG_VDLENPARSEERR = "5360";

    /** (usually Variable length data segments) data length invalid */
    public static final String ERR_SEG_VDLENINVALID = "5361";

    /** The ODR data was the wrong size when OmrServer received it */
    public static final String ERR_API_ODRSIZEINCORRECT = "5362";

    /**
     * The ODR data was missing a segment when OmrServer parsed it
     */
    public static final String ERR_API_ODRMISSINGSEGMENT = "5363";

    /**
     * The ODR data was missing a segment when OmrServer parsed it
     */
    public static final String ERR_API_TRANIDFORMAT = "5364";

    /**
     * The ODR data was missing a segment when OmrServer parsed it
     */
    public static final String ERR_API_RESPREQINVALID = "5365";

    /** OmrConnector data missing segment for check(HOSEDO) and smh(HPRHEAD) */
    public static final String ERR_API_SMHHOSEDORMISSING = "5369";

    /** exception thrown when an Organization has not been assigned */
    public static final String ERR_ORG_a = "5370";

    /** unknown Organization, unable to set the SMH */
    public static final String ERR_ORG_UNKNOWNCANTSETSMH = "5371";

    /**
     * exception when setting up an OmrOrganization, the value of the unique
     * build number needs to be set
     */
    public static final String ERR_ORG_NOBLDNUM = "5372";

    /**
     * exception when setting up an OmrOrganization, the key part of the unique
     * id needs to be set
     */
    public static final String ERR_ORG_NOKEY = "5373";

    /** entity version not set */
    public static final String ERR_ORG_NOVERSION = "5374";

    /**
     * exception when cloning an OmrOrganization, unable to find matching
     * serialisable definition of a vseg for the given id
     */
    public static final String ERR_ORG_UNKNOWNNAMECANTPARSEVSEG = "5375";

    /**
     * exception when publishing models, unable to find a deserialising
     * definition for a vseg given its name, counter to the above one
     */
    public static final String ERR_MODEL_NOSPLITFLD = "5380";

    /**
     * exception when publishing models, unknown id type, recognised id types
     * are metric, segment and organisation ids
     */
    public static final String ERR_ORG_UNKNOWNNAME = "5377";

    /** exception thrown when the collection being based for allocator is empty */
    public static final String ERR_ORG_NONEFORALLOC = "5378";

    /** can't validate a key with a peer org when its not on its home jvm */
    public static final String ERR_ORG_UNKNOWNKEY = "5379";

    /**
     * should successfully _split_ model meta into files but should have found
     * no field dedicated to saving raw model bytes
     */
    public static final String ERR_MODEL_AQORANDFMT = "5381";

    /**
     * model generation : modelMetaDescriptor instance hasn't a modelPackagePath
     * property
     */
    public static final String ERR_MODEL_NOMODELPKG = "5382";

    /**
     * should division by zero for percent processed in zMetaFileSaveSplit()
     * since there are no zMetaDescriptors
     */
    public static final String ERR_MODEL_NOZMD = "5384";

    /**
     * Version Segment Key appears to be missing the field required for
     * constructing a decision scroll key
     */
    public static final String ERR_VSEG_MISSKEY = "5385";

    /**
     * A Decision Segment is missing a SCROLLVERSION property, must provide if
     * its at-risk of being saved
     */
    public static final String ERR_MODELMETA_SEGMISSCVER = "5386";

    /**
     * A Model Definition has been produced where the last decision and version
     * segment definitions have different key layouts
     */
    public static final String ERR_MODELMETA_REDEFLAYOUT = "5387";

    /**
     * model meta keys mismatch
     */
    public static final String ERR_MODELMETA_KEYMISMATCH = "5388";

    /**
     * calculated a zero or negative MD5 checksum for the model code, and its
     * single stepped
     */
    public static final String ERR_MODELMETA_OLDFORMAT = "5390";

    /**
     * The Model definition appears to have no head segement, exception thrown
     * when the highest order segment is NOT a Decision Segment Throws exception
     * during Model Meta Cloning
     */
    public static final String ERR_MODELMETA_NOHEADSEGDEF = "5391";

    /**
     * The Model definition appears to have no version segment defs, exception
     * thrown when there isn't at least one Version segment Throws exception
     * during Model Meta Cloning
     */
    public static final String ERR_MODELMETA_NOVERSEGDEF = "5392";

    /**
     * Should have found at least one VSeg but didn't
     */
    public static final String ERR_MODELMETA_NOVERSEGDEF_V = "5393";

    /** When removing a SegmentDefinition it can't be found. */
    public static final String ERR_MODELMETA_NOVERSEGDEFREMOVE = "5394";

    /** when removing the head segment, it could not be found. */
    public static final String ERR_MODELMETA_NOHEADSEGDEFREMOVE = "5395";

    // Policy Meta Data Manager
    /** transaction id missing */
    public static final String ERR_META_MISSTRAN = "5396";

    /** A key was missing */
    public static final String ERR_META_MISSKEY = "5397";

    /** A error occurred */
    public static final String ERR_META_ERRORS = "5398";

    /** The Meta Manager threw an exception */
    public static final String ERR_META_EXCEPTION = "5399";

    /** OmrConnector received null request argument from application server */
    public static final String ERR_MSG_NULLREQUESTARG = "5501";

    /** OmrConnector received null response argument from application server */
    public static final String ERR_MSG_NULLRESPONSEARG = "5502";

    /** API to SAS can't access the message request queue */
    public static final String ERR_MSG_ACCESSQ = "5503";

    /** API to SAS thread unable to add its queue name as the response queue */
    public static final String ERR_MSG_NORESPONSEQNAMESEND = "5504";

    /** OmrConnector can't find the response queue name from response message */
    public static final String ERR_MSG_NORESPONSEQNAMERECV = "5505";

    /**
     * When closing the tracking table Mq the table may already be closed. Ensure
     * the warning and error codes weren't converted into exceptions
     */
    public static final String ERR_MSG_MQCLOSE = "5506";

    /** When closing sockets */
    public static final String ERR_MSG_SOCKCLOSE = "5507";

    /** can't find a stream for communication */
    public static final String ERR_MSG_NOSTREAM = "5508";

    /** failed to match a reply to a request */
    public static final String ERR_MSG_NOMATCH = "5509";

    /** warning : API call recvd age that is too old */
    public static final String ERR_WARN_MSG_RECV_MQAGE = "5510";

    /** unable to access the response queue for */
    public static final String ERR_WARN_MSG_RECV_MQPERSIST = "5511";

    /** unrecoverable error waiting on Persistant messages for */
    public static final String ERR_WARN_MSG_RECV_MQEXPIRE = "5512";

    /** warning : server picked up a request msg with Non-Persistant delivery */
    public static final String ERR_WARN_MSG_RECV_MQPRIORITY = "5513";

    /** warning : server picked up a request msg with very low priority */
    public static final String ERR_WARN_MSG_RECV = "5514";

    /** warning : server picked up the request msg from the queue but expired */
    public static final String ERR_MSG_MEMQ_NOTOPEN_RECV = "5515";

    /** warning : server picked up request msg from non-Meh queue, for ruuning tests without mq */
    public static final String ERR_MSG_MEMQ_NOTOPEN_SEND = "5516";

    /** sending response to request when remote end (OmrConnection) as closed */
    public static final String ERR_MSG_REFUSEREMOTE = "5530";

    /** connection is being refused remotely */
    public static final String ERR_MSG_REFUSEREMOTE_INS = "5531";

    /** could not accept this connection */
    public static final String ERR_MSG_REFUSEREMOTE_INA = "5532";

    /** could not accept this connection, socket read timed out */
    public static final String ERR_MSG_REFUSEREMOTE_INB = "5533";

    /**
     * could not accept this connection, command not recognised
     */
    public static final String ERR_MSG_REFUSEREMOTE_CMD = "5534";

    /** couldn't create an external queue Manager to gain access to the Q'ing up of messages */
    public static final String ERR_MSG_INITQMAN = "5591";

    /** couldn't create an external queue Manager to gain access to the Q'ing up of messages */
    public static final String ERR_MSG_INITQMANBIND = "5592";

    /** no host name given */
    public static final String ERR_MSG_NOHOSTNAME = "5593";

    /** null port number */
    public static final String ERR_MSG_NOPORTNUM = "5594";

    /** OmrConnector has no request queue name */
    public static final String ERR_MSG_NOREQUESTQNAME = "5595";

    /** OmrConnector has no queue name to use for response messages */
    public static final String ERR_MSG_NORESPONSEQNAME = "5596";

    /** OmrConnector has no queue manager name */
    public static final String ERR_MSG_NOQMGRNAME = "5597";

    /** OmrConnector has no channel name */
    public static final String ERR_MSG_NOCHLNAME = "5598";

    /** OmrConnector has no date time to set for msg put */
    public static final String ERR_MSG_NOPUTDATETIME = "5599";

    /** exception thrown at SAS when failed to Allocate a ZMD
     * published on Server node method */
    public static final String E5600 = "5600";

    /** exception thrown at SAS when failed to Allocate an EMH
     * published on Server node method */
    public static final String E5601 = "5601";

    /** exception thrown at SAS when Transaction failed when
     * published on Server node method */
    public static final String E5602 = "5602";

    /** exception thrown at SAS the entity could not be found from
     * the keys provided on an select
     * published on Server node method */
    public static final String E5603 = "5603";

    /** exception thrown at SAS when no EMH was found
     * published on Server node method */
    public static final String E5604 = "5604";

    /** exception thrown at SAS when could execute processTransaction()
     * published on Server node method */
    public static final String E5605 = "5605";

    /** exception thrown at SAS when could execute select() for entity provided
     * published on Server node method */
    public static final String E5606 = "5606";

    /** exception thrown at SAS when could execute SIO update on the entity
     * published on Server node method */
    public static final String E5607 = "5607";

    /** exception thrown at SAS when could execute SIO insert on the entity
     * published on Server node method */
    public static final String E5608 = "5608";

    /** exception thrown at SAS when could execute SIO select on the Version Key
     * used internally when selecting data during a DNX
     * published on Server node method */
    public static final String E5609 = "5609";

    /** exception thrown at SAS when could execute SIO select on the Decision Segment Key
     * used internally when selecting data during a DNX
     * published on Server node method */
    public static final String E5610 = "5610";

    /** exception thrown at SAS no Segment instance(s) to process provided
     * published on Server node method */
    public static final String E5611 = "5611";

    // 561x Error Codes need to be defined where the exception is thrown
    /**
     * exception thrown when a DNX command is cloned (EMH from API to SAS) a
     * non-cias problem
     */
    public static final String ERR_DNXNODNXSEGMENT = "5630";

    /** exception thrown, Crawl n eXecute action was blank */
    public static final String ERR_DNXACTION = "5631";

    /** exception thrown, Entity type blank */
    public static final String ERR_DNXENTITYTYPE = "5632";

    /** Entity ID blank */
    public static final String ERR_DNXENTITYID = "5633";

    /** From key value blank */
    public static final String ERR_DNXFROMKEYVAL = "5634";

    /** Entity ID blank */
    public static final String ERR_DNXTOKEYVAL = "5635";

    /** no segment defs for tehe selected organisation */
    public static final String ERR_DNXNOSEGMENTMETA = "5636";

    /** No matching Select criteria found during DNX Copy or DNX move action */
    public static final String ERR_DNXSEL_NONE = "5637";

    /** Found multiple matching Select criteria found during DNX copy or DNX move action */
    public static final String ERR_DNXSEL_MULTI = "5638";

    /** No matching Select criteria found during DNX Purge action */
    public static final String ERR_DNXDEL_NONE = "5639";

    /** Mulitple matching Select criteria found during DNX Purge action */
    public static final String ERR_DNXDEL_MULTI = "5640";

    /** no keys defined, Insert can't occur */
    public static final String ERR_DNXINS_NONE = "5641";

    /** unable to create the stub files */
    public static final String ERR_DNXINIT_BLDSTUB = "5642";

    /** unmarshalled DNX cmd was NULL */
    public static final String ERR_DNXRECOVERABLE = "5643";

    /** DNX is disabled */
    public static final String ERR_DNXDISABLED = "5644";

    // Meh Error Codes (Data Handling Objects)
    // from API's point of view
    /** exception thrown: WEB.getCachedField() general error */
    public static final String ERR_MEHERROR = "5651";

    /** exception thrown: data handling object insert failed */
    public static final String ERR_MEHREADINS = "5652";

    /** exception thrown during commit insert in data handling object */
    public static final String ERR_MEHREADINSCOMMIT = "5653";

    /** exception thrown during meh write update */
    public static final String ERR_MEHWRITEUPDATE = "5654";

    /** exception thrown during meh write delete */
    public static final String ERR_MEHWRITEDELETE = "5655";

    /** exception thrown during processing read() READ */
    public static final String ERR_MEHREADSELV = "5660";

    /** exception thrown during processing read() every Cycle (fetch is for final cycle) */
    public static final String ERR_MEHREADSELZ = "5661";

    /** exception thrown during processing read() READLOCK */
    public static final String ERR_MEHREADSELL = "5662";

    /** exception thrown during processing read(ArrayList) READ*/
    public static final String ERR_MEHREADSELMULTIV = "5663";

    /** exception thrown during processing read(ArrayList) every Cycle (fetch is for final cycle) */
    public static final String ERR_MEHREADSELMULTIZ = "5664";

    /** exception thrown during processing read(ArrayList) READLOCK */
    public static final String ERR_MEHREADSELMULTIL = "5665";

    /** exception thrown during processing read(ArrayList) READ*/
    public static final String ERR_MEHREADSELMULTIGETV = "5666";

    /** exception thrown during processing read(ArrayList) every Cycle (fetch is for final cycle) */
    public static final String ERR_MEHREADSELMULTIGETZ = "5667";

    /** exception thrown during processing read(ArrayList) READLOCK */
    public static final String ERR_MEHREADSELMULTIGETL = "5668";

    /** exception thrown during processing select() READ */
    public static final String ERR_MEHSELECTSELV = "5669";

    /** exception thrown during processing select() every Cycle (fetch is for final cycle) */
    public static final String ERR_MEHSELECTSELZ = "5670";

    /** exception thrown during processing select() READLOCK */
    public static final String ERR_MEHSELECTSELL = "5671";

    /** exception thrown during processing select(ArrayList) READ*/
    public static final String ERR_MEHSELECTSELMULTIV = "5672";

    /** exception thrown during processing select(ArrayList) every Cycle (fetch is for final cycle) */
    public static final String ERR_MEHSELECTSELMULTIZ = "5673";

    /** exception thrown during processing select(ArrayList) READLOCK */
    public static final String ERR_MEHSELECTSELMULTIL = "5674";

    /** exception thrown during processing select(ArrayList) READ*/
    public static final String ERR_MEHSELECTSELMULTIGETV = "5675";

    /** exception thrown during processing select(ArrayList) every Cycle (fetch is for final cycle) */
    public static final String ERR_MEHSELECTSELMULTIGETZ = "5676";

    /** exception thrown during processing select(ArrayList) READLOCK */
    public static final String ERR_MEHSELECTSELMULTIGETL = "5677";

    /** exception thrown during update processing but no changed rows have been found */
    public static final String ERR_MEHWRITEUPDATENONE = "5678";

    /** exception thrown during delete processing but no rows have been found */
    public static final String ERR_MEHWRITEDELETENONE = "5679";

    /** exception thrown during getUpdateRow() - Logic error */
    public static final String ERR_MEHREADINSUPDATEROW = "5680";

    /** exception thrown during insert processing - a key value is NULL */
    public static final String ERR_MEHREADINSBLANKKEY = "5681";

    /** exception submitting critical telemetry */
    public static final String ERR_MEHNOTABLENAME = "5684";

    /** exception submitting critical telemetry */
    public static final String ERR_MEHNOKEYVALUE = "5685";

    /** exception submitting critical telemetry */
    public static final String ERR_MEHNOSIGVERSION = "5686";

    /** exception submitting critical telemetry */
    public static final String ERR_MEHNOPREPAREDSTMT = "5687";

    /** data was null */
    public static final String ERR_MEHNOBLOBDATA = "5688";

    /** SQL error on clearing parameters from prepared statement */
    public static final String ERR_MEHSQLCLEARPARAM = "5689";

    /** SQL warning on clearing parameters from prepared statement */
    public static final String ERR_MEHSQLCLEARWARN = "5690";

    /**
     * unable to upsert the table. check that table with name was initliased.
     * given signature version wasn't clear, check sas cloning is correct, if applicable.
     */
    public static final String ERR_MEHSQLSETSIGVER = "5691";

    /** SQL exception occurred on the data handler while setting the prepared statement bytes */
    public static final String ERR_MEHSQLSETBYTES = "5692";

    /** unable to upsert the table */
    public static final String ERR_MEHSQLSETHASH = "5693";

    /** unable to upsert the table */
    public static final String ERR_MEHSQLSETKEY = "5694";

    /** SQL exception on setting the organisation id */
    public static final String ERR_MEHSQLSETORGID = "5695";

    /** Warning sql exception on setting index value */
    public static final String ERR_MEHSQLSETSEGIDX = "5696";

    /** WARNING ignore the encoded data, it wont fit. Chose an algorithim for hashing */
    public static final String ERR_MEHENCODEDDATAWONTFIT = "5697";

    // Database Connection Error Codes
    /** meh threw error SQL while closing the connection */
    public static final String ERR_DBCCLOSECON = "5751";

    /** meh threw exceptio while cleaning up data sources */
    public static final String ERR_DBCCLOSEDS = "5752";

    /** meh threw error SQL while closing a result set */
    public static final String ERR_DBCCLOSERS = "5753";

    /** meh threw error SQL while creating prepared statement*/
    public static final String ERR_DBCCREATSETLOCKSTMT = "5754";

    /** unable to execute update during setLockRead processing in
     meh connection successfully created the appropriate DB2
     statement for the lock. Failed to execute on it though.*/
    public static final String ERR_DBEXUPDATESETLOCKSTMT = "5755";

    /** no or warning error code returned during rollback on commit
     failure.*/
    public static final String ERR_DBCQUIETROLLBACK = "5756";

    /** Null prepare statement, error code while closing prepared statement.*/
    public static final String ERR_DBCCLOSEPREPSTMT = "5757";

    /** table column name null exception sent manually */
    public static final String ERR_DBC_EMPTY_COLNAME = "5758";

    /** table column value null exception */
    public static final String ERR_DBC_EMPTY_COLVAL = "5759";

    /** transaction value null exception */
    public static final String ERR_DBC_EMPTY_TRANVAL = "5760";

    /** transaction table null exception reading (usually due to missing keyword -D<SERVER NAME regex)*/
    public static final String ERR_DBC_TBLNULL_READ = "5761";

    /** transaction table null exception selecting (usually due to missing keyword -D<SERVER NAME regex)*/
    public static final String ERR_DBC_TBLNULL_SELECT = "5762";

    /** transaction table null exception writing (usually due to missing keyword -D<SERVER NAME regex)*/
    public static final String ERR_DBC_TBLNULL_WRITE = "5763";

    /** transaction table could not be verified for reading (usually due to missing keyword -D<SERVER NAME regex)*/
    public static final String ERR_DBC_TBLNOVSP_READ = "5764";

    /** transaction table could not be verified for selecting (usually due to missing keyword -D<SERVER NAME regex)*/
    public static final String ERR_DBC_TBLNOVSP_SELECT = "5765";

    /** transaction table could not be verified for writing (usually due to missing keyword -D<SERVER NAME regex)*/
    public static final String ERR_DBC_TBLNOVSP_WRITE = "5766";

    // Score Context Error Codes
    /** ScoreContext not created yet */
    public static final String ERR_SCORE_CTX_LISTENER_INFO1 = "5801";

    /** ScoreContext received shutdown request (make sure this shard is REALLY dead */
    public static final String ERR_SCORE_CTX_LISTENER_FAIL1 = "5802";

    /** ScoreContext received shutdown request (g) */
    public static final String ERR_SCORE_CTX_LISTENER_FAIL2 = "5803";

    /** failed to start Score Context Listeners (exiting) */
    public static final String ERR_SCORE_CTX_LISTENER_FAIL3 = "5804";

    /** Listening but cannot create */
    public static final String ERR_SCORE_CTX_LISTENER_FAIL4 = "5805";

    /** closed socket1 */
    public static final String ERR_SCORE_CTX_LISTENER_SOCKCLOSE1 = "5806";

    /** closed socket2 */
    public static final String ERR_SCORE_CTX_LISTENER_SOCKCLOSE2 = "5807";

    /** K-1 -- received shutdown request, should enter SHUTTING DOWN Mode */
    public static final String ERR_OSE_CTX_SSOCK_FAIL1 = "5811";

    /** L-2 -- received shutdown request, already entered SHUTTING DOWN Mode */
    public static final String ERR_OSE_CTX_SSOCK_FAIL2 = "5812";

    /** unable to initialise services from the missing Org file, exiting */
    public static final String ERR_OSE_CTX_STAGE_INIT_FAIL = "5813";

    /** no Organization definitions found */
    public static final String ERR_OSE_CTX_STAGE_INIT_NOMETA = "5814";

    /** staging, no services to stage */
    public static final String ERR_OSE_CTX_STAGED_NONE = "5815";

    /** Score Context : Constructor */
    public static final String ERR_SCORE_CTX_PARENT1 = "5821";

    /** Score Context : Constructor runtime properties */
    public static final String ERR_SCORE_CTX_PARENT2 = "5822";

    /** Score Context : Constructor runstate lock */
    public static final String ERR_SCORE_CTX_PARENT3 = "5823";

    /** Score Context : Constructor */
    public static final String ERR_SCORE_CTX_PARENT4 = "5824";

    /** Score Context : Clone() : Use setRuntimeProperties() not clone() */
    public static final String ERR_SCORE_CTX_CLONE1 = "5825";

    /** Score Context : Clone() : Use setRuntimeProperties() not clone() */
    public static final String ERR_SCORE_CTX_CLONE2 = "5826";

    /** clone() : Use setRuntimeProperties() not clone() */
    public static final String ERR_SCORE_CTX_CLONE3 = "5827";

    /** unable to access the Runstate lock */
    public static final String ERR_SCORE_CTX_HB_1 = "5831";

    /** exception : threw state exception */
    public static final String ERR_SCORE_CTX_HB_2 = "5832";

    /** Score Context : ShutDown Method */
    public static final String ERR_SCORE_CTX_SHUTDOWN = "5833";

    /** Score Context : Ping Method */
    public static final String ERR_SCORE_CTX_PING = "5834";

    /** Score Context : Ping Method */
    public static final String ERR_SCORE_CTX_MONITOR_TIMEOUT = "5835";

    /** Score Context : Ping Method */
    public static final String ERR_SCORE_CTX_DBMONITOR = "5836";

    /*
     * ------------------------------------
     * Osecontroller (health monitor) : telemetry (5841 - 5878)
     * -------------------------------------
     */
    /** When shutting down the SAS Service SAS is down regardless */
    public static final String ERR_OSE_SASSHUTDOWN = "5841";

    /** no response from SAS to a command */
    public static final String ERR_OSE_NORESPTOCMD = "5842";

    /** failed to fork first time */
    public static final String ERR_OSE_START_FORK1 = "5843";

    /** failed to fork second time */
    public static final String ERR_OSE_START_FORK2 = "5844";

    /** failed to execute first time */
    public static final String ERR_OSE_START_EXEC1 = "5845";

    /** failed to connect to SAS in the start() routine */
    public static final String ERR_OSE_START_FAILEDCONNTO = "5847";

    /** failed to receive message from SAS in the start() routine */
    public static final String ERR_OSE_START_FAILEDRECVTO = "5848";

    /** failed to connect to SAS in the start() routine */
    public static final String ERR_OSE_START_FAILEDCONN = "5849";

    /** failed to receive message from SAS in the start() routine */
    public static final String ERR_OSE_START_FAILEDRECV = "5850";

    /** no Logical Data Set name available */
    public static final String ERR_OSE_START_NOLDSAVAILABLE = "5851";

    /** could not extract the build number from the return string from SAS during command for starting Instances */
    public static final String ERR_OSE_START_BLDNUMS = "5852";

    /** Number of Instances returned is zero */
    public static final String ERR_OSE_START_NOINSTANCES = "5854";

    /** Meta import complete but no meta returned */
    public static final String ERR_OSE_START_NOMETARETURNED = "5855";

    /** exception if nothing was in the evicted list */
    public static final String ERR_OSE_RECVTO = "5856";

    /** Error returned from the remote Invoc, print it out */
    public static final String ERR_OSE_FROMSAS = "5857";

    /** Replying set of Instances came back empty for some reason, or Exception */
    public static final String ERR_OSE_REPREP_SETEMPTY = "5858";

    /** Replying set of Instances didn't have a previously active Instance set */
    public static final String ERR_OSE_REPREP_NONEAVAILABLE = "5859";

    /** no Wrapper */
    public static final String ERR_OSE_CMD_NOWRAPPER = "5860";

    /** exception on reading or writing */
    public static final String ERR_OSE_CMD_IOEXCEPTION = "5861";

    /** When checking if Instances are available after evicting received Instances came back either empty or null */
    public static final String ERR_OSE_NOREPREP_SETEMPTY = "5862";

    /** uknown message type from SAS */
    public static final String ERR_OSE_CMD_UKNOWNTOSAS = "5863";

    /** when executing the pipe command, unable to execute the command, check whatever else
     * was available at the time, this failure will have halted a running server */
    public static final String ERR_OSE_PIPE_EXECFAILED = "5864";

    /** When sending some sort of command to SAS to perform requested action */
    public static final String ERR_OSE_UNABLETOCONTACTSAS = "5870";

    /** First time, when query to get build number before even asking for Instances, should've got something back */
    public static final String ERR_OSE_BLANKBUILDNUM = "5871";

    /** unknown build number returned. no available instances to spawn up */
    public static final String ERR_OSE_UNKNOWNBUILDNUM = "5872";

    /** Meta import complete but none returned, before Instances spawned ready for scoring */
    public static final String ERR_OSE_NOMETARETURNED = "5873";

    /** SAS can't be started. Check the SAS Server instance is up */
    public static final String ERR_OSE_SASNOTRUNNING = "5874";

    /** After sending request to SAS, a integer value always comes back to say how big the future reply is going to be. This didn't match */
    public static final String ERR_OSE_SASMSGSIZEMISMATCH = "5875";

    /** After sending request to SAS, something went wrong and no message came back, no block was read.*/
    public static final String ERR_OSE_UNABLETOCONTACTSASEOF = "5876";

    /** DEAD : After sending request to SAS, something went wrong and no message came back, the SAS Connection threw an exception. */
    public static final String ERR_OSE_UNABLETOCONTACTSASDEAD = "5877";

    /** SYNC : Unexpected connection error */
    public static final String ERR_OSE_SYNCERRR = "5878";

    /** When sending some sort of command to SAS to perform requested action */
    public static final String ERR_OSE_RETRY_UNABLETOCONTACTSAS = "5880";

    /** First time, when query to get build number before even asking for Instances, should've got something back */
    public static final String ERR_OSE_RETRY_BLANKBUILDNUM = "5881";

    /** unknown build number returned. no available instances to spawn up */
    public static final String ERR_OSE_RETRY_UNKNOWNBUILDNUM = "5882";

    /** Meta import complete but none returned, before Instances spawned ready for scoring
     * And if an attempt at reloading the SAS Service was made this also threw
     * an exception (or returned a RETRY SMHResponse code */
    public static final String ERR_OSE_RETRY_NOMETARETURNED = "5883";

    /** SAS can't be started. Check the SAS Server instance is up
     * For the RETRY case this is because an attempt at reloading the SAS Service was made
     * but errored out. */
    public static final String ERR_OSE_RETRY_SASNOTRUNNING = "5884";

    /** After sending request to SAS, a integer value always comes back to say how big the
     * future reply is going to be. This didn't match
     * For the RETRY case this is because an attempt at reloading the SAS Service was made
     * but errored out. */
    public static final String ERR_OSE_RETRY_SASMSGSIZEMISMATCH = "5885";

    /** After sending request to SAS, something went wrong and no message came back, no block was read.
     * For the RETRY case this is because an attempt at reloading the SAS Service was made
     * but errored out. */
    public static final String ERR_OSE_RETRY_UNABLETOCONTACTSASEOF = "5886";

    /** DEAD : After sending request to SAS, something went wrong and no message came back, the SAS Connection threw an exception
     * For the RETRY case this is because an attempt at reloading the SAS Service was made
     * but errored out. */
    public static final String ERR_OSE_RETRY_UNABLETOCONTACTSASDEAD = "5887";

    /** SYNC : Unexpected connection error
     * For the RETRY case this is because an attempt at reloading the SAS Service was made
     * but errored out. */
    public static final String ERR_OSE_RETRY_SYNCERRR = "5888";

    /*
     * ------------------------------------
     * End Osecontroller (health monitor) : telemetry (5841 - 5878)
     * -------------------------------------
     */

    // Throttling errors
    /** System Error Backoff */
    public static final String ERR_TP_SYS_ERROR_OVERLOAD = "5900";

    /** System input overload */
    public static final String ERR_TP_SYS_INPUT_OVERLOAD = "5901";

    /** System saf in overload */
    public static final String ERR_TP_SYS_INSAF_OVERLOAD = "5902";

    /** System batch in overload */
    public static final String ERR_TP_SYS_INBAT_OVERLOAD = "5903";

    /** System input overload autosaf*/
    public static final String ERR_TP_SYS_INPUT_OVERLOAD_AUTOSAF = "5904";

    /** System saf in overload autosaf*/
    public static final String ERR_TP_SYS_INSAF_OVERLOAD_AUTOSAF = "5905";

    /** System batch in overload autosaf*/
    public static final String ERR_TP_SYS_INBAT_OVERLOAD_AUTOSAF = "5906";

    /** System input swiched on */
    public static final String ERR_TP_SYS_INPUT_THROT = "5911";

    /** System saf in swiched on */
    public static final String ERR_TP_SYS_INSAF_THROT = "5912";

    /** System batch in swiched on */
    public static final String ERR_TP_SYS_INBAT_THROT = "5913";

    /** System auto saf switched on */
    public static final String ERR_TP_SYS_AUTOSAF_THROT = "5914";

    /** Custom processor (not Crawl) can't start */
    public static final String ERR_TPC_CANNOTSTART = "7001";

    /** Meta Data Persistance error Miscellaneous */
    public static final String ERR_PPMISC = "8001";

    /** Meta Data Persistance error none qualify */
    public static final String ERR_PPNONEQUALIFY = "8002";

    /** Meta Data Persistance error exception */
    public static final String ERR_PPFAILEDPRI = "8003";

    /** Meta Data Persistance error exception */
    public static final String ERR_PPFAILEDSEC = "8004";

    /** Meta Data Persistance error couldn't write primary files */
    public static final String ERR_PPCANTWRITEPRI = "8005";

    /** Meta Data Persistance error couldn't write secondary files */
    public static final String ERR_PPCANTWRITESEC = "8006";

    /** Meta Data Persistance error couldn't start a persistance instance */
    public static final String ERR_PPCANTSTARTPRI = "8007";

    /** Meta Data Persistance error couldn't start a persistance instance */
    public static final String ERR_PPCANTSTARTSEC = "8008";

    /** Persistance queue has hit high watermark */
    public static final String ERR_PPQOVERHWMARK = "8009";

    /** Parameter parsing error for unkown parameter */
    public static final String ERR_PARAMUNKOWN = "8301";

    /** Parameter parsing error for empty parameter name */
    public static final String ERR_PARAMNAMEEMPTY = "8302";

    /** Parameter parsing empty val */
    public static final String ERR_PARAMVALEMPTY = "8303";

    /** Parameter parsing value clash */
    public static final String ERR_PARAMTYPECLASH = "8304";

    /** Parameter parsing error unknown type */
    public static final String ERR_PARAMTYPEUNKNOWN = "8305";

    /** Parameter parsing error expected an int */
    public static final String ERR_PARAMPARSEINT = "8306";

    /** Parameter parsing error expected a long */
    public static final String ERR_PARAMPARSELONG = "8307";

    /** Parameter parsing error expected a bool */
    public static final String ERR_PARAMPARSEBOOL = "8308";

    /*
     * ------------------------------------
     * 8501-8599 : Coding
     * -------------------------------------
     */
    /** Coding error - date error 7 */
    public static final String ERR_CODING7 = "8507";

    /** Coding error - date error 8 */
    public static final String ERR_CODING8 = "8508";

    /** Coding error - date error 9 */
    public static final String ERR_CODING9 = "8509";

    /*
     * ------------------------------------
     * 9001-9999 : miscellaneous, uncategorised codes
     * -------------------------------------
     */
    /** Starting up unable to determine server name */
    public static final String ERR_STARTUP_UNABLE_TO_DET_SERVER_NAME = "9001";

    /** Starting up unable to determine omrserver host name */
    public static final String ERR_STARTUP_UNABLE_TO_DET_OMR_HOST = "9002";

    /** Starting up unable to determine omrserver port number */
    public static final String ERR_STARTUP_UNABLE_TO_DET_OMR_PORT = "9003";

    /** Starting up unable to obtain admin credentials */
    public static final String ERR_STARTUP_UNABLE_TO_OBTAIN_OMR_CREDENTIALS = "9004";

    /** Unable to obtain properties from DB */
    public static final String ERR_STARTUP_UNABLE_TO_OBTAIN_PROPS_FROMDB = "9005";

    /** Unable to obtain properties from DB */
    public static final String ERR_STARTUP_UNABLE_TO_OBTAIN_DBPROPS = "9006";

    /** Unable to broadcast server alive to SAS */
    public static final String ERR_STARTUP_UNABLETOSTARTSAS = "9007";

    /** OmrConnector host port */
    public static final String ERR_STARTUP_HOSTPORT = "9008";

    /** Could not initiate the startup due to non-availabilty of listener */
    public static final String ERR_STARTUP_UNKNOWN_LISTENER_NOT_AVAILABLE = "9009";

    /** Cannot initialize the tranId prefix */
    public static final String ERR_STARTUP_TRANIDSITEPREFIXMISSING = "9010";

    /** Transaction ID site prefix format error (is the stub file cleaned up?) */
    public static final String ERR_STARTUP_TRANIDSITEPREFIXFORMATERROR = "9011";

    /** Transaction ID site prefix format error (is the stub file cleaned up?) */
    public static final String ERR_STARTUP_TRANIDSITEPREFIXFORMATERROR2 = "9012";

    /** Cannot initialize the tranId increment with existing tranId in DB table */
    public static final String ERR_STARTUP_SETTRANIDINCREMENT = "9013";

    /** Could not start OSE as there is a restart in progress, please try later */
    public static final String ERR_STARTUP_RESTARTINPROGRESS = "9014";

    /** The system last restart used Failed Perisitence Mechanism.
     * We need to handle as outstanding persistence recovered mecanisms
     * residing in the FS and SAF Queue */
    public static final String ERR_STARTUP_RESTARTINCOMPLETE = "9015";

    /** Missing a required Property */
    public static final String ERR_STARTUP_MISSING_REQUIRED_PROPERTY = "9021";

    /** Missing input model definition */
    public static final String ERR_STARTUP_INPUT_DEFMISSING = "9022";

    /** Missing output model definition */
    public static final String ERR_STARTUP_OUTPUT_DEFMISSING = "9023";

    /** SAS Service XML Configuration Directory not found */
    public static final String ERR_STARTUP_DIRNOTFUOND = "9024";

    /** SAS Service Directory with the XML Configuration can't be read */
    public static final String ERR_STARTUP_DIRCANTREAD = "9025";

    /** can't contact SAS and create database table for communication. Exiting Java. */
    public static final String ERR_STARTUP_UNABLETOCONNECT = "9026";

    /** There is no initialised metaManager exists for the interface name */
    public static final String ERR_STARTUP_NOMETAFORINTERFACE = "9027";

    /** not connected */
    public static final String ERR_STARTUP_MSG_CONNECT = "9051";

    /** IO exception occurred when connecting */
    public static final String ERR_STARTUP_MSG_CONNECTIO = "9052";

    /** runstate.properties could not unlock table. ThreadManager Missing some properties */
    public static final String WARN_RUNSTATELOCK_TM = "9100";

    /** OmrConnector(OmrServer) threw out of bounds on setting events queue */
    public static final String ERR_STARTUP_PPTHREADS = "9101";

    /** ScoreContext could not unlock table. Score Context Missing some properties */
    public static final String WARN_RUNSTATELOCK_SCORECTX = "9102";

    /** OseControllerContext could not unlock table. OseController Context Missing some properties */
    public static final String WARN_RUNSTATELOCK_OSECONTROLLERCTX = "9103";

    /** Throttling counters, message unthrottled */
    public static final String ERR_SYS_INPUT_UNTHROT = "9111";

    /** Throttling counters, message unthrottled */
    public static final String ERR_SYS_INSAF_UNTHROT = "9112";

    /** Throttling counters, message unthrottled */
    public static final String ERR_SYS_INBAT_UNTHROT = "9113";

    /** Throttling counters, message unthrottled */
    public static final String ERR_SYS_AUTOSAF_UNTHROT = "9114";

    /** Throttling counters, message throttled */
    public static final String ERR_SYS_INPUT_THROT_BLOCK = "9121";

    /** Throttling counters, message throttled */
    public static final String ERR_SYS_INSAF_THROT_BLOCK = "9122";

    /** Throttling counters, message throttled */
    public static final String ERR_SYS_INBAT_THROT_BLOCK = "9123";

    /** Throttling counters, message unthrottled */
    public static final String ERR_SYS_INPUT_UNTHROT_BLOCK = "9131";

    /** Throttling counters, message unthrottled */
    public static final String ERR_SYS_INSAF_UNTHROT_BLOCK = "9132";

    /** Throttling counters, message unthrottled */
    public static final String ERR_SYS_INBAT_UNTHROT_BLOCK = "9133";

    /** Number of Ping Commands Received */
    public static final String COUNT_WEBAPP_PING = "9201";

    /** Number of Get Metrics Command Received */
    public static final String COUNT_WEBAPP_GETMETRICS = "9202";

    /** unable to parse mandatory date */
    public static final String ERR_OPTIONAL1_PARSEDATE = "9203";

    // Fatal Codes
    /** Critical error, quit OseHost */
    public static final String ERR_FATAL_CRITICAL_ERROR = "9999";

    /** Non-Critical, recoverable error code */
    public static final String ERR_FATAL_NONCRITICAL_ERROR = "9998";

    /** guards against an uncaught exception */
    public static final String ERR_FATAL_UNCAUGHT_EXCEPTION = "9997";

    /**
     * Custrom Error Decoders
     */
    /** The context code is for MQ */
    public static final String ERR_CTX_MQCODE = "MQ";

    /** The context code is for SQL */
    public static final String ERR_CTX_SQLCODE = "SQL";

    /** The context code is for OSE */
    public static final String ERR_CTX_OSECODE = "OSE";

}
