package com.actions.ibluz.factory;

/**
 * The byte stream to the device. Reading past the end of the stream throws, which stops the
 * transceiver's read loop.
 */
public interface IBluzIO {
	/**
	 * Returns one byte. Like the other reads, it throws at the end of the stream.
	 */
	public abstract int read() throws Exception;

	/**
	 * Fills all len bytes of buffer from offset; the count returned is len.
	 */
	public abstract int read(byte[] buffer, int offset, int len) throws Exception;

	/**
	 * Reads two bytes, high byte first.
	 */
	public abstract short readShort() throws Exception;

	public abstract void write(byte[] buffer) throws Exception;

	public abstract void flush() throws Exception;
}
