/*
 * Narrows the base factory so get and create return MessageAPIEncoding. getDefault takes the base
 * factory's default if it is already this subclass, and otherwise makes a new instance of this
 * subclass.
 */
package com.ralnoro.finance.fraud.engine.io;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;

public class MessageApiEncodingFactory extends com.ralnoro.finance.fraud.transaction.MessageApiEncodingFactory
{
	public static MessageApiEncodingFactory getDefault()
	{
		return Default.DEFAULT;
	}

	@Override
	public MessageAPIEncoding get(MessageAPI api, Encoding encoding)
	{
		return (MessageAPIEncoding) super.get(api, encoding);
	}

	@Override
	public MessageAPIEncoding create(MessageAPI api, Encoding encoding)
	{
		// Builds a new instance for each call.
		return new MessageAPIEncoding(api, encoding);
	}

	private static class Default
	{
		final static MessageApiEncodingFactory DEFAULT;
		/**
		 * Runs when Default is first accessed, which happens on the first getDefault call.
		 */
		static
		{
			com.ralnoro.finance.fraud.transaction.MessageApiEncodingFactory existing = com.ralnoro.finance.fraud.transaction.MessageApiEncodingFactory.getDefault();
			DEFAULT = existing instanceof MessageApiEncodingFactory
				? (MessageApiEncodingFactory) existing
				: new MessageApiEncodingFactory();
		}
	}
}
