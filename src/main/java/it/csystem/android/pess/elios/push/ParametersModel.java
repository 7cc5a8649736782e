/*
 * Empty base type for parsed notification parameters; RecordingParametersModel instances are
 * assigned into it.
 */
package it.csystem.android.pess.elios.push;

class ParametersModel {
    public ParametersModel() { }
}
