package ru.dratetec.xincal;

/**
 * Callback for a finished load; receives the result as a JSON string through onGetRegComplete.
 */
public interface GetZakazListener {
	public void onGetRegComplete(String currentJSON);
}
