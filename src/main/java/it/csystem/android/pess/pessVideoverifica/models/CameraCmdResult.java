/*
 * Command result for camera operations, adding a check that treats value 2 as camera offline.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class CameraCmdResult extends CmdResult{
    public CameraCmdResult(int value) { super(value); }

    public boolean isCameraOffline(){
        return value == 2;
    }
}
