/*
 * Sets up the pipeline of each accepted socket channel for the realtime server. An SSL handler
 * goes at the head of the pipeline when an SSL context was supplied. A new
 * ByteToTransactionDecoder is then added, built from the action list, JSON mapper and type model
 * that all channels share.
 */
package com.ralnoro.finance.fraud.analysis.rtm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.rtm.decoder.ByteToTransactionDecoder;
import com.ralnoro.finserv.common.model.domain.TypeModel;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;

import java.util.List;

/**
 * <p>
 * Creates a newly configured {@link io.netty.channel.ChannelPipeline} for a new channel.
 * </p>
 */
public  class NettyRtmInitializer extends ChannelInitializer<SocketChannel> {

    private final SslContext sslCtx;
    private final List<AbstractAction> actions;
    private final ObjectMapper mapper;
    private final TypeModel typeModel;

    /**
     * A null sslCtx means plain connections; the other arguments are handed unchanged to every
     * decoder this initializer creates.
     */
    NettyRtmInitializer(List<AbstractAction> actions, ObjectMapper mapper, SslContext sslCtx, TypeModel typeModel) {
        this.sslCtx = sslCtx;
        this.actions = actions;
        this.mapper = mapper;
        this.typeModel = typeModel;
    }

    @Override
    public void initChannel(SocketChannel ch) {
        ChannelPipeline p = ch.pipeline();
        if (sslCtx != null) {
            // addFirst puts TLS ahead of every other handler, so the decoder added next only ever
            // sees decrypted bytes.
            p.addFirst(sslCtx.newHandler(ch.alloc()));
        }

        // decodes the incoming bytes into transactions
        p.addLast(new ByteToTransactionDecoder(actions, mapper, typeModel));
   }
}
