/*
 * Runs a store-and-forward loop that reads messages from the secondary service (the persistence
 * side) and forwards each to the primary service, retrying until the send succeeds. One message is
 * held at a time in lastMessageRead, with its measurement in lastMessageMeas; only after a
 * successful send is the message released and its task finished and queued for measurement. The
 * loop ends on interruption, when SAF reading or writing is not allowed, when no secondary service
 * can be obtained, or when a receive yields nothing; the finally block then closes services and
 * marks the thread done.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.MqParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketParams;

import java.util.concurrent.ArrayBlockingQueue;

public class SafProcessor extends PostProcessMsgService
    {
    /**
     * These carry a message across loop passes: one that failed to send stays held and is retried
     * on the next pass before anything new is read.
     */
    private TransactionMeas lastMessageMeas = null;
    private OseMessage lastMessageRead = null;

    public SafProcessor(
        String name,
        PostProcessQueue inQ,
        ArrayBlockingQueue<TransactionMeas> ppm,
        ErrorHandler eh
        )
        {
        super( name, inQ, ppm, eh );
        }

    @Override
	public int getPrimaryTaskId()
        {
        // Both task ids come from the input queue; the primary id is also the task id the run loop
        // measures.
        return _inQueue.getSafSrcTaskId();
        }

    @Override
	public int getSecondaryTaskId()
        {
        return _inQueue.getSafDestTaskId();
        }

    @Override
	public void init(
        ConnectionParams p,
        ConnectionParams s
        )
        {
        // When p is MQ, the secondary params are a copy of s switched to server mode and
        // fire-and-forget so the two services don't share a connection; otherwise they are a
        // SocketParams copy of s.
        _primaryParams = p ; // p, the client connection is used to read from SAF
        if( MqParams.isMQ( p) )
            {
            MqParams mqp = new MqParams( (MqParams) s );
            // don't use the same connection for both message service
            mqp.setServer();
            mqp.setFireAndForget();
            _secondaryParams = mqp ;
            }
        else
            {
            _secondaryParams =  new SocketParams( (SocketParams) s );
            }
        }

    @Override
	public void run()
        {
        try
            {
            running();
            int meastask=getPrimaryTaskId() ;
            // isRetry stays false throughout run, so every service lookup here passes false.
            boolean isRetry = false ;
            
            while ( !Thread.currentThread().isInterrupted() )
                    {
                    // -------------------
                    // Phase 1a: Output previous message
                    // -------------------
                    if ( lastMessageRead != null )
                        {
                        boolean msgSent = false;
                        boolean isPrimary = true;

                        // While output is suspended system-wide no send is tried, so msgSent stays
                        // false and the thread pauses and retries.
                        if ( !SystemContext.SuspendOutput.get() )
                            {
                            try
                                {
                                // The primary service is created lazily and reused across messages
                                // until a failed send closes it.
                                if ( _primary == null )
                                    {
                                    _primary = getMessageService( isPrimary, isRetry );
                                    }
                                }
                            catch( Exception e )
                                {
                                handleError( "get primary message service", e, isPrimary );
                                }

                            // attempt msg service send
                            if( _primary != null )
                                {
                                try
                                    {
                                    _primary.sendMessage( lastMessageRead ); // can throw exceptions
                                    // msgSent becomes true only if sendMessage returns without
                                    // throwing.
                                    msgSent = true; // reach here, sent successfully !
                                    }
                                catch( Exception e )
                                    {
                                    handleError( "send to primary", e, isPrimary );
                                    }
                                }
                            }

                        // Failed sending the message, go to sleep and wait
                        if ( !msgSent )
                            {
                            // On any failure both services are closed so the next pass reconnects
                            // from scratch, while the held message is kept for retry.
                            closeMsgService( true );
                            closeMsgService( false );
                            try
                                {
                                // The pause is read from the queue params on each failure, so a
                                // changed ppQOutputRetryPauseMs applies to the next wait.
                                Thread
                                    .sleep( _inQueue.getParams().ppQOutputRetryPauseMs.get() );
                                }
                            catch( InterruptedException e )
                                {
                                traceInterruptedException( getLog(), e );
                                // Interruption during the pause ends the thread; the finally block
                                // still closes services and marks it done.
                                return; // shutdown the service
                                }
                            // msgSent is false, so it'll try again.
                            continue;
                            }

                        // finished the last message -- go on to getting a new
                        // message
                        lastMessageRead = null;
                        // The measurement is finished and queued only after a successful send, so
                        // time spent on retries counts toward the task.
                        if ( lastMessageMeas != null )
                            {
                            lastMessageMeas.finishTask( meastask );
                            addToMeasQueue( lastMessageMeas );
                            lastMessageMeas = null;
                            }
                        }
                    boolean isPrimary = false;

                    // By this point no message is held, so exiting here drops nothing already
                    // read.
                    if ( !canSafRead() || !canSafWrite() )
                        {
                        return; // exit the thread
                        }

                    // -------------------
                    // Phase 2: Interface with the persistence service
                    // -------------------
                    try
                        {
                        if( _secondary == null )
                            {
                            _secondary = getMessageService( isPrimary , isRetry );
                            }
                        }
                    catch( Exception e )
                        {
                        handleError( "get secondary message service", e, isPrimary );
                        }
                    // Without a secondary service the loop ends instead of retrying.
                    if( _secondary == null )
                        break;

                    try
                        {
                        lastMessageRead = _secondary.receiveRequest(); // can throw exceptions
                        }
                    catch (Exception e)
                        {
                        // A receive failure is treated like an empty receive: the message is null
                        // and the loop ends.
                        lastMessageRead = null;
                        }
                    if ( lastMessageRead == null )
                        {
                        lastMessageMeas = null;
                        break;
                        }
                    // Measurement starts as soon as a message is read; the message itself is sent
                    // at the top of the next pass.
                    lastMessageMeas = TransactionMeas.create();
                    lastMessageMeas.startTask( getPrimaryTaskId() );

                    // Counts messages read, incremented before they are sent.
                    _tranCount.incrementAndGet();
                    }
            }
        catch( Exception e )
            {
            // Any unexpected exception is logged under code "8508" and ends the thread.
            getLog().error( "8508" , e );
            }
        finally
            {
            close();
            doneRunning();
            }
        }
    }
