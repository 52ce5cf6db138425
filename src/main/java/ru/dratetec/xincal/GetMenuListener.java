package ru.dratetec.xincal;

/**
 * Callback for a finished menu load; receives the SOAP call's result text, or "Error".
 */
public interface GetMenuListener {
	public void onGetMenuComplete(String result);
}
