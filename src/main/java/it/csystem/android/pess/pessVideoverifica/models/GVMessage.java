/*
 * Outgoing message envelope pairing a command name, sequence number and sender ID with a Data
 * payload.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class GVMessage {
    public String cmd;
    public int seq;
    public String senderId;
    public Data data;

    public GVMessage(String cmd, int seq, String senderId, Data data) {
        this.cmd = cmd;
        this.seq = seq;
        this.senderId = senderId;
        this.data = data;
    }

    /**
     * Leaves seq at the int default 0 for callers that do not number the message.
     */
    public GVMessage(String cmd, String senderId, Data data) {
        this.cmd = cmd;
        this.senderId = senderId;
        this.data = data;
    }
}
