/*
 * Holds the fields Gson maps from an incoming push data payload; realParameters is filled
 * separately, after parsing, and only for events whose code starts with CC.
 */
package it.csystem.android.pess.elios.push;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;

class NotificationModel {
    @Expose
    public int objectId;
    @Expose
    public String message;
    @Expose
    public int eventPriority;
    @Expose
    public String eventCode;
    @Expose
    public long eventDate;
    @Expose
    public String centralId;
    @Expose
    public String gvId;
    @Expose
    public JsonElement parameters;

    public ParametersModel realParameters;
}
