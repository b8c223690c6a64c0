package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ibm.mq.MQMessage;
import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.io.IOException;

/**
 * Extends {@link OseMessage} to provide message methods for MessageService
 */
public class MqOseMessage extends OseMessage
{

	/**
	 * Generate a list of message properties specific to MQ
	 * 
	 * @param m
	 * @return - String representation of the properties found in the MQMessage
	 */
	public static final String toString(MQMessage m)
	{
		StringBuilder sb = new StringBuilder();
		if (!StringUtil.isEmpty(m.replyToQueueManagerName))
			sb.append(" replyToQueueManagerName=" + m.replyToQueueManagerName);
		if (!StringUtil.isEmpty(m.replyToQueueName))
			sb.append(" replyToQueueName=" + m.replyToQueueName);
		// Ids are printed as hex and left out only when null; names are left out when empty.
		if (m.correlationId != null)
			sb.append(" correlationId=" + ByteUtils.toHex(m.correlationId, 0, m.correlationId.length));
		if (m.messageId != null)
			sb.append(" messageid=" + ByteUtils.toHex(m.messageId, 0, m.messageId.length));
		if (m.groupId != null)
			sb.append(" groupId=" + ByteUtils.toHex(m.groupId, 0, m.groupId.length));

		return sb.toString();

	}

	/**
	 * Populates the internal MQMessage of the the created MqOseMessage and creates the payload as a generic OseMessage form the raw
	 * message input.
	 * 
	 * @param m
	 * @return MqOseMessage which preserves system specific data
	 * @throws IOException
	 */
	public static MqOseMessage createUsing(MQMessage m) throws IOException
	{
		int len = m.getDataLength();
		byte[] buf = new byte[len];
		m.readFully(buf);
		// The read position is reset to 0 after copying the payload, so the wrapped MQMessage can
		// be read again from the start.
		m.seek(0);
		MqOseMessage ose = new MqOseMessage(new OseMessage(buf));
		// The received MQMessage replaces the one the constructor built, so its header fields such
		// as ids, reply-to queue and put time are kept.
		ose._mqMessage = m;
		return ose;
	}

	/**
	 * Return a String of MQMessage header properties formatted for output to a log file.
	 * 
	 * @param osemsg
	 * @param showbytes - controls call to {@link OseMessage#toString(OseMessage, boolean)}
	 * @return String with the properties
	 */
	public final static String toString(MqOseMessage osemsg, boolean showbytes)
	{
		// The wrapped MQMessage is never null here, since both the constructor and createUsing set
		// it.
		MQMessage mq = osemsg.getMQMessage();
		StringBuilder sb = new StringBuilder();

		sb.append(" priority=" + mq.priority);
		sb.append(" expiry=" + mq.expiry);
		sb.append(" persistence=" + mq.persistence);

		sb.append(" offset=" + mq.offset);
		sb.append(" originalLength=" + mq.originalLength);

		sb.append(" backoutCount=" + mq.backoutCount);
		sb.append(" encoding=" + mq.encoding);
		sb.append(" characterSet=" + mq.characterSet);

		sb.append(" feedback=" + mq.feedback);
		sb.append(" report=" + mq.report);
		sb.append(" messageFlags=" + mq.messageFlags);
		sb.append(" messageSequenceNumber=" + mq.messageSequenceNumber);
		sb.append(" messageType=" + mq.messageType);

		if (!StringUtil.isEmpty(mq.userId))
			sb.append(" userId=" + mq.userId);

		if (!StringUtil.isEmpty(mq.format))
			sb.append(" format=" + mq.format);
		if (!StringUtil.isEmpty(mq.applicationIdData))
			sb.append(" applicationIdData=" + mq.applicationIdData);
		if (!StringUtil.isEmpty(mq.applicationOriginData))
			sb.append(" applicationOriginData=" + mq.applicationOriginData);
		if (!StringUtil.isEmpty(mq.putApplicationName))
			sb.append(" putApplicationName=" + mq.putApplicationName);
		sb.append(" putApplicationType=" + mq.putApplicationType);

		// The id fields come after the header fields and before the payload dump.
		sb.append(toString(mq));
		sb.append(OseMessage.toString(osemsg, showbytes));
		return sb.toString();
	}

	private MQMessage _mqMessage = null;

	/**
	 * Instantiates a new MessageService message from a generic message.
	 * 
	 * @param m - Generic message
	 * @throws IOException - writing the message contents resulted in IO Exception
	 */
	public MqOseMessage(OseMessage m) throws IOException
	{
		super(m);
		// A fresh MQMessage holds only the payload bytes; its header fields start at MQMessage
		// defaults, so callers set ids and reply-to afterwards.
		_mqMessage = new MQMessage();
		_mqMessage.write(m.getBytes());
		// Rewind so the bytes just written can be read from the start.
		_mqMessage.seek(0);
	}

	/**
	 * Gets the correlation ID
	 * 
	 * @return correlation ID
	 */
	public byte[] getCorrelationId()
	{
		// Returns the MQMessage's own array, so changing its contents changes the message's id.
		return _mqMessage.correlationId;
	}

	/**
	 * Gets the message ID
	 * 
	 * @return message ID
	 */
	public byte[] getMessageId()
	{
		return _mqMessage.messageId;
	}

	/**
	 * Sets the correlation ID
	 * 
	 * @param id - correlation ID
	 */
	public void setCorrelationId(byte[] id)
	{
		_mqMessage.correlationId = id;
	}

	/**
	 * Sets the message ID
	 * 
	 * @param id - message ID
	 */
	public void setMessageId(byte[] id)
	{
		_mqMessage.messageId = id;
	}

	/**
	 * TODO: protect this ?
	 * 
	 * @return MQMessage
	 */
	public MQMessage getMQMessage()
	{
		return _mqMessage;
	}

	/**
	 * @return MQ reply to queue name
	 */
	public String getMQreplyToQueueName()
	{
		return _mqMessage.replyToQueueName;
	}

	/**
	 * @return reply to queue manager name
	 */
	public String getMQreplyToQueueManagerName()
	{
		return _mqMessage.replyToQueueManagerName;
	}

	/**
	 * Generate a String of message contents plus properties of the MQMessage header
	 * 
	 * @see OseMessage#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(toString(_mqMessage));
		sb.append(super.toString());
		return sb.toString();
	}

}
