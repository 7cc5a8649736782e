/*
 * Listener with two no-argument callbacks, for beginning and not-beginning.
 */
package it.csystem.android.pess.elios;

interface OnRecyclerViewAtBeginningListener{
    void onRecyclerViewAtBeginning();
    void onRecyclerViewNotAtBeginning();
}
