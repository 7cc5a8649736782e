/*
 * Response envelope mirroring GVMessage, with the result kept as an untyped JsonElement.
 */
package it.csystem.android.pess.pessVideoverifica.models;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;

public class GVResponse {
    @Expose
    public String cmd;

    @Expose
    public int seq;

    @Expose
    public String senderId;

    @Expose
    public JsonElement result;

    public CmdResult realResult;
}
