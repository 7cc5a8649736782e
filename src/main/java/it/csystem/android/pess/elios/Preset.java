/*
 * Serializable holder for a named preset: a profile name, a four-slot array of camera ids and a
 * list of cameras.
 */
package it.csystem.android.pess.elios;

import it.csystem.android.pess.pessVideoverifica.models.Camera;

import java.io.Serializable;
import java.util.List;

public class Preset implements java.io.Serializable {

    public String name;
    public String profile_name ;
    public int[] cameras_list_id = new int[4];    //4 cams
    public List<Camera> cameras_list;

    public String getPresetName() {

        return name;
    }

}
