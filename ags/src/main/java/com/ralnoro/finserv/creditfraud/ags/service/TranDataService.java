/*
 * Reads name/value settings from a database query at startup, lets a classpath debug.properties
 * replace them, and turns them into MQ connection settings, queue names and two blank-fill
 * buffers. One group of methods works on data files made of records, each a 4-byte big-endian
 * length followed by that many bytes: they read, append, edit in place and count records by
 * 1-based index. For speed they share per-file-name caches of the record count and of the byte
 * offset of every 100th record, which getMessageCount fills. Another group browses, counts and
 * sends on MQ queues, while the inner RejectHandler browses the reject queue and then consumes
 * chosen messages by correlation ID to discard them or resend them to the mid-tier queue.
 */
package com.ralnoro.finserv.creditfraud.ags.service;

import com.ibm.mq.MQException;
import com.ibm.mq.jms.MQQueueConnectionFactory;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDao;
import com.ralnoro.finserv.creditfraud.ags.data.TransactionData;
import com.ralnoro.finserv.creditfraud.ags.messaging.MessageService;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * Every queue name, MQ setting and blank buffer below stays null until init() has run, so init()
 * must precede any other call.
 */
public class TranDataService extends MetadataService implements Constants {
	public static final String BEAN_NAME="_transactionService";
	
	private RejectHandler _rejectHandler;
	/**
	 * Set once by init() through getProperty, so a missing setting becomes an empty string, never
	 * null.
	 */
	String _rejectQueue, _midTierDataQueue, _safQueue, _uscDataQueue;
	String _mqHost, _mqChannel, _mqQueueMgr;
	/**
	 * Falls back to 1414 when ags_mq_port is blank or not a number.
	 */
	long _port;
	/**
	 * Property name to value: rows from the database first, then any non-blank values from
	 * debug.properties, which replace database values that have the same name.
	 */
	Map properties = new HashMap();
	SortedMap _deployedVariables;
	Date _lastDeployedDateCache;
	/**
	 * Built on first use by getConnectionFactory and then reused, so later changes to the MQ
	 * fields do not reach it.
	 */
	protected ConnectionFactory _connFactory;

	/**
	 * Blank fill for updateTransactions: a field is first filled from the start of the buffer that
	 * matches the record's encoding, then overwritten with the new value.
	 */
	byte[] _blanksEbcdic;
	byte[] _blanksAscii;
	
	private final Logger log = LogManager.getLogger(getClass(), LogManager.LogComponent.UTIL);
	
    protected BaseDao _testdao;
	
	public TranDataService() {
	 }
	
	/**
	 * All MQ and queue fields are read from properties, so the database load and the override load
	 * have to finish before the first getProperty call below.
	 */
	public void init() {
		super.init();

		// Each row is a map with property_name and property_value; rows with a blank name are
		// skipped, and if a name repeats, the later row wins.
		List props = _dao.retrieveList("getProperties", new HashMap(), sorconn);
		Iterator iter = props.iterator();
		while( iter.hasNext()) {
			Map prop = (Map) iter.next();
			String name = (String) prop.get("property_name");
			String value = (String) prop.get("property_value");
			if (!StringUtil.isEmptyIgnoreSpace(name)) {
			     name = name.trim();
			     properties.put(name, value);
			}
		}
		// Runs after the database load so that file values win over stored ones.
		loadPropertyOverrides();
		
		_mqHost = getProperty("ags_mq_host");
		// Worked case: "1415" gives 1415, an empty or missing value gives 1414, and "abc" logs an
		// error and gives 1414.
		_port = getNumericProperty("ags_mq_port", 1414 );
		_mqChannel = getProperty("ags_mq_channel");
		_mqQueueMgr = getProperty("ags_mq_queue_manager");
		
		 _rejectQueue = getProperty("ags_mq_reject_queue");
		 _midTierDataQueue = getProperty("ags_mq_queue");
		 _safQueue = getProperty("ags_mq_saf_queue");	
		 _uscDataQueue = getProperty("webapp.uscdata.queue");
		_rejectHandler = new RejectHandler();
		_blanksEbcdic = new byte[196];
		byte blank = 0;
		try {
			// The EBCDIC code page 1047 space is 0x40; if the encoding were unsupported, blank
			// would stay 0 and the buffer would hold zero bytes.
			blank = " ".getBytes("Cp1047")[0];
		} catch (UnsupportedEncodingException e1) {
		}
		for (int i = 0; i < _blanksEbcdic.length; i++) {
			_blanksEbcdic[i] = blank;
		}

		_blanksAscii = new byte[196];
		blank = 0;
		try {
			// The ASCII space is 0x20, which is what ascii-encoded records are padded with.
			blank = " ".getBytes("ascii")[0];
		} catch (UnsupportedEncodingException e1) {
		}
		for (int i = 0; i < _blanksAscii.length; i++) {
			_blanksAscii[i] = blank;
		}

    }
	
