/*
 * Listener with two no-argument callbacks, one for success, one for failure.
 */
package it.csystem.android.pess.elios;

interface OnTcpWorkerListener {
    void OnSuccess();
    void OnFailure();
}
