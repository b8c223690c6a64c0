/*
 * Base for one unit of SAS work. Subclasses encode their request with write, fill themselves from
 * the reply with decode, and report a message size; the socket channel uses the inherited
 * setPendingThread and await to wait for the reply.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.io.AbstractInputStream;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

public abstract class SASTask extends Parkable {
	protected final SAS sas;

	protected SASTask(SAS sas) {
		this.sas = sas;
	}

	public abstract boolean decode(AbstractInputStream istream, MessageCodec codec);

	public abstract void write(OutputStream ostream, TransactionCodec transactionCodec, MessageContent messageContent);

	public abstract int getMessageSize();
}
