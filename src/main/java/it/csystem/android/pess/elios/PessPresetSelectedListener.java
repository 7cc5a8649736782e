/*
 * Declares the callback a listener implements to be told which Preset was selected.
 */
package it.csystem.android.pess.elios;

import java.util.EventListener;

/**
 * Callback for a preset picked from a list.
 */
public interface PessPresetSelectedListener extends EventListener
{
    public void presetSelected(Preset preset);
}
