/*
 * Boots the application. The constructor publishes the MIDlet and a new SessionManager in static
 * fields, registers the MIDlet with UiWindowManager, then builds and initialises MainController
 * before any lifecycle call. startApp starts the controller. A pause is turned into a shutdown:
 * onPause runs, then destroyApp, which stops the session polling timer and calls notifyDestroyed.
 */
package com.oz.mobile.libraries.application;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainController;
import unnamed.ChatRequest;
import unnamed.DebugLog;
import unnamed.SessionManager;
import unnamed.UiWindowManager;

/**
 * Mobile client MIDlet
 */
public class MobileClient extends MIDlet implements Runnable {
	public static ChatRequest app;
	public static SessionManager sessionManager;
	public static MIDlet midlet;

    public MobileClient() {
        super();
        // midlet is set before the controller is built, so the static reference is available
        // during its construction and init.
        MobileClient.midlet = this;
        sessionManager = new SessionManager();
        UiWindowManager.setMidlet(this);
        app = new MainController(Display.getDisplay(this));
        app.init();
    }

	/**
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public final void startApp() throws MIDletStateChangeException {
		DebugLog.log("MobileClient.startApp");
		app.start();
	}


	/**
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public final void pauseApp() {
		this.internalPause();
	}


	/**
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// The controller is torn down first, then polling stops, and only then is the platform
		// told that the MIDlet is destroyed.
		app.destroyApp(unconditional);
		MobileClient.sessionManager.stopPollingTimer();
        MobileClient.midlet.notifyDestroyed();
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		try {
			Thread.currentThread();
		} catch (Exception e) {
			DebugLog.logException("MobileClient.run()", e);
		}
	} 

	/**
	 * Handles a pause of the application by shutting it down.
	 */
	public final synchronized void internalPause() {
		DebugLog.log("IM.internal_pauseApp()");
		// The controller gets onPause before quit tears everything down, so pausing ends the
		// application.
		app.onPause();
		this.quit();
	}

	/**
	 * Quit
	 */
	public final void quit() {
		try {
			// unconditional is false, but destroyApp here never throws itself and always ends in
			// notifyDestroyed.
			this.destroyApp(false);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}

}
