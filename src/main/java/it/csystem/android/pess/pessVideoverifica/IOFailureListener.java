/*
 * Listener with a single callback for reporting an I/O failure.
 */
package it.csystem.android.pess.pessVideoverifica;

import java.util.EventListener;

interface IOFailureListener extends EventListener
{
	public void IOFailure();
}
