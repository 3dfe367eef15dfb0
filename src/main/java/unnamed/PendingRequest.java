package unnamed;

import java.util.Hashtable;

/**
 * One request in the TransportEngine queue: the messages to render, where to
 * post them and who gets the answer.
 */
public final class PendingRequest {
	public Message[] messages;
	public ResponseHandler owner;
	public Object userData;
	public String id;
	public ResultHandler progressListener;

	public Hashtable headers;
	public String url;
	/** the encoding the messages are rendered in (config 120) */
	public short encoding;
	/** above 0: put at the head of the queue */
	public short priority;
	public short retryCount;
	public short connMode;
	public String contentType;

	/**
	 * The transport fields stay null or 0 until setTransport is called.
	 */
	public PendingRequest(Message[] messages, ResponseHandler owner, Object userData, String id, ResultHandler progressListener) {
		this.messages = messages;
		this.owner = owner;
		this.userData = userData;
		this.id = id;
		this.progressListener = progressListener;
	}

	/** an HTTP request header; one without a value is not sent */
	public final void setHeader(String key, String value) {
		if (value == null) {
			return;
		}
		if (headers == null) {
			// Created only on the first header that has a value, so a request without headers
			// keeps this null and readers must allow for that.
			headers = new Hashtable(3);
		}
		// A repeated key replaces the earlier value, and a null key throws NullPointerException.
		headers.put(key, value);
	}

	public final void setTransport(String url, short encoding, short priority, short retryCount, short connMode, String contentType) {
		this.url = url;
		this.encoding = encoding;
		this.priority = priority;
		this.retryCount = retryCount;
		this.connMode = connMode;
		this.contentType = contentType;
	}
}
