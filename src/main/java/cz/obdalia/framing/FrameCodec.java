/*
 * Builds and parses frames made of a length byte, its complement, up to 255 data bytes and a
 * checksum. Parsing is incremental: feed moves through header, data and ready states, getData then
 * copies the payload, and reset starts the next frame.
 */
package cz.obdalia.framing;

import cz.obdalia.ByteUtils;

import java.util.Arrays;

public class FrameCodec
{
	public class FrameException extends java.lang.Exception
	{
		public FrameException(String message)
		{
			super(message);
		}
	};

	private enum ParserState
	{
		WAITING_FOR_HEADER, WAITING_FOR_DATA, DATA_READY
	};

	private ParserState state;
	/**
	 * 258 bytes is exactly the largest frame: two header bytes, 255 data bytes and one checksum
	 * byte.
	 */
	private byte buffer[] = new byte[0x100+2];
	private int bufferLength, dataLength;

	/**
	 * Negation modulo 256, so b plus its complement is 0 mod 256. For example, 3 gives 0xFD and 0
	 * gives 0.
	 */
	private byte complement(byte b)
	{
		return (byte) (0x100 - ByteUtils.toUnsigned(b));
	}

	private byte checksum(byte buffer[], int offset, int length)
	{
		int checksum=0;
		for (int i=0; i<length; i++) {
			checksum += ByteUtils.toUnsigned(buffer[offset+i]);
		}
		// The data bytes plus this value sum to 0 mod 256. For {1, 2, 3} the sum 6 gives 0xFA.
		return complement((byte)checksum);
	}

	public FrameCodec()
	{
		reset();
	}

	public void feed(byte[] data) throws FrameException
	{
		if (bufferLength+data.length > buffer.length) {
			throw new FrameException("Data too long.");
		}

		System.arraycopy(data, 0, buffer, bufferLength, data.length);
		bufferLength += data.length;

		// Bytes fed after DATA_READY are stored but not parsed. After a checksum FrameException
		// the appended bytes also stay, so reset is needed before the next frame.
		if (state == ParserState.WAITING_FOR_HEADER) {
			if (bufferLength < 2) return;
			if (complement(buffer[0]) != buffer[1]) {
				throw new FrameException("Data length checksum doesn't match.");
			}
			dataLength = ByteUtils.toUnsigned(buffer[0]);
			state = ParserState.WAITING_FOR_DATA;
		}

		if (state == ParserState.WAITING_FOR_DATA) {
			if (bufferLength < 2+dataLength+1) {
				return;
			}
			if (checksum(buffer, 2, dataLength) != buffer[2+dataLength]) {
				throw new FrameException("Data checksum doesn't match.");
			}
			state = ParserState.DATA_READY;
		}
	}

	public boolean isDataReady()
	{
		return state == ParserState.DATA_READY;
	}

	public byte[] getData()
	{
		if (!isDataReady()) {
			throw new IllegalStateException("Data is not ready");
		}
		return Arrays.copyOfRange(buffer, 2, dataLength+2);
	}

	public byte[] encode(byte[] data)
	{
		if (data.length > 0xFF) {
			throw new IllegalArgumentException("Maximal data length can be 255");
		}
		byte[] frame = new byte[2+data.length+1];
		frame[0] = (byte)data.length;
		frame[1] = complement((byte)data.length);
		System.arraycopy(data, 0, frame, 2, data.length);
		frame[2+data.length] = checksum(data, 0, data.length);
		return frame;
	}

	public void reset()
	{
		state = ParserState.WAITING_FOR_HEADER;
		bufferLength = 0;
		dataLength = -1;
	}
}
