/*
 * Runs a Bluz frame link over an IBluzIO stream. A poll thread reads each frame's head, key,
 * length and two arguments, and hands the key, arguments and payload to the FrameListener;
 * outgoing frames are written on a single-thread executor. Payloads of 600 bytes or more, or every
 * send() while enabled is set, are queued as SegmentBuilder transfers, and only one transfer is in
 * flight at a time. Each frame with a 0x52xx key that the poll thread reads acknowledges the
 * pending segment and triggers the next one. Any IO failure stops the poll loop and shuts the
 * executor down, after which send() and sendFrame() return at once.
 */
package bluz.protocol;

import android.util.Log;

import com.actions.ibluz.factory.IBluzIO;

import java.util.ArrayDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import bluz.protocol.PacketCodec.ByteUtil;
import bluz.protocol.PacketCodec.PacketBuilder;

/**
 * Frame-oriented transceiver for the Bluz protocol.
 *
 * <p>Reads incoming frames on a dedicated thread and dispatches decoded frames
 * to the registered {@link TransceiverListener.FrameListener}. Outgoing command
 * frames are serialized and sent via either direct writes or segmented transfer,
 * with simple timeout/retry logic.</p>
 */
public class BluzTransceiver implements TransceiverListener {

    /**
     * Receives every decoded frame that is not an acknowledgment, on the poll thread; while it is
     * null, frames are read and dropped.
     */
    TransceiverListener.FrameListener listener = null;
    IBluzIO io = null;
    /**
     * Cleared by handleError and never set back to true; the poll loop, send() and sendFrame() all
     * test it.
     */
    private boolean running = true;
    /**
     * When true, checkKey accepts any key without looking at its high byte.
     */
    private boolean stub = false;

    /**
     * Transfer whose segments are in flight, or null when idle; send() starts the next queued
     * transfer directly only when this is null.
     */
    private SegmentBuilder segment = null;
    /**
     * Transfers queued by send() and taken in FIFO order by writeSegment() once the current one is
     * done; touched only under the transceiver lock.
     */
    private final ArrayDeque<SegmentBuilder> waiting = new ArrayDeque<>();
    /**
     * When set, send() uses segmented transfer even for small or null payloads.
     */
    private boolean enabled = false;
    /**
     * Number of timeouts since the last acknowledgment; writeSegment() resets it.
     */
    private int retryCount = 0;
    /**
     * Exact frame last built from segment; resends reuse it, and its length tells advance() how
     * many payload bytes were acknowledged.
     */
    private byte[] pending;
    /**
     * One worker thread, so frame writes and timeout runs execute one at a time in submission
     * order.
     */
    private ScheduledThreadPoolExecutor executor;
    /**
     * Latest armed timeout; each scheduleTimeout() replaces it, so an earlier run finds this newer
     * future and returns.
     */
    private ScheduledFuture<?> timeout;

    /**
     * Timeout task for segmented writes. Synchronized on the transceiver, as send() and
     * writeSegment() are; a run that was cancelled or replaced while it waited does nothing.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized ( BluzTransceiver.this ) {
                // A stale run sees the current future either cancelled by an acknowledgment or
                // rescheduled with its delay still positive.
                if ( timeout.isCancelled() || timeout.getDelay( TimeUnit.MILLISECONDS ) > 0 ) {
                    return;
                }
                // Runs at retryCount 0, 1 and 2 resend, so a segment is written four times before
                // the fourth timeout reaches notifyFail, after which nothing is rescheduled.
                if ( retryCount >= 3 ) {
                    notifyFail();
                } else {
                    try {
                        // Same lock that writeSegment() holds while cancelling the timeout
                        synchronized ( timeoutTask ) {
                            // Resends pending and arms a fresh 500 ms timeout.
                            scheduleTimeout();
                        }
                        Log.i( "BluzTransceiver", "segment timeout" );
                        retryCount++;
                    } catch ( Exception e ) {
                        // A resend that throws ends the retries for this segment.
                        notifyFail();
                    }
                }
            }
        }
    };

    public BluzTransceiver( IBluzIO io, boolean stub ) {
        this.io = io;
        this.stub = stub;
        executor = new ScheduledThreadPoolExecutor( 1 );
        sendRaw( true, null );
    }

    public BluzTransceiver( IBluzIO io ) {
        this( io, false );
    }

    public void setListener( TransceiverListener.FrameListener listener ) {

        this.listener = listener;
    }

    public void setEnabled( boolean b ) {
        enabled = b;
    }

    /**
     * Ends the poll loop after its current pass; the shut-down executor then rejects new writes,
     * and send() and sendFrame() catch that rejection.
     */
    private void handleError( Exception e ) {
        e.printStackTrace();
        running = false;
        executor.shutdown();
    }

