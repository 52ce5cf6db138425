package ru.dratetec.xincal;

/**
 * Callback for a finished menu load; receives the result as a JSON string.
 */
public interface GetMenuListener {
	public void onGetMenuComplete(String currentJSON);
}
