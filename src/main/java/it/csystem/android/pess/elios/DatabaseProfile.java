/*
 * Plain holder pairing a profile ID with a preset name, both initially null.
 */
package it.csystem.android.pess.elios;

public class DatabaseProfile {
    public String profile_id;
    public String preset_name;
}
