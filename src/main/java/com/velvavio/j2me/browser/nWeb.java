/*
 * Acts as the MIDlet entry point and keeps the app-wide singletons (display, screen canvas and
 * browser canvas) in static fields. startApp creates an AppStarter once. initUi checks two
 * application properties against a decoded prefix, shows the screen canvas and starts InitTask on
 * a new thread. dispatchLaunchMode measures memory, derives the chunk size and opens the page
 * chosen by the STARTUP option. destroyApp flushes the cache, sessions, storage and options, then
 * waits on a three-second TimeoutTask before calling notifyDestroyed. getConfig lazily parses the
 * Velvavio-Configuration property into a map shared by all callers.
 */
package com.velvavio.j2me.browser;

import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppStarter;
import unnamed.BrowserCanvas;
import unnamed.BrowserSession;
import unnamed.CacheStore;
import unnamed.HandlerUIIFace;
import unnamed.HtmlRenderer;
import unnamed.InitTask;
import unnamed.Options;
import unnamed.PageHistory;
import unnamed.Palette;
import unnamed.ScreenCanvas;
import unnamed.SettingsForm;
import unnamed.SoftKeyLabels;
import unnamed.StringUtil;
import unnamed.Strings;
import unnamed.TimeoutTask;

public class nWeb extends MIDlet implements HandlerUIIFace, Palette {

	private AppStarter launcher;
	/**
	 * Set by the constructor, so getInstance returns null until the MIDlet has been constructed.
	 */
	public static nWeb instance = null;
	public static Display display = null;
	/**
	 * Stays null while the Velvavio-Configuration property is absent; getConfig then returns the
	 * default for every name.
	 */
	private static Hashtable configuration;
	/**
	 * Free heap in KB, minus a 150 KB reserve, set by dispatchLaunchMode; setChunkSize derives
	 * chunkSize from it.
	 */
	public int freeMemoryKb = 0;
	public int chunkSize = 0;

	public static BrowserCanvas browser = null;

	public static ScreenCanvas screen = null;
	/**
	 * Once pauseApp sets this, a later initUi call returns before it creates the display and
	 * screen again.
	 */
	private static boolean paused = false;
	/**
	 * Read under the timeout's monitor in destroyApp; when it is already true, the wait is
	 * skipped.
	 */
	public boolean exited = false;
	/**
	 * dispatchLaunchMode returns right after measuring memory when this is 1, and otherwise sets
	 * it to 2.
	 */
	private int state = 0;

	/**
	 * Goes through destroyApp, so an explicit exit also runs the flush-and-wait shutdown.
	 */
	public final void exit() {
		destroyApp(true);
	}

	public nWeb() {
		instance = this;
	}

	public static final nWeb getInstance() {
		return instance;
	}

	public final void initUi() {
		String encoded = "7b^(-+<IZYdZjI1";
		byte[] encodedBytes = {0x15,0x3A,0x56,0x65,0x5A};
		String expected = SettingsForm.decodeBytes(encoded.getBytes());

		String t = SettingsForm.decodeBytes(encodedBytes);
		String s = SettingsForm.decodeBytes((new String("559dZl")).getBytes());
		String u = getAppProperty(s+t);
		// substring needs the second property to be at least as long as the encoded string, and
		// keeps only that many characters.
		String p = getAppProperty(s+"-1").substring(0, encoded.length());
		if (		!u.startsWith(expected)
				||		!p.startsWith(expected)
				)
		{
			t = SettingsForm.decodeBytes((new String("8UgYXq")).getBytes());
			System.out.println(t);
			notifyDestroyed();
		}

		if (paused) {
			return;
		}
		display = Display.getDisplay(this);

		screen = ScreenCanvas.getInstance();
		display.setCurrent(screen);


		((Thread)new Thread( new InitTask() )).start();

	}

	/**
	 * Binary-searches for the largest byte array that can be allocated. The upper bound comes from
	 * Max-Heap-Size-KB (default 10240) shifted into bytes, e.g. 10485760, so the first attempt is
	 * 5242880. A success raises start and an OutOfMemoryError lowers end. Returns start, the last
	 * size that succeeded, or 0 if none did.
	 */
	private static int probeHeapSize() {
		int start = 0;
		int end = StringUtil.parseInt( instance.getAppProperty( "Max-Heap-Size-KB" ), 10240 ) << 10;
		int bestGuess = 0;
		// binary search for the largest allocatable block, to a precision of 200 KB
		while( start + 204800 < end ) {
			bestGuess = (start + end) >> 1;

			try {
				byte[] ab = new byte[bestGuess];
				ab[0] = 99;
				start = bestGuess;

			} catch( OutOfMemoryError e ) { end = bestGuess; }
			catch(Throwable e){ throw e; }
		}

		return start;
	}

	public static void flushStorage() {
		try{
			// Exceptions are swallowed so that shutdown continues even if suspending fails.
			PageHistory.instance.suspendAll(true);
		} catch(Exception e){}
	}

