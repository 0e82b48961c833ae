/*
 * Redraws in a loop while the running flag is set: it locks the surface, draws under the holder's
 * lock, posts the canvas, then sleeps out the frame. setRunning(false) or an interrupt during the
 * sleep ends it.
 */
package ru.selrotor.background;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Redraws the background view on its surface FPS times a second while running.
 */
public class SP_DrawerThread extends Thread {

	public int FPS = 5;
	private final SP_BackGroundView view;
	private volatile boolean running = false;

	public SP_DrawerThread(SP_BackGroundView view) {
		this.view = view;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		SurfaceHolder holder = view.getHolder();
		while (running) {
			long start = System.currentTimeMillis();
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					synchronized (holder) {
						view.draw(canvas);
					}
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			// At FPS 5 a frame is 200 ms; a 50 ms draw leaves a 150 ms sleep, and a draw over 200
			// ms skips the sleep.
			long sleep = 1000 / FPS - (System.currentTimeMillis() - start);
			if (sleep > 0) {
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
