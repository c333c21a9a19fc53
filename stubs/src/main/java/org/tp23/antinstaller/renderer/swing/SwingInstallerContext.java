/*
 * Stand-in for AntInstaller (org.tp23.antinstaller): the progress shown while the installer works.
 */
package org.tp23.antinstaller.renderer.swing;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Counts the installer's steps on the progress page's bar (a bare count when there is no window).
 */
public class SwingInstallerContext {

	private JProgressBar progressBar;
	private int ticks = 0;

	public synchronized void setProgressBar(JProgressBar progressBar) {
		this.progressBar = progressBar;
		update();
	}

	/** One more step done; may be called from any thread. */
	public synchronized void tick() {
		ticks++;
		update();
	}

	public synchronized int getTicks() {
		return ticks;
	}

	private void update() {
		final JProgressBar bar = progressBar;
		final int value = ticks;
		if (bar != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					bar.setValue(Math.min(value, bar.getMaximum()));
				}
			});
		}
	}
}
