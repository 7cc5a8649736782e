/*
 * Empty common base for command results and BinaryResult.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class Result {
}
