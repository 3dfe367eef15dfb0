package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Keeps one TCP CIR listener per session. Each listener runs its own loop on a separate thread,
 * and every change to the listener list happens while holding this object's lock.
 */
public final class CirManager {
	/** The request for which CIR is managed */
	private ChatRequest host;
	private SessionManager sessionManager;
	private Vector listeners;

	/** Bit mask of the CIR transport modes used */
	public int mode;
	
	private int cirCount;
		
	public CirManager(ChatRequest host, SessionManager sessionManager) {
		this.host = host;
		this.sessionManager = sessionManager;
		listeners = new Vector();
	}
	
	private void logCirCount() {
		DebugLog.setBottomLine("CIR T" + cirCount);
	}
	
	//////////////////////////////////////////////////////////////////
	// CIR handling
	//////////////////////////////////////////////////////////////////

	/**
	 * Starts the CIR listeners for the given transport protocols.
	 */
	public synchronized void startCirListeners(int cirTransportModes, String sessionID, String address, int port) {
		DebugLog.log("CIRManager.startCirListeners()" + sessionID);
		this.mode = cirTransportModes;

		// Only bit value 1 (TCP) starts anything. Other bits are stored in mode but start no
		// listener.
		if (mode != 0) {
			// bit 1: TCP CIR
			if ((mode & 1) != 0) {
				startTcpCir(sessionID, address, port);
			}
		}
	}

	/**
	 * Stops the CIR listeners for the given tranpsort modes.
	 */
	public synchronized void stopCirListeners(int modes, String sessionId, String address, int port) {
		DebugLog.log("OZC_CIRManager.stopCirListeners()");

		// close TCP listeners of the same session or ones still active;
		// a listener stays on the list until its thread ends
		for (int i = listeners.size() - 1; i >= 0; i--) {
			CirSession listener = (CirSession) listeners.elementAt(i);
			// This reads as (same non-null session ID) or (state not 0). Stopping only closes the
			// streams: while the session stays active, that listener's loop reconnects on its next
			// pass.
			if ((modes & 1) != 0 && (sessionId != null && sessionId.equals(listener.sessionId) || listener.state != 0)) {
				stopTcpCir(listener);
			}
		}
	}

	/**
	 * Passes received CIR data to the host request.
	 */
	private void sendPollRequest(String message, String sessionID) {
		logCirCount();
		DebugLog.log("OZC_CIRManager sendPollRequest");

		host.refreshSession(message, sessionID);
	}
	
	//////////////////////////////////////////////////////////////////
	// TCP CIR
	//////////////////////////////////////////////////////////////////
	
	/**
	 * Starts a TCP CIR listener for the given session ID.
	 */
	private synchronized void startTcpCir(String sessionId, String address, int port) {
		DebugLog.log("CIRManager.startTCP CIR ()" + sessionId);

		for (int i = 0; i < listeners.size(); i++) {
			CirSession listener = (CirSession) listeners.elementAt(i);
			// Duplicates are detected only by a non-null matching session ID, so a null session ID
			// always starts a new listener.
			if (listener.type == 10 && sessionId != null && sessionId.equals(listener.sessionId)) {
				// Already started
				DebugLog.log("CIRManager.startSmsCir() TCP Listener already open for session " + sessionId);
				return;
			}
		}
		
		// The thread is already running here, but its final removeElement needs this lock, so it
		// cannot run before addElement below.
		CirSession listener = createSessionThread(10, sessionId, address, port);
		listeners.addElement(listener);
	}

