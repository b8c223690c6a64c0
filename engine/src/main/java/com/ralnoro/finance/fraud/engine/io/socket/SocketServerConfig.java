package com.ralnoro.finance.fraud.engine.io.socket;

import com.ralnoro.finance.fraud.transaction.LengthCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;

import java.net.InetSocketAddress;

/**
 * This config is intended for a configuration once and then used thereafter situation.  Consistency
 * amongst thread's visibility of this state isn't implemented because it's unsynchronized and would not
 * otherwise prevent incorrect use by components.  In other words, if the objects in this instance were
 * to set/store/share state changed from its default,  it would have to be complete before the instance is
 * handed to the server.
 */
public class SocketServerConfig {
    public String name;

    public int ioRatio = 100;

    public int listenPort;
    public String listenAddress;

    public MessageContent messageContent;
    public LengthCodec lengthCodec = LengthCodec.DEFAULT;
    public SegmentCodec segmentCodec = SegmentCodec.NAKED;

    public EventLoopGroup listenEventLoopGroup;
    public EventLoopGroup clientEventLoopGroup;

    // The number of threads for the client pool.
    public int threadCount;

    // Maximum number of inbound client connections.
    public int channelLimit = 1;
    /**
     * Matched as a whole against "host" and then "host:port" of each client.
     */
    public String whiteListRegex = "";

    public boolean messageLoggingEnabled = false;
    public boolean eventLoggingEnabled = false;

    public boolean flush = false;

    public void setName(String name) {
        this.name = name;
    }

	/**
	 * Base server configuration with the default server name.  The ServerBootstrap is created
	 * lazily through the constructBootstrap method.
	 */
	public SocketServerConfig() {
		name = "Socket Server";
	}

	/**
	 * Retrieve the proper instance of the server bootstrap.  Creates one if it's not yet been initialized.
	 * @return this LISTENER's base bootstrap instance
	 */
	public ServerBootstrap getBootstrap() {
		// Lazy creation is unsynchronized, so call this before the config is shared between
		// threads.
		if (bootstrap == null) {
			bootstrap = constructBootstrap();
		}
		return bootstrap;
	}
	private ServerBootstrap bootstrap;

	public void setLengthCodec(LengthCodec codec) {
		lengthCodec = codec;
	}

	public void setSegmentCodec(SegmentCodec codec) {
		segmentCodec = codec;
	}

	public void setAllowedClientPattern(String pattern)
	{
		whiteListRegex = pattern;
	}

	public void setMessageContent(MessageContent messageContent) {
		this.messageContent = messageContent;
	}

	/**
	 * Subclasses override this method to adjust the configuration.
	 * @return boostrap instance to drive the server.
	 */
	protected ServerBootstrap constructBootstrap() {
		ServerBootstrap b = new ServerBootstrap();

		b.childOption(ChannelOption.SO_KEEPALIVE, Boolean.TRUE);

		// With both marks at 16 bytes, a child channel turns unwritable once more than 16 bytes
		// are pending.
		b.childOption(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK,   16);
		b.childOption(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK,  16);

		// Set with option, not childOption, so 64 * 1024 = 65536 bytes applies to the listening
		// channel.
		b.option(ChannelOption.SO_RCVBUF, 64 * 1024);
		b.option(ChannelOption.SO_SNDBUF, 64 * 1024);

		// receive buffer allocation API choice: enable pooled buffer API
		b.option(ChannelOption.ALLOCATOR, new PooledByteBufAllocator(true));

		return b;
	} //constructBootstrap()

    public ServerBootstrap getServerBootstrap() {
		// Null until getBootstrap has been called.
		return bootstrap;
	}

    public void setKeepAlive(boolean keepAlive) {
    	// Throws NullPointerException if getBootstrap has not been called yet; the same holds for
    	// the other bootstrap setters.
    	this.bootstrap.childOption(ChannelOption.SO_KEEPALIVE, keepAlive);
    }

    public void setThreadCount(int threadCount) {
    	this.threadCount = threadCount;
    }

    /** Return the address/port that the server listens on.  Without a listen address the
     * socket address is bound to the wildcard address.
     * @return listening socket address
     */
    public InetSocketAddress getLocalSocketAddress() {
        // A null or empty address binds the wildcard address; port 0 lets the system pick a free
        // port.
        if (listenAddress == (String) null || listenAddress.length() == 0) {
            return new InetSocketAddress(listenPort);
        }
        else {
            return new InetSocketAddress(listenAddress, listenPort);
        }
    }

    public int getListenPort() {
        // Returns the configured port, not the bound one, so a configured 0 stays 0.
        return getLocalSocketAddress().getPort();
    }

    public void setRecvBufferSize(int size) {
    	this.bootstrap.childOption(ChannelOption.SO_RCVBUF, size);
    }

    public void setSendBufferSize(int size) {
    	this.bootstrap.childOption(ChannelOption.SO_SNDBUF, size);
    }

    public void setSendLowWaterMark(int size) {
    	this.bootstrap.childOption(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, size);
    }

    public void setRecvHighWaterMark(int size) {
    	this.bootstrap.childOption(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, size);
    }

	public void setChannelLimit(int channelLimit) {
		this.channelLimit = channelLimit;
	}

	public void setClientEventLoopGroup(EventLoopGroup clientEventLoopGroup) {
		this.clientEventLoopGroup = clientEventLoopGroup;
	}

	// Add listener so that the pipeline gets a pass through log entry on all methods.
	public void setEventLoggingEnabled(boolean enabled) {
		eventLoggingEnabled = enabled;
	}

	public void setMessageLoggingEnabled(boolean enabled) {
		messageLoggingEnabled = enabled;
	}

	// Writer flush behavior.
	public void setFlush(boolean flush) {
		this.flush = flush;
	}

	public void setListenAddress(String listenAddress) {
		this.listenAddress = listenAddress;
	}

	//socket backlog depth
	public void setListenBacklogDepth(int listenBacklogDepth) {
		this.bootstrap.option(ChannelOption.SO_BACKLOG, listenBacklogDepth);
	}

	public void setListenEventLoopGroup(EventLoopGroup listenEventLoopGroup) {
		this.listenEventLoopGroup = listenEventLoopGroup;
	}

	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}
} //end SocketServerConfig class
