/*
 * Numeric central-type codes; getModel compares the unsigned byte 19 of the model answer against
 * SOPHIE's value of 160.
 */
package it.csystem.android.pess.elios.pdu.common;

enum E_PESS_CENTRAL_TYPE {
	IBOXER      (1),
	IGO         (2),
	ELIOS       (3),
	SOPHIE      (160),
	SURE        (131),

	;

	private long value;
	E_PESS_CENTRAL_TYPE(long value){this.value=value;}

	public long getValue() {
		return value;
	}
}
