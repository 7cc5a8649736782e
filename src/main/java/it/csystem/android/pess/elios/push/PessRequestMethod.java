/*
 * HTTP methods accepted by PessRestClient.Execute; the registration requests use only POST.
 */
package it.csystem.android.pess.elios.push;

public enum PessRequestMethod {
	GET,
	POST
}
