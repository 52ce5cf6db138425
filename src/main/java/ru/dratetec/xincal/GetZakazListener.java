package ru.dratetec.xincal;

/**
 * Callback for a finished load; receives the result text through onGetRegComplete.
 */
public interface GetZakazListener {
	public void onGetRegComplete(String result);
}
