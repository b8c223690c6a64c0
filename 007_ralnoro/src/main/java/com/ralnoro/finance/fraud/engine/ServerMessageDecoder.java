/*
 * Turns bytes arriving on a client socket into server transactions and hands each complete one to
 * the OSE executor. decode runs again as more input arrives. On first use it works out the
 * channel's codec. Between calls it keeps a half-decoded transaction in pendingTransaction, and
 * only execute clears it, so the next call starts a fresh transaction from the factory.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.io.OSESocketChannel;
import com.ralnoro.finance.fraud.engine.client.io.netty.ByteBufInputStream;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageDecoder;
import com.ralnoro.finance.fraud.engine.io.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.util.Factory;

import java.io.IOException;
import java.nio.BufferUnderflowException;

public class ServerMessageDecoder extends MessageDecoder
{
	private final Factory<ServerTransaction> factory;
	private final OSE ose;
	private ServerTransaction pendingTransaction;

	public ServerMessageDecoder(Factory<ServerTransaction> factory, OSESocketChannel ch, OSE ose)
	{
		super(ch);
		this.factory = factory;
		this.ose = ose;
	}

	@Override
	public OSESocketChannel channel()
	{
		return socketChannel;
	}

	/**
	 * Subclasses override this to add work before submission. The pending slot is cleared before
	 * submitting; otherwise the next decode would keep filling a transaction the executor already
	 * owns.
	 */
	protected void execute(ServerTransaction t)
	{
		pendingTransaction = null;
		ose.submitToExecutor(t);
	}

	@Override
	protected boolean decode(ByteBufInputStream istream)
	{
		try
		{
			ServerTransaction t = pendingTransaction;
			MessageCodec codec = socketChannel.codec;
			if (t == null)
			{
				if (codec == null)
				{
					// A null result means no codec could be chosen yet from the buffered bytes, so
					// nothing is decoded and the sniff is tried again on the next call.
					codec = MessageCodec.sniff(istream, MessageApiEncodingFactory.getDefault());
					if (codec == null)
						return false;
					socketChannel.codec = codec;
				}
				t = pendingTransaction = factory.next();
				t.clientChannel = socketChannel;
			}

			try
			{
				if (!codec.decode(istream, t))
					return false;

				execute(t);
				return true;
			}
			catch (BufferUnderflowException e)
			{
				// Incomplete message; wait for more input.
				return false;
			}
		}
		catch (IOException e)
		{
			throw new OSEAssertionException(e);
		}
	}
}
