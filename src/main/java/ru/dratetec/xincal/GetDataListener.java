package ru.dratetec.xincal;

/**
 * Callback for a finished load; receives the SOAP call's result text, or "Error".
 */
public interface GetDataListener {
	public void onGetDataComplete(String result);
}
