/*
 * Stand-in for AntInstaller (org.tp23.antinstaller): sizes of the Swing pages.
 */
package org.tp23.antinstaller.renderer.swing;

public class SizeConstants {

	/** Height of a page in pixels; the project sets it before the window opens. */
	public static int PAGE_HEIGHT = 400;
}