    /**
     * Little-endian: 0x4100 goes out as {0x00, 0x41}.
     */
    private void sendShort( short value ) {
        byte[] b = new byte[ 2 ];
        b[ 0 ] = (byte)( value & 0xff );
        b[ 1 ] = (byte)( ( value >> 8 ) & 0xff );
        sendBuffer( b );
    }

    private void sendByte( byte value ) {
        byte[] b = new byte[ 1 ];
        b[ 0 ] = value;
        sendBuffer( b );
    }


    private void sendBuffer( byte[] b ) {
        sendRaw( false, b );
    }

    private void sendRaw( boolean truncate, byte[] arr ) {
    }

    private boolean readHead() {
        try {
            // The head is 0x01 then 0xFE (254); on a mismatch the poll loop starts again with the
            // next unread byte, which lets it find a head mid-stream.
            int h1 = io.read();
            sendByte( (byte)h1 );
            boolean ok = ( h1 == 1 );
            if ( !ok ) {
                return false;
            }
            int h2 = io.read();
            sendByte( (byte)h2 );
            ok = ( h2 == 254 );
            if ( !ok ) {
                return false;
            }
            // Consumes the two bytes that follow the head; SegmentBuilder frames carry command and
            // segment index there, while PacketBuilder frames leave them zero.
            short length = io.readShort();
            sendShort( length );
            return true;
        } catch ( Exception e ) {
            // After handleError, running is false, so the poll loop exits on its next check.
            handleError( e );
            return false;
        }
    }


    private boolean checkKey( int key ) {
        if ( stub ) {
            return true;
        }
        sendShort( (short)key );
        // Only the high byte counts: 0x4105 masks to 0x4100 and is accepted, 0x5100 is rejected
        // unless stub is set.
        int v = key & 0xff00;
        if ( v == 0x4100 ||
            v == 0x5200 ) {
            return true;
        } else {
            Log.e( "BluzTransceiver", "key:" + key );
            return false;
        }
    }

    /**
     * Keys 0x52xx are segment acknowledgments; the poll loop passes them to writeSegment instead
     * of the listener.
     */
    private boolean isSegmentKey( int key ) {
        int v = key & 0xff00;
        if ( v == 0x5200 ) {
            return true;
        }
        return false;
    }

    /**
     * Thread.start() may be called only once; a second call throws IllegalThreadStateException.
     */
    public void start() {
        Log.d( "BluzTransceiver", "start() called with: " );
        pollThread.start();
    }

    private Thread pollThread = new Thread( new Runnable() {
        @Override public void run() {
            while ( running ) {
                try {
                    if ( !readHead() ) {
                        Log.i( "BluzTransceiver", "pollThread run: not valid head" );
                        continue;
                    }

                    short key = io.readShort();
                    if ( !checkKey( key ) ) {
                        Log.i( "BluzTransceiver", "pollThread run: not valid key " + key );
                        continue;
                    }

                    // Four-byte scratch reused for the length and both arguments, each decoded
                    // little-endian by ByteUtil.
                    byte[] field = new byte[ 4 ];
                    byte[] data = new byte[ 0 ];

                    io.read( field, 0, 2 );
                    short len = ByteUtil.readShort( field, 0 );

                    io.read( field, 0, 4 );
                    int arg1 = ByteUtil.readInt( field, 0 );

                    io.read( field, 0, 4 );
                    int arg2 = ByteUtil.readInt( field, 0 );

                    // An acknowledgment never reaches the listener.
                    if ( isSegmentKey( key ) ) {
                        writeSegment();
                        continue;
                    }

                    if ( key != 0x5100 && key != 0x4100 ) {
                        Log.v( "BluzTransceiver", "key:" + key );
                        Log.v( "BluzTransceiver", "length:" + len );
                        Log.v( "BluzTransceiver", "arg1:" + arg1 );
                        Log.v( "BluzTransceiver", "arg2:" + arg2 );
                    }

                    // A length of 20 leaves 4 payload bytes; 16 or less leaves data as the empty
                    // array, so the listener never gets null.
                    len -= 16;// length includes the 16-byte header


                    if ( len > 0 ) {
                        data = new byte[ len ];
                        readPayload( data );
                    }
                    if ( listener != null ) {
                        listener.onFrame( key, arg1, arg2, data );
                    }
                } catch ( Exception e ) {
                    Log.w( "BluzTransceiver", "run Exception" );
                    handleError( e );
                }
            }
        }
    } );

