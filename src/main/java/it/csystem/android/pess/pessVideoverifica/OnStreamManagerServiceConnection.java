/*
 * A connect and disconnect callback pair with the same two methods as OnISeeCloudServiceConnection
 * but a distinct type.
 */
package it.csystem.android.pess.pessVideoverifica;

public interface OnStreamManagerServiceConnection
{
	void onConnect();
	void onDisconnect();
}
