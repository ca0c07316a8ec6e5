/*
 * Repeats a held navigation command on the browser's page while the browser is not idle, then
 * parks on its own monitor. In the active state, run performs one step for the current command
 * through dispatchKey and sleeps for vScrollDelay, or for hScrollDelay on commands 1030 and 1031.
 * Once the browser is idle, run sets a page flag in the command's direction and waits until
 * setCommand or requestStop notifies it. Direction codes are -2 up, 2 down, -1 left and 1 right.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

public final class KeyRepeatThread extends Thread {

	public TitleBar browser;
	private int command;
	private boolean stopped;

	public KeyRepeatThread(TitleBar browser) {
		stopped = false;
		this.browser = browser;
		// 999 matches no command case, so until setCommand runs, an active pass only sleeps.
		command = 999;
	}

	public final void run() {
		boolean firstPass = true;
		while (!stopped)
			try {
				if (!browser.idle) {
					switch (command) {
					case 1001:
						dispatchKey(0, 0, -2, command);
						break;

					case 1003:
						dispatchKey(0, 0, -1, command);
						break;

					case 1005:
						dispatchKey(0, 0, 1, command);
						break;

					case 1007:
						dispatchKey(0, 0, 2, command);
						break;

					case 1030:
						dispatchKey(-PageView.lineHeight, 0, -1, 1030);
						break;

					case 1031:
						dispatchKey(PageView.lineHeight, 0, 1, 1031);
						break;

					case 1032:
						dispatchKey(0, -PageView.lineHeight, -2, 1032);
						break;

					case 1033:
						dispatchKey(0, PageView.lineHeight, 2, 1033);
						break;
					}
					synchronized (browser) {
						try {
							if (command != 1031 && command != 1030)
								Thread.sleep(TitleBar.vScrollDelay);
							else
								Thread.sleep(TitleBar.hScrollDelay);
						} catch (InterruptedException interruptedexception) {
							// An interrupt ends the repeat by marking the browser idle, so the
							// next pass waits instead.
							browser.idle = true;
						}
						continue;
					}
				}
				synchronized (this) {
					if (browser.page != null) {
						int direction = -2;
						switch (command) {
						case 1030:
							direction = -1;
							break;

						case 1031:
							direction = 1;
							break;

						case 1032:
							direction = -2;
							break;

						case 1033:
							direction = 2;
							break;
						}
						// For browser type 261 the flag is skipped on the first pass only.
						if (browser.type != 261 || !firstPass)
							browser.page.setFlagAt(direction, true);
					}
					wait();
					firstPass = false;
				}
			} catch (Throwable throwable) {
				// An OutOfMemoryError triggers nWeb.flushStorage; other throwables are dropped and
				// the loop goes on.
				if (throwable instanceof OutOfMemoryError)
					try {
						nWeb.flushStorage();
					} catch (Throwable throwable1) {
					}
			}
	}

	/**
	 * Keys 1001, 1003, 1005 and 1007 page up, left, right and down. Other keys move the index by
	 * one and count the repeat. Type 199 instead passes dx and dy to onPointer once more than
	 * seven repeats have been counted, and types 210, 213, 215 and 232 do nothing.
	 */
	private void dispatchKey(int dx, int dy, int direction, int key) {
		if (key == 1007) {
			browser.page.pageDown(false);
			return;
		}
		if (key == 1001) {
			browser.page.pageUp(false);
			return;
		}
		if (key == 1003) {
			browser.page.pageLeft(false);
			return;
		}
		if (key == 1005) {
			browser.page.pageRight(false);
			return;
		}
		if (browser.keyHoldCount > 7 && browser.type == 199) {
			browser.page.onPointer(direction, dx, dy);
			return;
		}
		boolean flag = true;
		switch (browser.type) {
		default:
			flag = true;
			break;

		case 210:
		case 213:
		case 215:
		case 232:
			flag = false;
			break;
		}
		if (flag) {
			browser.page.indexAt(direction, 1);
			browser.keyHoldCount++;
		}
	}

	/**
	 * The command is stored before notifying, so the woken thread reads the new value.
	 */
	public final void setCommand(int key) {
		command = key;
		synchronized (this) {
			notifyAll();
		}
	}

	public final void requestStop() {
		synchronized (this) {
			stopped = true;
			notify();
		}
	}
}