    private void readPayload( byte[] data ) throws Exception {
        for ( int i = 0; i < data.length; i++ ) {
            data[ i ] = (byte)io.read();
        }
        sendBuffer( data );
    }


    /**
     * Build and send a complete protocol frame, choosing segmented transfer
     * when payload is large.
     */
    public void send( int key, int arg1, int arg2, byte[] buf ) {
        // Once a failure has stopped the transceiver, frames are dropped without an error.
        if ( !running ) return;

        try {
            if ( key != 0x5100 && key != 0x4100 ) {
                Log.i( "BluzTransceiver", "send key:" + key );
            }

            // Decide whether to use segmented transfer based on enabled flag and payload size
            if ( enabled ||
                ( buf != null && buf.length >= 600 ) ) {
                // A transfer in flight goes on; this one waits until it is acknowledged
                synchronized ( this ) {
                    // A 599-byte payload with enabled false goes as one frame; a 600-byte one is
                    // queued here, as is a null payload while enabled, which becomes one frame
                    // with command 0.
                    waiting.add( new SegmentBuilder( key, arg1, arg2, buf ) );
                    // When a transfer is already in flight, this one starts only after the current
                    // transfer's last acknowledgment.
                    if ( segment == null ) {
                        writeSegment();
                    }
                }
            } else {
                // Send as single frame without timeout
                writeAsync( PacketBuilder.buildPacket( key, arg1, arg2, buf ) );
            }
        } catch ( Exception e ) {
            handleError( e );
        }
    }

    /**
     * Writes the bytes as given, with no framing, queueing or retry.
     */
    public void sendFrame( byte[] cmdBuffer ) {
        if ( !running ) return;

        try {
            writeAsync( cmdBuffer );
        } catch ( Exception e ) {
            handleError( e );
        }
    }

    /**
     * Only logs; segment and pending keep their values.
     */
    private void notifyFail() {
        Log.e( "BluzTransceiver", "segment notifyFail" );
    }

    /**
     * Runs under the transceiver lock, from send() to start a transfer and from the poll thread on
     * each acknowledgment. A 1000-byte payload first goes as a START frame carrying 600 bytes (616
     * long); its acknowledgment moves the offset to 600, then an END frame carries 400 bytes (416
     * long), and the next acknowledgment reaches 1000 and polls the queue.
     */
    private synchronized void writeSegment() throws Exception {
        Log.d( "BluzTransceiver", "writeSegment() called with: " );

        // A timeout run already waiting for the transceiver lock then finds its future cancelled
        // or replaced and returns.
        synchronized ( timeoutTask ) {
            retryCount = 0;
            if ( timeout != null ) {
                timeout.cancel( false );
            }
        }
        // Advance past the acknowledged segment before asking whether any is left
        if ( segment != null && pending != null ) {
            // advance() subtracts the 16-byte header from the frame length; a full middle segment
            // of 616 bytes moves the offset by 600.
            segment.advance( pending.length );
        }
        if ( segment != null && !segment.isDone() ) {
            pending = segment.build();
            scheduleTimeout();
        } else {
            // Clear references so timeouts for a completed segment won't resend; start the next
            pending = null;
            segment = waiting.poll();
            if ( segment != null ) {
                pending = segment.build();
                scheduleTimeout();
            }
        }
    }

    /**
     * The resend goes out before the 500 ms timer starts.
     */
    private void scheduleTimeout() throws Exception {
        resendPending();
        timeout = executor.schedule( timeoutTask, 500, TimeUnit.MILLISECONDS );
    }

    private void resendPending() throws Exception {
        if ( pending != null ) {
            writeAsync( pending );
        }
    }

    /**
     * The parameter hides the field, so the frame captured here is written even if pending changes
     * later.
     */
    private void writeAsync( byte[] pending ) {
        executor.execute( new Runnable() {
            @Override public void run() {
                try {
                    io.flush();
                    io.write( pending );
                    io.flush();
                } catch ( Exception e ) {
                    handleError( e );
                    e.printStackTrace();
                }
            }
        } );
    }
}