	/**
	 * Not synchronized; if construction fails, _connFactory stays null and the next call tries
	 * again.
	 */
	protected ConnectionFactory getConnectionFactory() throws ServiceException {
		if( _connFactory == null ) {
			try {
				MQQueueConnectionFactory factory = new com.ibm.mq.jms.MQQueueConnectionFactory();
				// For remote MQ use a client connection
				factory.setTransportType(1);
				factory.setHostName(_mqHost);
				factory.setChannel(_mqChannel);
				factory.setPort((int)_port);
				factory.setQueueManager(_mqQueueMgr);
				_connFactory = factory;
			} catch (JMSException e) {
				throw new ServiceException(
						"Unable to initialize MQ connection factory - check MQ settings");
			}
		}
		return _connFactory;
	
	}
	public String getAgsDataQueue(){
		return this._midTierDataQueue;
	}

	public String getRejectQueue(){
		return this._rejectQueue;
	}
	public String getSafQueue(){
		return this._safQueue;
	}
	public String getUscDataQueue(){
		return this._uscDataQueue;
	}	
	private static boolean needToAdvertise = false;
	/**
	 * Keys come from Properties.load and are used as they are, while values are trimmed. Any
	 * exception is logged and stops the loop, but overrides already put stay in place. init()
	 * ignores the returned map.
	 */
	private Map loadPropertyOverrides() {

		try {
			InputStream in = getClass().getResourceAsStream("/debug.properties");
			if (in != null) {  // debug.properties on the classpath overrides the stored properties
				Properties overrides = new Properties();
				overrides.load(in);
				Iterator keyIter = overrides.keySet().iterator();
				while (keyIter.hasNext())  {
					String key = (String) keyIter.next();
					String value = overrides.getProperty(key);
					if (StringUtil.isEmptyIgnoreSpace(value)==false) {  // blank values are ignored
						value = value.trim(); 
						if (needToAdvertise) { 
							log.info("Override property " + key + "=" + properties.get(key) + " with " + key + "=" + value + " from debug.properties");
						}						
						properties.put(key, value);
					} 
				}					
			}
			
			needToAdvertise = false;
		} catch (Exception e) {
			log.warn("Error loading property overrides", e);
		}
		
		return properties;
	}
	
	/**
	 * Never returns null: an absent name, or a name stored with a null value, yields an empty
	 * string, and other values are trimmed.
	 */
	public String getProperty(String name) {
		String value = (String) properties.get(name);
		if (value != null) {
			value = value.trim();
			return value;
		} else {
			return "";
		}
	}

