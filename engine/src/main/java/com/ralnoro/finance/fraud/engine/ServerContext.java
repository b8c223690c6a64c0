/*
 * A start context tied to one OSE instance that keeps the encoding in the context and in the OSE
 * equal. The assertion lets setMessageApiEncoding set it once, or again to the same object.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;

public final class ServerContext extends StartContext
{
	public final OSE ose;

	public ServerContext(OSE ose)
	{
		super(ose.messageApiEncoding);

		this.ose = ose;
	}

	public void setMessageApiEncoding(MessageAPIEncoding apie)
	{
		assert ose.messageApiEncoding == null || ose.messageApiEncoding == apie;
		super.setMessageApiEncoding(apie);
		ose.messageApiEncoding = apie;
	}

	@Override
	public MessageAPIEncoding getMessageApiEncoding()
	{
		return (MessageAPIEncoding) super.getMessageApiEncoding();
	}
}
