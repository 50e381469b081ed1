package cz.obdalia.framing;

/**
 * Status codes are listed on onStatus; the connection passes itself to every callback.
 */
public interface MldpListener {
	public void onStatus(MldpConnection connection,
		int status /* 0=error, 1=closed, 2=mldp not supported, 3=disconnected abruptly */);
	public void onReady(MldpConnection connection);
	public void onData(MldpConnection connection, byte[] data);
}
