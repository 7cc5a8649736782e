/*
 * Success and failure callbacks for an SSL handshake, taken by the keep-alive, getGV, connectGV
 * and login commands.
 */
package it.csystem.android.pess.pessVideoverifica;

public interface OnSSLHandshakeListener
{
    public void 	OnSuccess();
    public void 	OnFailure();
}
