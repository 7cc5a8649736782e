/*
 * Callback that PessConnection.read() invokes whenever a socket read times out.
 */
package it.csystem.android.pess.pessVideoverifica;

import java.util.EventListener;

interface ReadTimeoutListener extends EventListener {
	void ReadTimeout();

}