	// not synchronized: the connect and the handshake wait must not hold up the other sessions, start or stop
	private void setupTcpCir(CirSession listener) {
		DebugLog.log("setup TCP CIR");
		stopTcpCir(listener);
		DebugLog.log("after Stop TCP CIR");
		
		String connStr = null; // The connection string (address port)
		boolean error = true; // Cleared when successful. Checked at end
		
		String address = listener.address; // Destination address for CCS
		String port = Integer.toString(listener.port); // Destination port for CCS

		if (!MiscUtils.isEmpty(address)) {
			connStr = address;
		}

		if(connStr != null && !MiscUtils.isEmpty(port)) {
			connStr = connStr + ":" + port;
		}
				
		if (connStr != null) {
			connStr = "socket://" + connStr;
			
			// Open the input/output streams
			
			try {
				DebugLog.log("connect TCP CIR streams using connStr: " + connStr);

				CirSession.setConnection(listener,(StreamConnection) Connector.open(connStr, Connector.READ_WRITE));
				DebugLog.log("Connection opened successfully");
				CirSession.setOutput(listener, CirSession.getConnection(listener).openDataOutputStream());
				DebugLog.log("TCP CIR outputstream connected");
				DebugLog.log("TCP CIR handshaking...");
				// Send HELLO message with the session ID
				String handshakeInfo = "HELO " + listener.sessionId;

				CirSession.setInput(listener,CirSession.getConnection(listener).openDataInputStream());
				DebugLog.log("TCP CIR inputstream connected");

				CirSession.getOutput(listener).write((handshakeInfo + "\r\n").getBytes());
				CirSession.getOutput(listener).flush();
				DebugLog.log("TCP CIR - sent data: \"" + handshakeInfo + "\"");

				// Wait for the gateway to respond OK to HELLO 
				String data = readResponse(CirSession.getInput(listener), 30000, 4);

				if (!MiscUtils.isEmpty(data)) {
					DebugLog.log("TCP CIR - received: " + data);
					String uppercaseData = data.toUpperCase();
					
					// The match is case-insensitive and on a substring, so any reply containing OK
					// or HELO is accepted.
					boolean okReceived = uppercaseData.indexOf("OK") != -1;
					boolean helloReceived = uppercaseData.indexOf("HELO") != -1;

					if (okReceived || helloReceived) {
						DebugLog.log("TCP CIR - connected");

						error = false;
						// A non-zero lastActivity marks the line as connected and starts the idle
						// timer that triggers PING.
						listener.lastActivity = System.currentTimeMillis();
					}
				} else {
					DebugLog.log("TCP CIR - no reply from server to initial handshake !");
				}
			} catch (IOException ioex) {
				DebugLog.log(ioex.toString());
			}
		} else {
			DebugLog.logInfo("setupTcpCir - missing TCP CIR address!");
			
			DebugLog.log("setupTcpCir - missing TCP CIR address!");
		}

		// Clearing the streams makes the next loop pass in doTcpCir treat this as a lost
		// connection and wait 30 s before retrying.
		if (error == true) {
			DebugLog.logInfo("setupTcpCir - setup failed");
			// Something went wrong during setup, so release resources
			
			DebugLog.log("setupTcpCir - setup failed");
			stopTcpCir(listener);
		}
	}

	/**
	 * Runs on the listener's thread until its session is no longer active. State values are 1
	 * while connecting, 2 while connected and 0 after stopTcpCir.
	 */
	private void doTcpCir(CirSession listener) {
		DebugLog.log("TCP CIR - 1 workTcpCir");
		
		while (this.sessionManager != null && this.sessionManager.hasActiveSession(listener.sessionId)) {
			String data = "";

			boolean connectionLost = false;
			try {
				if (CirSession.getInput(listener) == null) {
					DebugLog.log("TCP CIR - setting up TCP CIR connection...");
					listener.state = 1;
					setupTcpCir(listener);
				}

				if (CirSession.getInput(listener) != null) {
					listener.state = 2;
					// CCS is up, wait for data in
					data = readResponse(CirSession.getInput(listener), 0, 0); // No sleep here: available() called

					if (!MiscUtils.isEmpty(data)) {
						DebugLog.log("TCP CIR - received data: " + data);

						DebugLog.log("TCP CIR - We got CIR from server");

						cirCount++;
						sendPollRequest(data, listener.sessionId);

						listener.lastActivity = System.currentTimeMillis();
					}
					
					// While lastActivity is 0 the period stays 0, so no PING is sent before a
					// successful handshake.
					long inactivityPeriod = 0;
					if (listener.lastActivity != 0) {
						inactivityPeriod = System.currentTimeMillis() - listener.lastActivity;
					}
					// If we're inactive for more than 300 seconds - try sending ping
					if (inactivityPeriod > (300 * 1000)) {
						listener.lastActivity = System.currentTimeMillis();
						CirSession.getOutput(listener).write("PING\r\n".getBytes());
						CirSession.getOutput(listener).flush();
						
						DebugLog.log("TCP CIR - sent data: \"PING\"");

						DebugLog.log("TCP CIR - sent data: \"PING\"");

						// Wait for the gateway to respond to PING
						data = readResponse(CirSession.getInput(listener), 30000, 4); // this will sleep if no response

						// The connection counts as lost unless the reply contains OK or PING.
						connectionLost = true;
						if (!MiscUtils.isEmpty(data)) {
							DebugLog.log("TCP CIR reply received: " + data);

							String uppercaseData = data.toUpperCase();
							boolean okReceived = uppercaseData.indexOf("OK") != -1;
							boolean pingReceived = uppercaseData.indexOf("PING") != -1;
							
							if (okReceived || pingReceived) {
								// A PING reply carrying WVCI is also handed to the host. This path
								// does not increment cirCount.
								if (uppercaseData.indexOf("WVCI") != -1) {
									DebugLog.log("TCP CIR reply from OK. Got WVCI: " + data);
									sendPollRequest(data, listener.sessionId);
								}
								connectionLost = false;
							}
						} else {
							DebugLog.log("TCP CIR - NO REPLY TO PING !!!");
						}
					}
				} else {
					connectionLost = true;
				}

				// Checked here so a closed session exits without the poll or reconnect sleep
				// below.
				if(this.sessionManager == null || this.sessionManager.allSessionsClosed() || !this.sessionManager.hasActiveSession(listener.sessionId)) {
					break;
				}
			} catch(IOException ioex) {
				DebugLog.log("TCP CIR - Failure in doTcpCir: " + ioex.toString());

				connectionLost = true;
			}
			
			try {
				if (connectionLost) {
					DebugLog.log("TCP CIR - FAILURE, will try to reconnect in 30000 seconds...");

					// Hand the last data to the host, drop the connection and wait before reconnecting
					host.refreshSession(data, listener.sessionId);
					stopTcpCir(listener);
					Thread.sleep(30000);
				} else {
					Thread.sleep(getPollInterval());
				}
			} catch(InterruptedException e) {
			}
		}

		stopTcpCir(listener);
		synchronized (this) {
			listeners.removeElement(listener);
		}
	}

