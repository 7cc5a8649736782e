/*
 * Holds fixed millisecond timeouts for the TCP worker and byte codes for the status of data.
 */
package it.csystem.android.pess.elios.config;

public abstract class Config {
	public final static long TCP_WORKER_APP_RUNNING_TOUT_MS = 5000;
	public final static long TCP_WORKER_POLL_TOUT_MS = 4000;
	public final static long TCP_WORKER_CONNECT_TOUT_MS = 15000;
	public final static long TCP_WORKER_RECV_TOUT_MS = 4000;
	public final static long TCP_WORKER_PARSE_TOUT_MS = 3000;
	
	/**
	 * A data item is either empty (0) or present and valid (3).
	 */
	public final static byte DATA_STATUS_VOID = 0;
	public final static byte DATA_STATUS_PRESENT_VALID = 3;
}
