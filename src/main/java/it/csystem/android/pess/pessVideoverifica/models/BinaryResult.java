/*
 * Carries a raw byte array as a Result; the constructor stores the given array reference.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class BinaryResult extends Result {
    public byte[] buffer;

    public BinaryResult(byte[] buffer){
        this.buffer = buffer;
    }
}
