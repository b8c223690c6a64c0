/*
 * An IBM MQ connector whose transactions answer the USC with a ping reply before, or instead of,
 * normal processing. The reader gives a pooled submit channel only to messages of type 1, and that
 * channel carries the original message. When a transaction runs with a channel, sendPing submits a
 * reply. If the message carried an SCC command, the transaction itself becomes the reply and
 * processing stops. Otherwise a fresh CMD transaction is built from the SMC segment, and normal
 * processing follows. The channel is cleared after the submit, so each transaction pings at most
 * once.
 */
package com.ralnoro.finance.fraud.engine;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.Pooled;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.meta.SccCmdCode;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public class UscConnector extends MQConnector {
	private static final Logger logger = Logger.getLogger(UscConnector.class);
	
	@Override
	public synchronized void start(final ServerContext ctx) throws Exception {
		// The reply queue name is checked before the base connector is started.
		Configurations.ensureNotEmpty("replyToQueueName", config.replyQueueName);
		super.start(ctx);
		// The factory is replaced after super.start, so transactions created from then on are
		// UscTransaction instances bound to this connector, each taking the next context from
		// contextFactory.
		transactionFactory = new OSETransactionFactory(contextFactory, ctx.ose, executeAction) {
			@Override public ServerTransaction create() {
				UscTransaction rv = new UscTransaction(ose, executeAction, this);
				rv.context = contextFactory.next();
				rv.connector = UscConnector.this;
				return rv;
			}
		};
	}

	@Override MQTransactionReader createReader() throws MQException {
		return new Reader(codec);
	}

	private final class Reader extends MQTransactionReader {
		protected Reader(MessageCodec codec) throws MQException {
			super(codec);
		}
			
		@Override
		protected void setClientChannel(final ServerTransaction txn, final MQMessage msg) {
			// Only messageType 1 gets a channel. Any other message is asserted to be type 8 with
			// no channel, which makes run_ skip the ping.
			if(msg.messageType == 1) {
				MQSubmitChannel ch = channelPool.next();
				ch.message = msg;
				txn.clientChannel = ch;
			} else {
				assert msg.messageType == 8; //reply
				assert txn.clientChannel == null;
			}
		}
	}
	
	private static final class UscTransaction extends ServerTransaction implements Pooled {
		
		/**
		 * Copies f.length bytes from src, starting at the field's own offset, into tgt at offset;
		 * for example a field at offset 10 of length 4 fills tgt[offset..offset+3].
		 */
		private static void copy(Field f, byte[]src, byte[]tgt, int offset) {
			System.arraycopy(src, f.offset, tgt, offset, f.length);
		}
		
		public UscTransaction(OSE ose, Action executeAction, OSETransactionFactory factory) {
			super(ose, executeAction);
		}
	
		@CheckForNull @Override
		protected MultiOrg getMultiOrg(final CharSequence nm) {
			return ose.metadataService.getView().getMultiOrg(nm);
		}

		@Override
		protected void run_() {
			// An SCC segment marks a command whose only answer is the ping, so the transaction is
			// released without normal processing.
			if(clientChannel != null) {
				sendPing();
				if(hasSegment(SegmentType.SCC)) {
					release();
					return;
				}
			}
			super.run_();
		}

		/**
		 * In both branches the SCC layout is instance id, then message count, then a flag byte.
		 * With sccCmdInfo.offset 20, an id length of 8 and a count length of 6, the id sits at
		 * 20..27, the count at 28..33 and Y at 34.
		 */
		private void sendPing() {
			final MessageAPIEncoding apie = getMessageApiEncoding();
			byte[] scc = getSegment(SegmentType.SCC);
			Transaction reply;
			
			int offset = apie.sccCmdInfo.offset;
			if(scc == null) {
				reply = new Transaction(messageApiEncoding);
				reply.context = context;
				reply.addSegment(SegmentType.SMH);
				apie.smhTranType.setString(reply, "CMD");
				apie.smh_resp_req.setString(reply, "0");
				scc = reply.addSegment(SegmentType.SCC);

				// The SMC segment of the incoming transaction supplies the id and count echoed
				// back in the new reply.
				final byte[] smc = getSegment(SegmentType.SMC);
				copy(apie.smcUscInstId, smc, scc, offset);
				offset += apie.smcUscInstId.length;
				copy(apie.smcMsgCnt, smc, scc, offset);
			} else { //command from the USC
				reply = this;
				offset += apie.smcUscInstId.length;
				// When the incoming transaction is reused as the reply, its RRR segment is removed
				// before it is sent.
				dropSegment(SegmentType.RRR);
			}
			apie.sccCmdCode.setString(reply, SccCmdCode.UscPingReply.value);
			scc[offset + apie.smcMsgCnt.length] = apie.encoding.Y;
			final MQSubmitChannel ch = (MQSubmitChannel)clientChannel;
			ch.submit(reply);
			// Clearing the channel after the submit keeps the same channel from being used again
			// by this transaction.
			clientChannel = null;			
			logger.trace("(requested) ping sent to the USC");
		}
	}
}
