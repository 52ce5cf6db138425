package ru.dratetec.xincal;

/**
 * Callback for a finished load; receives the result as a JSON string.
 */
public interface GetDataListener {
	public void onGetDataComplete(String currentJSON);
}
