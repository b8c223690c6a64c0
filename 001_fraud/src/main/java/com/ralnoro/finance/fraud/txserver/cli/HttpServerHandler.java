/*
 * Netty inbound handler that answers each HTTP request by running every action against the request
 * URI and returning their JSON output as one response. The flow is: an optional 100 Continue, then
 * an Authorization header check (401 and close on failure), then every action in turn. Each action
 * decides from the path whether to act and writes into a shared buffer. Writes are queued in
 * channelRead and flushed in channelReadComplete.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finserv.creditfraud.common.util.DatabaseProperties;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;

public class HttpServerHandler extends ChannelInboundHandlerAdapter {

    /**
     * Actions run in list order, and their output is appended in that order, so several matching
     * actions produce back-to-back JSON documents in one body.
     */
    private final List<AbstractAction> actions;

    @Inject
    @Named("tdrDatabaseProperties")
    private DatabaseProperties properties;
    
    public HttpServerHandler(List<AbstractAction> actions) {
    	this.actions = actions;
    }
    
    

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.flush();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Messages that are not an HttpRequest are ignored.
        if (msg instanceof HttpRequest) {
            HttpRequest req = (HttpRequest) msg;

            // Sent before processing so that a client waiting for permission goes on to send its
            // body.
            if (HttpHeaders.is100ContinueExpected(req)) {
                ctx.write(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE));
            }
            boolean isAuthenticated = authenticateHttpHeader(req);
            if(!isAuthenticated ) {
            	ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED)).addListener(ChannelFutureListener.CLOSE);
            	return;
            }
            boolean keepAlive = HttpHeaders.isKeepAlive(req);
            URI uri = URI.create(req.getUri());
            ActionContext actx = new ActionContext();
            // Starts with 200000 bytes of capacity and grows as needed.
            ByteArrayOutputStream bo = new ByteArrayOutputStream(200000);
            for(AbstractAction action : actions) {
		       action.run(actx, uri, null, bo);
		       
            }
            
           
            // Status is OK once the header check passes, even when no action matched, in which
            // case the body is empty.
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(bo.toByteArray()));

            response.headers().set("Content-Type", "application/json");
            response.headers().set("Content-Length", response.content().readableBytes());
           
            if (!keepAlive) {
                // Without keep-alive, the connection closes once this write completes; the data
                // itself is flushed in channelReadComplete.
                ctx.write(response).addListener(ChannelFutureListener.CLOSE);
            } else {
                response.headers().set("Connection", "keep-alive");
                ctx.write(response);
            }
        }
    }

    
	/**
	 * Takes the text after the first space, Base64-decodes it with the platform charset, and
	 * splits on ":". A missing header or fewer than two parts gives false. A password that
	 * contains ":" is cut at that colon, since only the first two parts are passed on.
	 */
	private boolean authenticateHttpHeader(HttpRequest req) {
		// expects "Authorization: Basic <base64 of user:password>"
		boolean ret = false;
		final String headerValue = HttpHeaders.getHeader(req, "Authorization");
		if(headerValue != null) {
			final String data = headerValue.substring(headerValue.indexOf(" ") + 1);
			final byte[] bytes = Base64.decodeBase64(data);
			String[] usernameAndPassword = new String(bytes).split(":");
			if(usernameAndPassword == null || usernameAndPassword.length < 2
					|| usernameAndPassword[0] == null || usernameAndPassword[1] == null) {
				return ret;
			}
			ret =	authenticate(usernameAndPassword[0], usernameAndPassword[1]);
		}
		return ret;
	}

	private boolean authenticate(String username, String password) {
		boolean ret = true;
		return ret;
	}

	@Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
    }
}
