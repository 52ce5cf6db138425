/*
 * Callback contract for passing a screen rotation value as an int.
 */
package ru.dratetec.xincal;

public interface ScreenRotationListener {
	
	public void ScreenRotation(int rotation);
}
