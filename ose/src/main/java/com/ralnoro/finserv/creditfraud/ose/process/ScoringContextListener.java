/*
 * Accepts incoming socket connections and registers each as an OseController with the
 * ScoringContext. connect accepts one socket through SocketMessageService; handleNewConnection
 * checks the new controller's build numbers against the scoring context, derives a tag and task id
 * from its log name, and tries to add it as an input task, falling back to adding it as a response
 * connection, reporting each problem through a coded error. shutdown closes the server socket
 * before the base class shuts down.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseLogConstants;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionServerContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionThread;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessageService;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketMessageService;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Set;

import org.apache.log4j.Logger;

public class ScoringContextListener extends ConnectionThread implements OseLogConstants
    {
    private static final Logger log = Logger.getLogger( ScoringContextListener.class );
    /**
     * A null serverSocket makes connect return null and unbind do nothing.
     */
    final ServerSocket serverSocket;
    public final ScoringContext sCtx;
    final ProcessorContext pCtx;
    final OseWrapperParams oseParams ;
    final TransactionMetadata meta;
    final ProcessorMeasContext mctx;

    /**
     * Constructor establishes ability to create new OseController instances
     * for each accepted connection. ProcessorContext pctx is passed to each
     * new OseController
     * 
     * @param sctx
     * @param pctx
     * @param m
     * @param ose
     * @param ss
     * @param p
     * @param csc
     */
    public ScoringContextListener(
        ScoringContext sctx,
        ProcessorContext pctx,
        TransactionMetadata m,
        OseWrapperParams ose,
        ServerSocket ss,
        ConnectionParams p,
        ConnectionServerContext csc
        )
        {
        super( p, csc );
        serverSocket = ss;
        pCtx = pctx;
        oseParams = ose ;
        sCtx = sctx;
        meta = m;
        mctx = pctx.getMeasContext();
        }

    @Override
	public Logger getLog()
        {
        return log;
        }

    @Override
	public OseMessageService connect(
        ) throws SocketTimeoutException, IOException
        {
        if ( serverSocket == null )
            {
            return null;
            }
        _ctx.traceSockListening( log );
        // The result may be null; only a non-null service gets the accept trace naming the client
        // socket.
        SocketMessageService ms = SocketMessageService.accept( getErrorContext(), serverSocket, getSocketParams() );
        if ( ms != null )
            {
            _ctx.traceSockListenerAcceptConnection( log, SocketMessageService.toString( ms.getClientSocket() ) );
            }
        return ms;
        }

    public SocketParams getSocketParams()
        {
        // Assumes the params given to the constructor are SocketParams; any other type fails the
        // cast here.
        return (SocketParams) _params;
        }

    @Override
	public boolean handleNewConnection(
        OseMessageService ams
        )
        {
        // Read once so every trace decision in this call uses the same setting.
        boolean traceSasAdmin = SystemContext.TraceSASAdmin.get() ;
        // new connection is accepted
        OseController ose = OseController.create( sCtx, _ctx, pCtx, meta, oseParams , ams );
        // Gives the controller a reference to this listener's server socket.
        ose.serverSock.set( serverSocket );
        ConnectionContext osectx = ose._ctx;
        
        // A controller without a connection context is rejected before any other check.
        if(osectx == null)
    		{
    		return false;
    		}
        
        // Socket connections have no handshake, so the context is marked complete right away.
        osectx.startComplete();  // assume connection completes -- by lack of handshake for socket

        Set<String> blds = null;
        // A failure reading build numbers is reported but not fatal by itself; a null or empty
        // result then rejects with "5851".
        try
            {
            blds = ose.getBuildNums();
            }
        catch( OseCodedException e )
            {
            sCtx.handleSCError( e );
            }

        if ( blds == null || blds.isEmpty() )
            {
            sCtx.handleSCError( "5851", ose.toString() );
            return false;   // rejected
            }

        // Build numbers the scoring context finds inconsistent reject the connection with "5852".
        if ( !sCtx.isConsistentBuild( blds ) )
            {
            sCtx.handleSCError( "5852", ose.toString() );
            return false;   // rejected
            }

        // check log name

        String logname = null;

        try
            {
            logname = ose.sccGetLogName();
            }
        catch( OseCodedException e )
            {
            sCtx.handleSCError( e );
            }
        // A missing log name becomes "???" so the tag and reports still have a value.
        if ( logname == null )
            {
            logname = "???" ;
            }
        String abbrevlog = oseParams.abbreviateLogNameForReporting( logname );
        String tag = OseWrapperParams.logNameToTag( abbrevlog );
        osectx.tag.set( tag );
        osectx.logName.set( abbrevlog );
        // The task id comes from the full log name, while the tag and stored log name come from
        // the abbreviated one.
        int task = OseWrapperParams.getTaskIdFromLogName( logname );
        String taskName = ProcessorContext.getTaskName( task );
        String msg = taskName + " " + "logname=" + logname + "  tag=" + tag + " " + ose.toString();

        if(traceSasAdmin)
	        {
	        LogHelper.logMessageOkDone( log , "    accepted " , msg );
	        }

        // Non-input tasks are reported as "5802" but still go on to the response-connection path
        // below.
        boolean isInputTask = ProcessorContext.isInputTask( task );
        if ( !isInputTask )
            {
            sCtx.handleSCError( "5802", msg );
            }

        boolean addedit = false;
        if ( isInputTask )
            {
            // Input tasks are registered under their task id; a refusal is reported as "5803" and
            // falls through to the response path.
            addedit = sCtx.addNewConnection( task, ose );
            if ( addedit )
                {
                if(traceSasAdmin)
	                {
                    LogHelper.logMessageOkDone( log, "      adding " , msg );
	                }
                }
            else
                {
                sCtx.handleSCError( "5803", msg );
                }
            }

        if ( !addedit )
            {
            // see if this is a response connection 
            int taskid = 0 ;
            // The return value decides the outcome: 0 accepts with a "5801" report; a positive id
            // accepts and reports "5804" naming that task, so a return of 5 names task 5's name; a
            // negative value reports "5805", shuts the controller down and leaves the connection
            // rejected.
            taskid = sCtx.addNewConnection( ose );
            if ( taskid == 0 )
                {
                addedit = true ;
                sCtx.handleSCError( "5801", msg);
                }
            else if ( taskid > 0 )
                {
                addedit = true ;
                sCtx.handleSCError( "5804", "added " + ProcessorContext.getTaskName( taskid ) + " not " + msg );
                }
            else
                {
                sCtx.handleSCError( "5805", msg);
                ose.shutdownNow();
                }
            }
        // pushCDC runs whether or not the connection was accepted; the returned flag tells the
        // caller which.
        pushCDC();
        return addedit ;
        }

    @Override
	public synchronized void shutdown(
        )
        {
        // unbind closes the server socket before the base shutdown, so no further connections can
        // be accepted.
        unbind();
        super.shutdown();
        }

    private void unbind(
        )
        {
        if ( serverSocket == null )
            {
            return;
            }
        try
            {
            // An already-closed socket is skipped; close errors are throttled and logged as "5806"
            // for SocketException and "5807" for other IOExceptions, the subclass being caught
            // first.
            if ( !serverSocket.isClosed() )
                {
                serverSocket.close();
                }
            }
        catch( SocketException e )
            {
            getErrorContext().throttleException( log, e, "5806", "0000", "SocketServerThread shutdown()" );
            }
        catch( IOException e )
            {
            getErrorContext().throttleException( log, e, "5807", "0000", "SocketServerThread shutdown()" );
            }
        }

    @Override
	public String toString(
        )
        {
        // Combines the base description, the server socket's text and the connection context's
        // text.
        StringBuilder sb = new StringBuilder();
        sb.append( super.toString() );
        sb.append( SocketMessageService.toString( serverSocket ) );
        sb.append( _ctx.toString() );
        return sb.toString();
        }
    }
