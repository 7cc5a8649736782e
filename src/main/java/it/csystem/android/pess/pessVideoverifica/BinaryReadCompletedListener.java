/*
 * Event listener interface whose one method takes the bytes of a binary reply.
 */
package it.csystem.android.pess.pessVideoverifica;

import java.util.EventListener;

interface BinaryReadCompletedListener extends EventListener {
	void binaryReadCompleted(byte[] binary);
}
