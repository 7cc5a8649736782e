/*
 * Request payload whose only field is a token string.
 */
package it.csystem.android.pess.pessVideoverifica.models;

public class DeregisterFromStreamData extends Data {
    public String token;

    public DeregisterFromStreamData(String token){
        this.token = token;
    }
}