	/**
	 * Closes the TCP CIR IO streams and connection.
	 */
	public synchronized void stopTcpCir(CirSession listener) {
		DebugLog.log("trying to stop TCP CIR");
		
		if (CirSession.getInput(listener) != null || CirSession.getOutput(listener) != null) {
			DebugLog.log("TCP CIR - stopping ...");
		}

		try {
			if (CirSession.getInput(listener) != null) {
				CirSession.getInput(listener).close();
				CirSession.setInput(listener,null);
			}
		} catch (IOException e) {
			DebugLog.log("Error while closing TCP CIR input stream: " + e.toString());
		}
		try {
			if (CirSession.getOutput(listener) != null) {
				CirSession.getOutput(listener).close();
				CirSession.setOutput(listener, null);
			}
		} catch (IOException e) {
			DebugLog.log("Error while closing TCP CIR output stream: " + e.toString());
		}
		
		try {
			if (CirSession.getConnection(listener) != null) {
				CirSession.getConnection(listener).close();
				CirSession.setConnection(listener,null);
			}
		} catch (IOException e) {
			DebugLog.log("Error while closing StreamConnection: " + e.toString());
		}
		listener.state = 0;

		DebugLog.log("TCP CIR - closed OK");
	}

	/**
	 * Calculate an appropriate value for the poll interval (default).
	 */
	private int getPollInterval() {
		// An idle time above 300 slows polling to 5000 ms; otherwise polling runs every 500 ms.
		int idleTime = host.getIdleTime();

		if (idleTime > 300) {
			return 5000;
		} else {
			return 500;
		}
	}

	/** Returns the new concatenated result after adding a new chunk into the buffer. Handles asynchronous reading of chunks. */
	private String readResponse(final DataInputStream input, final int totalWaitTime, final int minimumBytes) throws IOException {
		// With no wait time, a single non-blocking read is done. Otherwise there are 4 reads
		// spaced totalWaitTime / 4 apart: for 30000, that is 7500 ms each, including after the
		// last read.
		int chunksToRead = totalWaitTime != 0 ? 4 : 1;
		
		String buffer = null;
		for(int i = 0; i < chunksToRead; i++) {
			// Read chunk - keep it in variable to check before appending to buffer
			String chunk = null;
			// Reads only what available() reports, so no call here blocks waiting for data.
			final int available = input.available();
			if(available > 0) {
				final byte[] data = new byte[available];
				// Read as many as we have - may not be all intended
				input.read(data, 0, available);
				chunk = new String(data, MiscUtils.getEncoding());
				
				DebugLog.log("TCP CIR - received chunk(" + (i + 1) + "): " + chunk);
			}
			
			// Append to buffer
			if(buffer == null) {
				// A null chunk keeps the buffer null, so the result is null when no bytes arrive
				// at all.
				buffer = chunk;
			} else if(chunk != null) {
				buffer += chunk;
			}
			
			// If we're only reading once we don't wait - otherwise do based on remaining wait-time
			if(chunksToRead > 1) {
				if(buffer != null) {
					// minimumBytes is compared with the decoded character count, not the raw byte
					// count.
					if(buffer.length() >= minimumBytes) {
						// Have minimum and got a buffer - process now!
						return buffer;
					}
				}
				try {
					Thread.sleep(totalWaitTime / chunksToRead);
				} catch(InterruptedException e) {
				}
			}
		}
		
		return buffer;
	}
	
	private CirSession createSessionThread(int type, String sessionID, String address, int port) {
		CirSession listener = new CirSession(this, type);
		
		listener.sessionId = sessionID;
		listener.address = address;
		listener.port = port;
		
		Thread thread = new Thread(listener);
		// The thread is started at minimum priority before the caller adds the listener to the
		// list.
		thread.setPriority(Thread.MIN_PRIORITY);
		DebugLog.log("createThread: new thread " + thread.hashCode() + " created session ID: " + sessionID + " mAddress: " + address + ":" + port);
		thread.start();
		
		return listener;
	}
	
	/**
	 * A static bridge that lets CirSession run the private loop of its owning manager.
	 */
	public static final void runTcpCir(CirManager outer, CirSession listener) {
		outer.doTcpCir(listener);
	}
}
