/*
 * Checked exception carrying no state beyond what Exception provides.
 */
package it.csystem.android.pess.pessVideoverifica;

public class CommandsManagerNotFoundException extends Exception {
}
