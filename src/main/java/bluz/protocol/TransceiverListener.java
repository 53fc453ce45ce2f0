package bluz.protocol;

/**
 * Callback interface for receiving decoded incoming frames.
 *
 * <p>Implementations are invoked on the receiving thread after a full frame
 * has been read and parsed by the transceiver; consumers should avoid
 * long-running operations on that thread.</p>
 */
public interface TransceiverListener {
    /**
     * Callback invoked when a complete frame has been received.
     *
     * @param key  the protocol key identifying the frame type
     * @param arg1 first 32-bit header argument
     * @param arg2 second 32-bit header argument
     * @param data frame payload bytes (may be empty array)
     */
    interface FrameListener {
        /**
         * FrameListener is implicitly public and static, so it is implemented as
         * TransceiverListener.FrameListener and needs no enclosing TransceiverListener instance.
         */
        void onFrame( int key, int arg1, int arg2, byte[] data );
    }
}
