/*
 * Netty inbound handler that gathers one HTTP request across several messages, runs every
 * configured action on its URI and JSON body, and answers with a single JSON response. channelRead
 * keeps the request head in a field, appends each content chunk to the body buffer, and on the
 * last chunk calls writeResponse. writeResponse builds an ActionContext, lets the actions write
 * into a byte stream, and sets the headers and cookies. Responses are only written there, and
 * channelReadComplete flushes them. A failing action turns into a 500 JSON body; other exceptions
 * reach exceptionCaught, which writes an error and closes the channel.
 */
package com.ralnoro.finance.fraud.analysis.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.data.model.error.NettyErrorMessage;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

public class HttpServerHandler extends ChannelInboundHandlerAdapter {
    private static final Logger trace = LogManager.getLogger(HttpServerHandler.class);

    /**
     * Sent back as the Server header of every response.
     */
    private static final String SERVER_NAME = "Transaction Analysis Engine";
    private final List<AbstractAction> actions;
    /**
     * Initial size of the body buffer; the StringBuilder still grows past it for larger payloads.
     */
    private static final int BODY_CAPACITY = 1000;
    /**
     * This field and request describe one request at a time: a new HttpRequest replaces both, so
     * the last chunk always answers the most recent request head.
     */
    private StringBuilder body = null;
    private HttpRequest request;
    private final ObjectMapper mapper;

    /**
     * Constructs this object with the input parameters.
     *
     * @param actions the list of actions supported
     * @param mapper the Jackson JSon mapper to convert the body to a DTO
     */
    public HttpServerHandler(List<AbstractAction> actions, ObjectMapper mapper) {
        this.actions = actions;
        this.mapper = mapper;
    }