	public final void dispatchLaunchMode() {
		Runtime rt = Runtime.getRuntime();
		// Collecting first lets freeMemory count garbage that can be reclaimed.
		rt.gc();
		freeMemoryKb = (int) (rt.freeMemory()>> 10);
		if( BrowserCanvas.useProbedHeap ) {
			freeMemoryKb = probeHeapSize() >> 10;
		}
		int i = 130+20;
		// Keeps 150 KB in reserve, e.g. 2000 KB free becomes 1850.
		freeMemoryKb -= i;
		setChunkSize(0);
		int startupMode;
		String s;
		if (state == 1)
			return;

		state = 2;
		// STARTUP selects case 0 to 3; each of those cases returns, so only other values reach the
		// reset at the end.
		startupMode = Integer.parseInt(Options.getValue(Options.STARTUP));
		ScreenCanvas.getInstance().repaintAll();
		HtmlRenderer.getInstance().initState();
		switch (startupMode) {
		case 0:
			s = Options.getValue(Options.HOME_URL);
			if (s == null || s == "") {
				// Without a home URL, shows form 350 with string 58 instead of loading a page.
				SettingsForm form = new SettingsForm(350,
						57, Strings.get(58),
						null);
				form.show();
				return;
			}
			browser.loadUrlWithFlags(s, 32);
			SettingsForm form = new SettingsForm(280);
			form.show();
			ScreenCanvas.getInstance().bringPageToFront(browser);
			return;

		case 1:
			browser.repaintAt();
			form = new SettingsForm(215, browser.getFavoritesStore());
			form.show();
			return;

		case 2:
			// Option 9 holds the last page that destroyApp saves with the options; when it is
			// empty, the start page from the Velvavio-Start-PageUrl property is used instead.
			s = Options.getValue(9);
			browser.resetPage();
			if (s != null && s != "") {
				browser.loadUrlWithFlags(s, 32);
				form = new SettingsForm(280);
				form.show();
				ScreenCanvas.getInstance().bringPageToFront(browser);
				return;
			}
			s = nWeb.getInstance().getAppProperty("Velvavio-Start-PageUrl");
			// A start page that is missing from the cache or has expired is queued for fetching
			// with flag 32784, then loaded with flag 2.
			if (!CacheStore.getInstance().isCached(s)
					|| CacheStore.getInstance().isExpired(s)) {
				SoftKeyLabels.getInstance().queueUrl(s, 32784);
			}
			browser.loadUrlWithFlags(s, 2);
			form = new SettingsForm(280);
			form.show();
			ScreenCanvas.getInstance().bringPageToFront(browser);
			return;

		case 3:
			s = nWeb.getInstance().getAppProperty("Velvavio-Start-PageUrl");
			// i stays 0 when the start page is not cached and becomes 2 when it is; an expired
			// copy still loads with 2 while a refetch is queued.
			i = 0;
			if (CacheStore.getInstance().isCached(s)) {
				if (CacheStore.getInstance().isExpired(s)) {
					SoftKeyLabels.getInstance().queueUrl(s, 32784);
				}
				i = 2;
			}
			browser.loadUrlWithFlags(s, i);
			form = new SettingsForm(280);
			form.show();
			ScreenCanvas.getInstance().bringPageToFront(browser);
			return;
		}
		browser.resetPage();
		browser.repaintAt();
	}

	public final void pauseApp() {

		BrowserCanvas.getInstance().pauseRendering();
		if( BrowserCanvas.getInstance().page != null) {
			BrowserCanvas.getInstance().page.onPause();
		}
		paused = true;
	}

	public final void destroyApp(boolean unconditional) {

		try {

			// The timer starts before the flush work, so the 3000 ms limit covers it too.
			TimeoutTask timeout = new TimeoutTask(this);
			new Timer().schedule(timeout, 3000L);
			ScreenCanvas.getInstance().serviceRepaints();

			try
			{
				// All flush steps share one try, so a failure skips the steps after it but
				// shutdown still goes on.
				CacheStore.getInstance().flush();
				BrowserSession.saveSessions();
				flushStorage();
				// the last page (option 9) goes with the options
				if(browser != null && browser.page != null)
				{
					browser.detachPage();
				}

				if(Options.isDirty())
				{
					Options.saveChangedOptions();
				}
			}
			catch(Exception e)
			{
			}

			synchronized(timeout)
			{
				if(exited == false)
				{
					// wait releases the timeout's monitor until another thread notifies it.
					timeout.wait();
				}
			}

			notifyDestroyed();
		}
		catch (Throwable e) {

		}
	}

	public static final void showError(String title, String message) {
		// FOREVER keeps the alert up until the user dismisses it; with no display yet, it is built
		// but never shown.
		Alert alert = new Alert(title, message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		if (display != null) {
			display.setCurrent(alert);
		}
	}

	public final void setChunkSize(int size) {
		// A size of zero or less derives the value: freeMemoryKb minus 125, scaled by
		// Velvavio-Chunk-Scale percent (default 100) only when Velvavio-Chunk-ID is 0 or absent.
		// For example, 1850 KB with scale 80 gives 1725 * 80 / 100 = 1380.
		if (size <= 0) {
			chunkSize = freeMemoryKb - 125;
			int chunkScale = StringUtil.parseInt(nWeb.getInstance().getAppProperty( "Velvavio-Chunk-Scale" ), 100);
			int chunkId = StringUtil.parseInt(nWeb.getInstance().getAppProperty( "Velvavio-Chunk-ID" ), 0);
			if (chunkId == 0) {
				chunkSize = chunkSize * chunkScale / 100;
			}
		}
		else {
			chunkSize = size;
		}
	}

	public static final String getConfig(String name, String dflt) {
		// Null check repeated inside the lock on instance, so only one thread parses; if the
		// property is missing the check repeats on every call.
		if (configuration == null) {
			synchronized (instance) {
				String s = instance.getAppProperty("Velvavio-Configuration");
				if (configuration == null && s != null) {
					// Passes space and '=' as separators, for input shaped like "a=1 b=2".
					configuration = StringUtil.parseMap(s, ' ', '=');
				}
			}
		}
		if (configuration == null || configuration.get(name) == null) {
			return dflt;
		} else {
			return (String)configuration.get(name);
		}
	}

	public void startApp() {


		// Creates the launcher only once, so startApp calls after a pause do not build another
		// one.
		if (launcher == null) {
			launcher = new AppStarter(this);
		}
	}
}