	/**
	 * Catches Throwable, so a value that is not a number, such as "12x", logs the error and
	 * returns defaultValue.
	 */
	public long getNumericProperty(String propName, long defaultValue) {
		long prop=defaultValue;
		String propStr = "";
		try {
			propStr = getProperty(propName);
			if (StringUtil.isEmptyIgnoreSpace(propStr)==false) { 
			    prop = new Long(propStr.trim()).longValue();
			} // else if not specified, feed back out the default
		} catch (Throwable ex) {
			log.error("Error reading property " + propName + "=" + propStr + ", so using default value " + prop + " " + ex);
		}
		return prop;
	}
	/**
	 * Takes the field's start and length from metadata and decodes those bytes as EBCDIC code page
	 * 037. For example, a field starting at 10 with length 4 needs a segment of at least 14 bytes,
	 * otherwise the result is an empty string.
	 */
	private String getFieldDisplayValue(String fieldName, byte[] segment, String segName) throws ServiceException {
		try {
			String value = "";
			int fieldPos = getFieldForName(fieldName).getStartPosition();
			int fieldLen = getFieldForName(fieldName).getLength();
			if (segment.length < fieldPos + fieldLen) {
				return value;
			}
			byte[] fieldData = new byte[fieldLen];
			System.arraycopy(segment, fieldPos, fieldData, 0, fieldData.length);
			value = new String(fieldData, "Cp037");
			return value;
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Returns the single value from the getLastDeployedDate query.
	 */
	private Date getLastDeployedDate() {
		Date date = (Date) _dao.retrieve("getLastDeployedDate", new HashMap(), sorconn);
		return date;
	}


	/**
	 * start and end are 1-based and inclusive, with the same range rules as browseMessages.
	 */
	public List getRejectTransactions(int start, int end)
		throws ServiceException, IOException, JMSException {
		return browseMessages(start, end, _rejectQueue);
	}
	
	/**
	 * File name to a SortedMap of 1-based record index to the byte offset of that record's length
	 * prefix. The key is File.getName(), so files with the same name in different directories
	 * share entries.
	 */
	Map messageFileMap = new HashMap();
	/**
	 * File name to cached record count, reused by getMessageCount until the entry is removed.
	 */
	Map messageCountMap = new HashMap();
	/**
	 * Returns records start through end (1-based, inclusive), each parsed as USC. An end below
	 * start becomes start, and a start or end below 1 gives an empty list.
	 */
	public List getPumperTransactions(File dataFile, int start, int end)
		throws ServiceException, IOException {
		if (end < start)
			end = start;
		
		if (start < 1 || end < 1) {
			return new ArrayList();
		}
		List records = new ArrayList();
		DataInputStream dis = null;
		int messageIndex = 0;
		try {
			Integer skipBytes = null;
			SortedMap messageOffsetMap = getMessageOffsetMap(dataFile.getName()); 
			// Worked case: with cached keys 101 and 201 and start 250, reading seeks to record 201
			// and keeps records 250 to 260 for end 260, which is 11 records. With no usable key it
			// starts at byte 0 as record 1.
			Integer skipMessageCount = getClosestOffset(messageOffsetMap, start);
			skipBytes = (skipMessageCount != null) ? (Integer)messageOffsetMap.get(skipMessageCount ) : new Integer(0);
			messageIndex = skipMessageCount != null ? skipMessageCount.intValue() : 1;
			dis = new DataInputStream(new BufferedInputStream(
				new FileInputStream(dataFile), 8192));
			dis.skipBytes(skipBytes.intValue());
			int messageOffset = skipBytes.intValue();
			int msgLength = 0;
			// Stops after record end or when the stream reports nothing left to read.
			while (dis.available() > 0 && messageIndex <= end) {
				// readInt is big-endian, which matches the length-prefix format the other methods
				// here write.
				msgLength = dis.readInt();
				byte[] message = new byte[msgLength];
				dis.read(message);
				messageOffset += 4 + msgLength;
				if ((messageIndex >= start) && (messageIndex <= end)) {
					
					TransactionData tData = new TransactionData(TransactionData.DataFormat.USC, message, this);
					records.add(tData);
				}
				messageIndex++;
			}

		} finally {
			if (dis != null) {
				dis.close();
			}
			
		}
		return records;
	}

	/**
	 * Appends records start through end from src to the end of dest, length prefixes included, and
	 * returns how many were written, using the same range rules and offset seek as
	 * getPumperTransactions.
	 */
	public int copyTransactions(File src, File dest, int start, int end)
		throws IOException, ServiceException {
		if (end < start)
			end = start;
		if (start < 1 || end < 1) {
			return 0;
		}

		RandomAccessFile rafSrc = null;
		RandomAccessFile rafDest = null;
		int copyCount = 0;
		
		try {
			int messageIndex = 0;
			Integer skipBytes = null;
			SortedMap messageOffsetMap = getMessageOffsetMap(src.getName()); 
			Integer skipMessageCount = getClosestOffset(messageOffsetMap, start);
			skipBytes = (skipMessageCount != null) ? (Integer)messageOffsetMap.get(skipMessageCount ) : new Integer(0);
			messageIndex = skipMessageCount != null ? skipMessageCount.intValue() : 1;
			rafSrc = new RandomAccessFile(src, "r");
			rafDest = new RandomAccessFile(dest, "rw");
			rafSrc.seek(skipBytes.intValue());
			// Seeking to the current length keeps what dest already holds.
			rafDest.seek(rafDest.length());
	
			int msgLength = 0;
			  long srcFileLength = rafSrc.length(); 
			  while((messageIndex <= end) && (rafSrc.getFilePointer() <  srcFileLength)) { 			
				msgLength = rafSrc.readInt();  
				byte[] message = new byte[msgLength];
				rafSrc.read(message);
				if ((messageIndex >= start) && (messageIndex <= end)) {
					rafDest.writeInt(msgLength);
					rafDest.write(message);
					copyCount++;
				}
				messageIndex++;
			}
			// dest now has more records, so its cached count is dropped. Its offset map can stay,
			// because appending does not move earlier records.
			clearMessageCountMap(dest.getName());
		} finally {
			if (rafSrc != null ) {
				rafSrc.close();
			} 
			if (rafDest != null ) {
				rafDest.close();
			}
		}

		return copyCount;
	}

	/**
	 * Rewrites, in place, the fields named in data for records start through end; each value is a
	 * String. Record lengths never change, so the count and offset caches stay valid. If a value
	 * is too long, a ServiceException stops the work, and records rewritten before it stay
	 * changed.
	 */
	public int updateTransactions(File dataFile, int start, int end, Map data)
		throws IOException, ServiceException {
		if (end < start)
			end = start;
		if (start < 1 || end < 1) {
			return 0;
		}
		RandomAccessFile raf = null;
		int updateCount = 0;
		try {
			int messageIndex = 0;
			Integer skipBytes = null;
			SortedMap messageOffsetMap = getMessageOffsetMap(dataFile.getName()); 
			Integer skipMessageCount = getClosestOffset(messageOffsetMap, start);
			skipBytes = (skipMessageCount != null) ? (Integer)messageOffsetMap.get(skipMessageCount ) : new Integer(0);
			messageIndex = skipMessageCount != null ? skipMessageCount.intValue() : 1;
			raf = new RandomAccessFile(dataFile, "rw");
			raf.seek(skipBytes.intValue());
			int msgLength = 0;
			  long srcFileLength = raf.length(); 
			  while((messageIndex <= end) && (raf.getFilePointer() <  srcFileLength)) { 	
				msgLength = raf.readInt();
				byte[] message = new byte[msgLength];
				raf.read(message);
	
				// Records between the seek point and start are parsed too, but only records in
				// range are changed.
				TransactionData tData = new TransactionData(TransactionData.DataFormat.USC, message, this);
	
				tData.getTranType();
	
				if ((messageIndex >= start) && (messageIndex <= end)) {
					String encoding = tData.getEncoding();
					byte[] filler = "ascii".equals(encoding) ? _blanksAscii
						: _blanksEbcdic;
	
					for (Iterator iter = data.keySet().iterator(); iter.hasNext();) {
						String fieldName = (String) iter.next();
						// A null position means this record has no such field, so the field is
						// skipped for it.
						Integer fieldPos = getFieldPosInTransaction(fieldName,
							tData.getTransactionData());
						if (fieldPos != null) {
							Integer fieldLen = getFieldForName(fieldName).getLength();
							byte[] newVal = new byte[fieldLen.intValue()];
							System.arraycopy(filler, 0, newVal, 0, newVal.length);
							String inputVal = (String) data.get(fieldName);
							// Worked case: a 6-byte field set to "AB" in an ascii record becomes
							// A, B and four 0x20 bytes; in any other encoding the padding is the
							// EBCDIC blank.
							byte[] convVal = inputVal.getBytes(encoding);
							if (convVal.length > fieldLen.intValue()) {
								throw new ServiceException(inputVal + " too large for "
									+ fieldName);
							}
							System.arraycopy(convVal, 0, newVal, 0, convVal.length);
							System.arraycopy(newVal, 0, message, fieldPos.intValue(),
								newVal.length);
						}
					}
					// After the read, the pointer sits at the end of the record; moving back
					// msgLength lands just past the length prefix, and writing the record leaves
					// the pointer where the next readInt expects it.
					raf.seek(raf.getFilePointer() - msgLength);
					raf.write(message);
					updateCount++;
				}
				messageIndex++;
			}
		} finally {
			if (raf != null) {
				raf.close();
			}
		}

		return updateCount;
	}
	
	/**
	 * Keys iterate in ascending order, so the result is the largest key not above index. For
	 * example, keys 101, 201 and 301 with index 250 give 201, while index 50 gives null.
	 */
	private Integer getClosestOffset(SortedMap messageOffsetMap, int index) {
		Integer skipMessageCount = null;
		for (Iterator iter = messageOffsetMap.keySet().iterator(); iter.hasNext();) {
			Integer key = (Integer) iter.next();
			if (key.intValue() > index) {
				break;
			}
			skipMessageCount = key;
		}
		return skipMessageCount;
	}
	
	private void clearMessageCountMap(String dataFileName) {
		messageCountMap.remove(dataFileName);
	}
	private void clearMessageOffsetMap(String dataFileName) {
		messageFileMap.remove(dataFileName);
	}
	
	/**
	 * Creates and registers an empty map on first use, so callers never get null and entries added
	 * by getMessageCount are seen by later seeks.
	 */
	private SortedMap getMessageOffsetMap(String dataFileName) {
		SortedMap messageOffsetMap = (SortedMap)messageFileMap.get(dataFileName);
		if (messageOffsetMap == null) {
			messageOffsetMap = new TreeMap();
			messageFileMap.put(dataFileName, messageOffsetMap);
		}
		return messageOffsetMap;
	}
	

	/**
	 * Scans only the length prefixes, skipping each record's body, and caches the total by file
	 * name, so later changes to the file are not seen until that entry is removed.
	 */
	public int getMessageCount(File dataFile) throws IOException {
		Integer val = (Integer)messageCountMap.get(dataFile.getName()); 
		if (val != null) {
			return val.intValue();
		}
		long startTime = System.currentTimeMillis();
		int count = 0;
		int messageOffset = 0;
		
		DataInputStream dis = new DataInputStream(new BufferedInputStream(
			new FileInputStream(dataFile), 8192));
		SortedMap messageOffsetMap = getMessageOffsetMap(dataFile.getName()); 
		while (dis.available() > 0) {
			int length = dis.readInt();
			dis.skipBytes(length);
			messageOffset += 4 + length;
			count++;
			// remember the byte offset of every 100th message for faster seeks
			if (count % 100 == 0) {
				// The offset after the 100th record is where record 101 starts, hence count + 1.
				// For example, if the first 100 records take 52,000 bytes including prefixes, key
				// 101 maps to 52000. An entry that already exists is left as it is.
				if (!messageOffsetMap.containsKey(new Integer(count + 1))) {
					messageOffsetMap.put(new Integer(count + 1), new Integer(messageOffset));
				}
			}
		}
		messageCountMap.put(dataFile.getName(), new Integer(count));
		dis.close();
		long endTime = System.currentTimeMillis();
		log.debug("Elapsed time:" + (endTime - startTime) + " to count " + count + " records");
		return count;
	}

	/**
	 * Accepts only the mid-tier, reject and SAF queues, so the USC data queue is rejected. It
	 * returns the depth reported through a MessageService browse connection built from the stored
	 * MQ settings.
	 */
	public int getMessageCount(String queue)
		throws ServiceException, MQException, IOException {
		if (!_midTierDataQueue.equals(queue) && !_rejectQueue.equals(queue) && !_safQueue.equals(queue)) {
			throw new ServiceException("Unsupported data queue " + queue
				+ " specified");
		}
		MessageService messageBrowser = new MessageService();
	
		try {
			messageBrowser.initQueueManager(_mqHost, new Long(_port).intValue(), _mqChannel, _mqQueueMgr);
			messageBrowser.openForBrowse(queue);
			return messageBrowser.getQueueDepth(queue);
		} finally {
			if (messageBrowser != null) {
				messageBrowser.close();
			}
		}
	}

	/**
	 * Combines four bytes big-endian into an int; for example, bytes 0, 0, 1, 4 give 260.
	 */
	private int toInt(byte[] data) {
		return ((data[0] & 0xff) << 24) + ((data[1] & 0xff) << 16)
			+ ((data[2] & 0xff) << 8) + (((data[3] & 0xff) << 0));
	}

	public void discardRejectedTransactions(int start, int end)
		throws ServiceException, IOException, JMSException {
		_rejectHandler.discardMessages(start, end);
	}

	/**
	 * Returns the 1-based queue positions whose reject payload yielded no transaction data.
	 */
	public List recycleRejectedTransactions(int start, int end)
		throws ServiceException, IOException, JMSException {
		return _rejectHandler.recycleMessages(start, end, this);
	}
	
	public int sendUscPumperTransactions(File dataFile)
		throws ServiceException, JMSException, IOException {
		return sendAllPumperTransactions(dataFile, _uscDataQueue);
	}
	public int sendUscPumperTransactions(List transactions) 
	throws JMSException, ServiceException, IOException {
	return sendPumperTransactions(transactions, _uscDataQueue);
	}
	public int sendAgsPumperTransactions(File dataFile)
	throws ServiceException, JMSException, IOException {
	return sendAllPumperTransactions(dataFile, _midTierDataQueue);
	}
	public int sendAgsPumperTransactions(List transactions) 
	throws JMSException, ServiceException, IOException {
	return sendPumperTransactions(transactions, _midTierDataQueue);
	}

	/**
	 * Loads every record of the file into memory through getPumperTransactions before sending any
	 * of them.
	 */
	private int sendAllPumperTransactions(File dataFile, String queue)
			throws ServiceException, JMSException, IOException {
			int start = 1;
			int end = Integer.MAX_VALUE - 1;
			List transactions = getPumperTransactions(dataFile, start, end);
			return sendPumperTransactions(transactions, queue);
	}
	/**
	 * Sends each record's raw bytes as one BytesMessage on a non-transacted, auto-acknowledge
	 * session. An exception part way through leaves earlier messages sent, and the count is not
	 * returned.
	 */
	private int sendPumperTransactions(List transactions, String queue) 
	throws JMSException, ServiceException, IOException {
		int count = 0;
		Connection con = null;
		Session sess = null;
		try {
			AppRegistry appRegistry = 	AppRegistryFactory.getAppRegistry();
			con =  getConnectionFactory().createConnection();
			sess = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// targetClient=1 is the IBM MQ JMS setting for a non-JMS receiver, so messages go
			// without the JMS header and the receiver gets only the raw bytes.
			Queue queueDest = sess.createQueue("queue:///" + queue	+ "?targetClient=1");
			MessageProducer producer = sess.createProducer(queueDest);
			
			for (int i = 0; i < transactions.size(); i++) {
				TransactionData msgData = (TransactionData) transactions.get(i);
				byte[] tran = msgData.getTransactionData();
				
				
					BytesMessage message = sess.createBytesMessage();
					message.writeBytes(tran);
					producer.send(message);
					count++;
								
			}
		} finally {
			if (sess != null) {
				sess.close();
			}
			if (con != null) {
				con.close();
			}
		}
		return count;
	}
	/**
	 * Synchronized on this service. It accepts the same three queues as getMessageCount and uses
	 * the registry's jmsFactory bean rather than getConnectionFactory. Browsing removes nothing:
	 * it skips start - 1 messages and returns up to end - start + 1. For example, start 3 and end
	 * 5 return messages 3, 4 and 5 if the queue has them.
	 */
	synchronized public List browseMessages(int start, int end, String queue)
		throws ServiceException, JMSException, IOException {
		if (!_midTierDataQueue.equals(queue) && !_rejectQueue.equals(queue) && !_safQueue.equals(queue)) {
			throw new ServiceException("Unsupported data queue " + queue
				+ " specified");
		}
		List messages = new ArrayList();
		// The range is checked after the queue name, so an unsupported queue throws even when the
		// range is empty.
		if (start < 1 || end < 1) {
			return messages;
		}
		if (end < start) {
			end = start;
		}
		Session sess = null;
		Connection conn = null;
		
		try {
			AppRegistry registry = 
				 AppRegistryFactory.getAppRegistry();
			ConnectionFactory connFactory =  (ConnectionFactory) registry.getBean("jmsFactory");

	
			conn = connFactory.createConnection();
			
			sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			conn.start();
			Queue theQueue = sess.createQueue(queue);
			QueueBrowser browser = sess.createBrowser(theQueue);
			Enumeration elements = browser.getEnumeration();
			int i = 1;
			for (; i < start && elements.hasMoreElements(); i++) {
				elements.nextElement();
			}
			Map recMap = new HashMap();
			for (; i <= end && elements.hasMoreElements(); i++) {
				BytesMessage message = (BytesMessage) elements.nextElement();
				Date createTimestamp = new Date(message.getJMSTimestamp());
				String jmsCid = message.getJMSCorrelationID();
				byte[] data = new byte[(int) message.getBodyLength()];
				message.readBytes(data);
				byte[] tranMessage = null;
				TransactionData tData = null;
				// The record format is picked from the queue being browsed, and the correlation ID
				// and JMS timestamp are copied onto each result for later lookup.
				if (_midTierDataQueue.equals(queue)) {
					 tData = new TransactionData(TransactionData.DataFormat.USC, data, this);
				} else if (_safQueue.equals(queue)) {
					 tData = new TransactionData(TransactionData.DataFormat.SAF, data, this);
				} else if (_rejectQueue.equals(queue)) {
					 tData = new TransactionData(TransactionData.DataFormat.REJECT, data, this);
				}
				tData.setCid(jmsCid);
				tData.setCreateTimestamp(createTimestamp);
				messages.add(tData);
			}

			return messages;
		} finally {
			if (sess != null) {
				sess.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
	}
	/**
	 * Uses the outer service's queue names, connection factory and browseMessages. Its
	 * synchronized methods lock the handler, while browseMessages locks the outer service.
	 */
	class RejectHandler implements Constants {

		public RejectHandler() {
		}

		/**
		 * Browses the range first, then for each browsed entry receives the matching reject
		 * message by correlation ID, waiting up to 100 ms. It converts the message from REJECT
		 * format and sends it to the mid-tier queue with the same correlation ID.
		 */
		synchronized public List recycleMessages(int start, int end, TranDataService tranDataService) throws JMSException, ServiceException, IOException {
			List trans = browseMessages(start, end, _rejectQueue);
		
			Connection con = null;
			Session sess = null;
			try {
				con =  getConnectionFactory().createConnection();
				sess = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
				Queue rejectDest = sess.createQueue(_rejectQueue);
				Queue midTierDataDest = sess.createQueue("queue:///"
					+ _midTierDataQueue + "?targetClient=1");
				MessageProducer producer = sess.createProducer(midTierDataDest);
				con.start();
				List errors = new ArrayList();
				// index counts browsed entries from start, so reported positions are queue
				// positions at browse time; messages not found in time are only printed, not added
				// to errors.
				int index = start;
				for (Iterator iter = trans.iterator(); iter.hasNext();) {
					TransactionData tData = (TransactionData) iter.next();
					byte[] correlId = tData.getCidBytes();
					// quotes in the selector literal are doubled
					String cidSel = "JMSCorrelationID = '" + new String(correlId).replace("'", "''")
						+ "'";
					javax.jms.MessageConsumer consumer = sess.createConsumer(
						rejectDest, cidSel);
					Message recvMessage = consumer.receive(100);
					if (recvMessage instanceof BytesMessage) {
						BytesMessage byteMessage = (BytesMessage) recvMessage;
						boolean resp = _recycleMessage(sess, producer, byteMessage, tranDataService);
						if (!resp) {
							errors.add(new Integer(index));
						}
					} else {
						System.out.println("Unable to get message with criteria "
							+ cidSel);
					}
					index++;
				}
				return errors;
			} finally {
				if (sess != null) {
					sess.close();
				}
				if (con != null) {
					con.close();
				}
			}
		}

		/**
		 * The caller has already received message on an auto-acknowledge session. This returns
		 * false, without sending anything, when the REJECT payload yields no transaction data.
		 */
		private boolean _recycleMessage(Session sess, MessageProducer producer, BytesMessage message, TranDataService tranDataService) throws IOException, ServiceException, JMSException {
			boolean rval = false;
			byte[] data = new byte[(int) message.getBodyLength()];
			message.readBytes(data);
			TransactionData tData = new TransactionData(TransactionData.DataFormat.REJECT, data, tranDataService);
			byte[] tranData = tData.getTransactionData();
			if (tranData != null) {
				BytesMessage message2 = sess.createBytesMessage();
				message2.setJMSCorrelationID(message.getJMSCorrelationID());
				message2.writeBytes(tranData);
				producer.send(message2);
				rval = true;
			} else {
				rval = false;
			}
			return rval;
		}

		/**
		 * Uses the same browse-then-select lookup as recycleMessages. Receiving a message on the
		 * auto-acknowledge session is what removes it; nothing is done with the message after
		 * that. Entries not received within 100 ms stay on the queue.
		 */
		synchronized public void discardMessages(int start, int end)
			throws JMSException, ServiceException,
			IOException {
			List trans = browseMessages(start, end, _rejectQueue);
			Connection con = null;
			Session sess = null;
			try {
				AppRegistry appRegistry = 			AppRegistryFactory.getAppRegistry();
				con =  getConnectionFactory().createConnection();
				sess = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
				Queue rejectDest = sess.createQueue(_rejectQueue);
				con.start();
				for (Iterator iter = trans.iterator(); iter.hasNext();) {
					TransactionData tData = (TransactionData) iter.next();
					byte[] correlId = tData.getCidBytes();
					// quotes in the selector literal are doubled
					String cidSel = "JMSCorrelationID = '" + new String(correlId).replace("'", "''")
						+ "'";
					javax.jms.MessageConsumer consumer = sess.createConsumer(
						rejectDest, cidSel);
					Message recvMessage = consumer.receive(100);
				}
			} finally {
				if (sess != null) {
					sess.close();
				}
				if (con != null) {
					con.close();
				}
			}
		}

	}
	
}
