/*
 * Describes one camera as a serializable record whose public fields are set once in the
 * constructor and remain writable afterwards.
 */
package it.csystem.android.pess.pessVideoverifica.models;

import java.io.Serializable;
import java.util.List;

public class Camera implements Serializable
{
    public int cameraId;
    public String model;
    public String cameraName;
    public String address;
    public String xaddr;
    public String username;
    public String password;
    public boolean isConnected;
    /**
     * Zone numbers tied to this camera; the list reference is stored as given, so the caller and
     * this object share it.
     */
    public List<Integer> zones;

    public Camera(int cameraId, String model, String cameraName, String address, String xaddr, String username, String password, boolean isConnected, List<Integer> zones)
    {
        this.cameraId = cameraId;
        this.model = model;
        this.cameraName = cameraName;
        this.address = address;
        this.xaddr = xaddr;
        this.username = username;
        this.password = password;
        this.isConnected = isConnected;
        this.zones = zones;
    }
}
