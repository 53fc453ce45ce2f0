package bluz.protocol;

import com.actions.ibluz.factory.IBluzIO;

/**
 * Small IO writer that sends bytes synchronously with basic error capture.
 *
 * <p>Keeps an internal flag on failure and stops sending once the transport
 * has failed.</p>
 */
public class IoWriter {
    private IBluzIO io = null;
    private boolean ok = true;

    public IoWriter( IBluzIO io ) { this.io = io; }

    private void handleError( Exception e ) {
        e.printStackTrace();
        ok = false;
    }

    /**
     * Reads one value per call into buf[0..count); exceptions propagate and leave the ok flag
     * untouched.
     */
    public void readFully( byte[] buf, int count ) throws Exception {
        for ( int idx = 0; idx < count; idx++ ) {
            buf[ idx ] = (byte)io.read();
        }
    }


    /**
     * Synchronous packet write with flush on both sides.
     */
    public void write( byte[] data ) {
        // After any failure every later write is dropped silently; nothing in this class resets
        // the flag.
        if ( !ok ) return;
        try {
            io.flush();
            io.write( data );
            io.flush();
        } catch ( Exception e ) {
            handleError( e );
        }
    }
}
