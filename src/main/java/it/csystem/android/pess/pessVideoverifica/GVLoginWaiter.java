/*
 * Receives true or false once GVCommandsManager has handled or already knows the login outcome.
 */
package it.csystem.android.pess.pessVideoverifica;

public interface GVLoginWaiter
{
	void waitForLogin(boolean result);
}
