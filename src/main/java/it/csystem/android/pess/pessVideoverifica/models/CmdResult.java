/*
 * Command result holding an integer status code, which subclasses extend with payload fields and
 * further code checks.
 */
package it.csystem.android.pess.pessVideoverifica.models;

import com.google.gson.JsonObject;

public class CmdResult extends Result {
    public int value;

    public CmdResult(int value){
        this.value = value;
    }

    /**
     * Overwrites value from the JSON member named value; if that member is missing, get returns
     * null and the getAsInt call throws NullPointerException.
     */
    public void fromJsonObject(JsonObject jsonObj){
        this.value = jsonObj.get("value").getAsInt();
    }

    public boolean isOk(){
        return this.value == 200;
    }

    public boolean isConflict(){
        return this.value == 49;
    }
}
