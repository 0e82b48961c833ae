/*
 * Receives one call for each recognised form state, dispatched by the anchor checker.
 */
package ru.selrotor.webform.engine;

public interface SPAnchorCallback
{
	void onLoaded();
	void onClose();
	void onError();
	void onFatal();
	void onWork();
	void onGoUrl();
	void onDone();
	
}
