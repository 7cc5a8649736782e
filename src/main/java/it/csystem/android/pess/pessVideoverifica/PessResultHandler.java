/*
 * Callback for a command's result; only handleResult must be implemented, since the three failure
 * hooks default to doing nothing.
 */
package it.csystem.android.pess.pessVideoverifica;

import it.csystem.android.pess.pessVideoverifica.models.Result;

public interface PessResultHandler {
	void handleResult(Result result);

	default void handleIOFailure(){
		return;
	}

	default void handleTimeout(){
		return;
	}

	default void handleCorruptedResult(){
		return;
	}
}