    /** {@inheritDoc} */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Pairs with the plain ctx.write calls in send100Continue and writeResponse, which queue
        // data until this flush.
        ctx.flush();
    }

    /** {@inheritDoc} */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        try {
            if (msg instanceof HttpRequest) {
                // Kept in a field because the headers and URI are needed later, when the
                // LastHttpContent message arrives in a separate channelRead call.
                HttpRequest req = this.request = (HttpRequest) msg;
                body = new StringBuilder(BODY_CAPACITY);

                // A client that sent Expect: 100-continue waits for this interim response before
                // it sends the body.
                if (HttpHeaders.is100ContinueExpected(req)) {
                    send100Continue(ctx);
                }

                boolean isAuthenticated = authenticateHttpHeader(req);
                if (!isAuthenticated) {
                    // we demand (and require) authentication
                    ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED)).addListener(ChannelFutureListener.CLOSE);
                }
            }
            if (msg instanceof HttpContent) {
                HttpContent httpContent = (HttpContent) msg;
                ByteBuf content = httpContent.content();

                // The chunk is decoded as UTF-8 and copied into the buffer, so the text outlives
                // the release of the message in the finally block.
                if (content.isReadable()) {
                    // set the body from what we read from the buffer
                    body.append(content.toString(CharsetUtil.UTF_8));
                }
                // A message that is both the request and its last content, such as a full request,
                // passes both branches in the same call.
                if (msg instanceof LastHttpContent) {
                    LastHttpContent trailer = (LastHttpContent) msg;

                    // writeResponse returns the keep-alive flag; when it is false, an empty write
                    // whose completion closes the channel runs after the response.
                    if (!writeResponse(trailer, ctx)) {
                        // If keep-alive is off, close the connection once the content is fully written.
                        ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
                    }
                }
            }
        }
        finally {
            // The handler consumes the message and never passes it on, so it must drop the
            // reference count itself.
            ReferenceCountUtil.release(msg);
        }
    }

    private static void send100Continue(ChannelHandlerContext ctx) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);

        ctx.write(response);
    }

    private boolean writeResponse(HttpObject currentObj, ChannelHandlerContext ctx) {
        // Decide whether to close the connection or not.
        boolean keepAlive = HttpHeaders.isKeepAlive(request);
        // This parse happens outside the try below, so a malformed URI leaves channelRead and ends
        // in exceptionCaught.
        URI uri = URI.create(request.getUri());
        ActionContext actx = new ActionContext();

        SearchPayloadDTO spBody = getBody();
        actx.setBody(spBody);

        // Schema and index names come from the URI, so actions can tell whether a request is meant
        // for them.
        actx.setSchemaName(ActionContext.getSchema(uri));
        actx.setIndexName(ActionContext.getIndexName(uri));

        // construct the custom out-bound stream output
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(200000);

        boolean isRun = false;
        HttpResponseStatus status = HttpResponseStatus.OK;
        try {
            for (AbstractAction action : actions) {
                // Calling action.run before the OR means every action runs, even after an earlier
                // one returned true.
                isRun = action.run(actx, uri, null, outputStream) || isRun; // true if any action ran
            }
        } catch (Exception e) {
            trace.error(e.getMessage(), e);

            String error = generateJSONError(new NettyErrorMessage(HttpResponseStatus.INTERNAL_SERVER_ERROR, "Failed:" + uri.toString(), e));
            status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
            // Drops whatever earlier actions already wrote, so the body holds only the error JSON.
            outputStream.reset();

            try {
                outputStream.write(error.getBytes());
            } catch (IOException ioe) { }
        }

        // Build the response object.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(outputStream.toByteArray()));

        LocalDateTime dateTime = LocalDateTime.now();
        response.headers().set(HttpHeaders.Names.DATE, dateTime.toString(ISODateTimeFormat.basicDateTime()));
        response.headers().set(HttpHeaders.Names.SERVER, SERVER_NAME);
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "application/json");
        // Must follow the body being fixed, since the length is the readable byte count of the
        // wrapped output.
        response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, response.content().readableBytes());
        if (keepAlive) {
            // Add 'Connection' header only for a keep-alive connection.
            response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
        }

        // Encode the cookie.
        // Only reflect back what was given to us
        String cookieString = request.headers().get(HttpHeaders.Names.COOKIE);
        if (cookieString != null) {
            Set<Cookie> cookies = ServerCookieDecoder.STRICT.decode(cookieString);
            if (!cookies.isEmpty()) {
                // Reset the cookies if necessary.
                for (Cookie cookie: cookies) {
                    response.headers().add(HttpHeaders.Names.SET_COOKIE, ServerCookieEncoder.STRICT.encode(cookie));
                }
            }
        }
        else {
            // no cookie given; set a default one
            DefaultCookie cookie = new DefaultCookie("tas-http", String.valueOf((Object) Version.identify().get(".version")));
            cookie.setHttpOnly(true);
            cookie.setSecure(true);
            response.headers().add(HttpHeaders.Names.SET_COOKIE, ServerCookieEncoder.STRICT.encode(cookie));
        }

        // Write the response
        ctx.write(response);

        return keepAlive;
    }

    private SearchPayloadDTO getBody() {
        SearchPayloadDTO ret = null;

        String bodyValue = String.valueOf(body);
        if (trace.isTraceEnabled()) {
            trace.trace("paylaod body from client: " + bodyValue);
        }

        // An empty body leaves the result null, and a body Jackson cannot map is logged and also
        // yields null, so actions must accept a missing payload.
        if (!bodyValue.isEmpty()) {
            try {
                ret = mapper.readValue(bodyValue.getBytes(), SearchPayloadDTO.class);
            } catch (Exception e) {
                trace.error(e.getLocalizedMessage(), e);
            }
        }

        return ret;
    }


    /* retrieves user and password from the Basic authorization header */
    private boolean authenticateHttpHeader(HttpRequest req) {
        boolean ret = true;

        String headerValue = HttpHeaders.getHeader(req, HttpHeaders.Names.AUTHORIZATION);

        if (headerValue != null ) {
            // Takes the text after the first space, for example Basic abc gives abc; with no space
            // indexOf returns -1 and the whole header is used.
            String data = headerValue.substring(headerValue.indexOf(' ')+1);
            // we have the data, let io base64 decode
            byte[] bytes = Base64.decodeBase64(data);

            // For user:pw the array is user and pw; split drops trailing empty strings, so user:
            // gives one element and the check below keeps ret true.
            String[] usernameAndPassword = new String(bytes).split(":");

            if (usernameAndPassword != null && usernameAndPassword.length >= 2 && usernameAndPassword[0] != null && usernameAndPassword[1] != null) {
                ret = authenticate(usernameAndPassword[0], usernameAndPassword[1]);
            }
        }

        return ret;
    }

    private boolean authenticate(String username, String password) {
        // no authentication back-end; every user is accepted
        return true;
    }


    /** {@inheritDoc} */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The message and the throwable are turned into JSON by generateJSONError before the
        // channel is closed below.
        String val = generateJSONError(new NettyErrorMessage(HttpResponseStatus.INTERNAL_SERVER_ERROR, cause.getMessage(), cause));

        ctx.writeAndFlush(val);

        trace.error(cause.getLocalizedMessage() + ":" + val, cause);

        ctx.close();
    }

    private String generateJSONError(NettyErrorMessage msg) {
        // Fallback body {404 Not Found}, returned only when Jackson fails to serialize the error
        // message.
        String val = "{" + HttpResponseStatus.NOT_FOUND.toString() + "}";

        try {
            val = mapper.writeValueAsString(msg);
        } catch (IOException e) { }

        return val;
    }
}
