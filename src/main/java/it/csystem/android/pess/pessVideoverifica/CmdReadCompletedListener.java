/*
 * Event listener interface whose one method takes a GVResponse read from a connection.
 */
package it.csystem.android.pess.pessVideoverifica;

import it.csystem.android.pess.pessVideoverifica.models.GVResponse;

import java.util.EventListener;

interface CmdReadCompletedListener extends EventListener {
	void cmdReadCompleted(GVResponse gvResponse);
}
