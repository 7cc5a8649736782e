/*
 * Connect and disconnect callbacks; GVCommandsManager passes one to sendCmd for each session
 * command.
 */
package it.csystem.android.pess.pessVideoverifica;

public interface OnISeeCloudServiceConnection
{
	void onConnect();
	void onDisconnect();
}
