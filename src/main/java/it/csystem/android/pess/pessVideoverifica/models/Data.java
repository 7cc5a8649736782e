/*
 * Empty base type for request payloads, letting GVMessage hold any of them.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class Data {
}
