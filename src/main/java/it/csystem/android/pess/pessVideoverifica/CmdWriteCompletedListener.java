/*
 * Event listener interface with a single method that receives a GVMessage.
 */
package it.csystem.android.pess.pessVideoverifica;

import it.csystem.android.pess.pessVideoverifica.models.GVMessage;

import java.util.EventListener;

interface CmdWriteCompletedListener extends EventListener {
	void cmdWriteCompleted(GVMessage gvMessage);
}
