/*
 * Command result returning a list of Recording objects next to the status code.
 */
package it.csystem.android.pess.pessVideoverifica.models;

import java.util.List;

public class SearchHistoryCmdResult extends CmdResult {
    public List<Recording> recordings;

    public SearchHistoryCmdResult(int value, List<Recording> recordings){
        super(value);
        this.recordings = recordings;
    }
}
