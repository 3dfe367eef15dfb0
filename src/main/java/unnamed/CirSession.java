package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.StreamConnection;

/**
 * Task run on a listener's thread. Its fields are read and written both by that thread and by the
 * manager's synchronized stop calls.
 */
public final class CirSession extends TypedTask {
	private final CirManager owner;

	public int state;
	public String sessionId;
	public String address;
	public int port;
	/** when this session's CIR line last had traffic (0: not yet connected) */
	public long lastActivity = 0;

	private DataOutputStream out;
	private DataInputStream in;
	private StreamConnection connection;

	public CirSession(CirManager parent, int type) {
		super(type);
		this.owner = parent;
		this.state = 0;
	}
	
	public final void run() {
		// Only type 10 (TCP CIR) has work; any other type ends the thread at once.
		switch (super.type) {
			case 10 :
				CirManager.runTcpCir(this.owner, this);
				break;
			default :
				break;
		}
	}

	/**
	 * Each setter returns the value it just stored.
	 */
	public static final StreamConnection setConnection(CirSession listener, StreamConnection streamconnection) {
		return listener.connection = streamconnection;
	}

	public static final DataOutputStream setOutput(CirSession listener, DataOutputStream dataoutputstream) {
		return listener.out = dataoutputstream;
	}

	public static final StreamConnection getConnection(CirSession listener) {
		return listener.connection;
	}

	public static final DataInputStream setInput(CirSession listener, DataInputStream datainputstream) {
		return listener.in = datainputstream;
	}

	public static final DataOutputStream getOutput(CirSession listener) {
		return listener.out;
	}

	public static final DataInputStream getInput(CirSession listener) {
		return listener.in;
	}
}
