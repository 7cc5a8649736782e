/*
 * Thrown when a lookup by name finds no usable stored PessConnection.
 */
package it.csystem.android.pess.pessVideoverifica;

public class PessConnectionNotFoundException extends Exception {
}
