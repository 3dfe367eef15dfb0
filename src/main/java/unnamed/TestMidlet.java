/*
 * A MIDlet base class for on-device tests: subclasses override init, runTests and tearDown, which
 * startApp, a background test thread and destroyApp call in turn. Pressing Test starts a thread
 * that resets the per-run state and calls runTests, inside which tests call startTest to open each
 * test and the assert methods to check values. Each finished test appends "." or "F" to the form,
 * and the first failing assertion of each test is added to a failure log printed at the end. While
 * testThread is set, all commands are refused.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Unit reporting utilities for on device testing.
 */
public class TestMidlet extends MIDlet implements CommandListener, Runnable {
	public Form form;
	public Command testCommand = new Command("Test", Command.BACK, 1);
	public Command clearLogCommand = new Command("Clear Log", Command.SCREEN, 2);
	public Command exitCommand = new Command("Exit", Command.EXIT, 3);

	public boolean initialized = false;
		
	private String currentTestName = "<default>";
	private int assertCount = 0;
	private Thread testThread = null;
	
	public TestMidlet() {
		form = new Form("TestCase");
		form.addCommand(testCommand);
		form.addCommand(clearLogCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
	}
	
	/**
	 * Override this method to perform init code once the system is ready
	 */
	public void init() throws Exception {		
	}
	
	/**
	 * Override this method to perform cleanup code when the MIDlet is destroyed
	 */
	public void tearDown() throws Exception {		
	}
	
	/**
	 * Override this method to implement tests
	 */
	public void runTests() throws Exception {
	}
	
	//////////////////////////////////////////////////////////
	// MIDP MIDlet implementation
	//////////////////////////////////////////////////////////
	
	public final void destroyApp(boolean unconditional) {
		try {
			tearDown();
		} catch(Exception e) {
			logException("cleanup", e);
		}
	}
	
	public final void pauseApp() {
		// nop
	}
	
	public final void startApp() {
		Display.getDisplay(this).setCurrent(form);
		if (!initialized) {
			try {
				init();
				// Set only after init returns normally, so if init throws, the next startApp call
				// tries it again.
				initialized = true;
			} catch(Exception e) {
				logException("initialize", e);
			}
		}
	}

	//////////////////////////////////////////////////////////
	// MIDP Command Listener
	//////////////////////////////////////////////////////////
	
	public final void commandAction(Command c, Displayable d) {
		// testThread stays set from the Test press until run ends, so during a run every command,
		// Exit included, only logs this message.
		if (testThread != null) {
			log("Test in progress - please wait");
			return;
		}
		
		if (c == testCommand) {
			testThread = new Thread(this);
			testThread.start();
			
		} else if (c == clearLogCommand) {
			// Deleting from the last index down keeps the remaining indices valid as items are
			// removed.
			for (int i = form.size() - 1; i >= 0; --i) {
				form.delete(i);
			}

		} else if (c == exitCommand) {
			// tearDown runs through destroyApp before notifyDestroyed tells the platform the
			// MIDlet is gone.
			destroyApp(true);
			notifyDestroyed();
		}
	}

	//////////////////////////////////////////////////////////
	// Test execution
	//////////////////////////////////////////////////////////

	public final void run() {
		try {
			log("Testing");
			
			// A null previousTestName means the first startTest of this run closes no earlier test
			// and appends no mark.
			previousTestName = null;
			failed = false;
			failureLog = "";

			runTests();
			
			// Closes the last test started; without this the final test would get no mark.
			finishTest();

			form.append("\n" + failureLog + "\n");

			log("Done.");

		} catch(Exception e) {
			logException("imtest", e);
		}
				
		// Reached after both normal completion and a caught Exception, so commands are accepted
		// again.
		testThread = null;
	}

	//////////////////////////////////////////////////////////
	// Logging
	//////////////////////////////////////////////////////////
	
	public final void log(String message) {
		form.append(message + "\n");
		System.out.println("TestCase: " + message);
	}
	
	/**
	 * Logs the exception stack trace to System.out and also
	 * a summary to the application's log.
	 */
	public final void logException(String context, Exception e) {
		log(" - - - [EXCEPTION] - - - ");
		log(context + ": " + e.toString());
		e.printStackTrace();
	}

	//////////////////////////////////////////////////////////
	// Asserts
	//////////////////////////////////////////////////////////
	
	private String previousTestName;
	private boolean failed;
	private String failureLog;
	
	public final void startTest(String testName) {
		// Each test's mark is appended when the next test starts. Failures recorded before the
		// first startTest are logged but never marked, since failed is cleared below.
		finishTest();
		
		System.out.println(" ===> " + testName + " <=== " );
		try {
			Thread.sleep(50);
		} catch(InterruptedException e) {
		}

		currentTestName = testName;
		assertCount = 0;
		failed = false;
	}
	   
	public final void assertTrue(boolean b) throws Exception {
		// The count is the 1-based position of the assert within the current test, so a failing
		// third assert is reported as ::3.
		assertCount++;
		if (!b) {
			recordFailure("assertTrue()");
		}
	}
	
	public final void assertFalse(boolean b) throws Exception {
		assertCount++;
		if (b) {
			recordFailure("assertFalse()");
		}
	}
		
	public final void assertEquals(String s1, String s2) throws Exception {
		assertCount++;
		// Two nulls are equal. A null on either side against a non-null fails, the s2-null case
		// through equals returning false.
		if (s1 == null && s2 == null) {
			return;
		}
		if (s1 == null || !s1.equals(s2)) {
			recordFailure("assertEquals(" + s1 + ", " + s2 + ")");
		}
	}
	
	public final void assertEquals(int i1, int i2) throws Exception {
		assertCount++;
		if (i1 != i2) {
			recordFailure("assertEquals(" + i1 + ", " + i2 + ")");
		}
	}

	public final void assertRange(int min, int actual, int max) throws Exception {
		assertCount++;
		// Both bounds are inclusive: assertRange(1, 5, 5) passes, assertRange(1, 6, 5) fails.
		if (actual < min || actual > max) {
			recordFailure("assertRange(" + min + ", " + actual + ", " + max + ")");
		}
	}
	
	private void finishTest() {
		if (previousTestName != null) {
			if (failed) {
				form.append("F");
			} else {
				form.append(".");
			}
		}
		previousTestName = currentTestName;
	}
	
	private void recordFailure(String desc) throws Exception {
		// Only the first failed assertion of a test is logged. Later ones are counted but not
		// reported until startTest clears failed.
		if (!failed) {
			String message = "Assertion " + currentTestName + "::" + assertCount + " failed: " + desc + "\n - - - \n";
			failureLog += message;
			System.out.println(message);
			failed = true;
		}
	}
}
