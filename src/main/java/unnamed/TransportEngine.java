/*
 * Runs a single shared network engine that sends queued requests over HTTP on a background send
 * worker and hands each reply, or an error code, to the request's owner. Callers add
 * PendingRequest objects with addToOutQueue. The send worker takes the head of the out-queue,
 * renders its messages, sends them through sendRequest and sendPlainHttp, parses the reply and
 * calls the owner's handle before removing the request. A second, receive worker drains the
 * in-queue and, through checkTimeout, replaces a send worker stuck on one request for over 90
 * seconds. The connection and its streams live in shared fields that are opened and closed for
 * each request, and setStatus publishes each stage through describe; startEngine must run before
 * requests are accepted, since suspended starts true.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class TransportEngine
{
  /**
   * Shared by all instances and starts true, so addToOutQueue drops requests until startEngine
   * clears it; stopEngine and pauseEngine set it again.
   */
  public static boolean suspended = true;
  private EngineWorker recvMsgThread;
  private EngineWorker sendThread;
  /**
   * The out-queue holds PendingRequest objects in send order, and each stays in it while it is
   * being sent; the in-queue is read by runRecvLoop and emptied by stopEngine.
   */
  private Vector outQueue = null; private Vector inQueue = null;

  /**
   * Mode and effective URL of the last setConnectionMode call; a change in either closes the
   * previous connection before the next request.
   */
  private short connMode;
  private String connUrl;
  /**
   * The connection and streams currently open, set by openSocket or sendPlainHttp and nulled by
   * closeSocket; one set is shared by all requests.
   */
  private Connection connection; private InputStream inputStream; private OutputStream outputStream;

  /**
   * Read and written back by the constructor: the NetConnMode property overrides them, and they
   * stay as defaults when it is absent or a part fails to parse.
   */
  public static short savedSetting = 0;
  public static short savedMode = 0;

  private static TransportEngine instance;

  public SessionManager owner = null;
  /**
   * 1 once the workers are started and 0 after stopEngine; startEngine uses it to return early on
   * a second call.
   */
  private short running = 0;
  /**
   * Guards out-queue changes in addToOutQueue and removeFromOutQueue, and the scan in
   * getRequestsOf.
   */
  private Object queueLock = new Object();
  /**
   * The request the send worker is handling; removeOwnedElements skips it, so clearQueues leaves
   * it queued while it is in use.
   */
  public PendingRequest currentWork = null;

  /**
   * Stage shown by describe: -1 after stopEngine, 0 between requests, 1 while the connection is
   * chosen, 2 while sending, 3 while the response is read.
   */
  private short status = -1;

  /**
   * Passes of the send and receive loops, shown as SE and RE by describe.
   */
  private int sendCount = 0;
  private int recvCount = 0;

  private TransportEngine(SessionManager owner)
  {
    this.owner = owner;

    outQueue = new Vector(1, 1);
    inQueue = new Vector(2, 2);

    // The property is expected as two values split by a semicolon, mode first: "4;1" gives
    // savedMode 4 and savedSetting 1. The fallback is rebuilt from the current statics, so a
    // missing property leaves them unchanged.
    String modeStrFromProps = MiscUtils.getAppPropertyOr("NetConnMode", savedMode + ";" + savedSetting);
    String[] modeFromProps = MiscUtils.splitSemicolons(modeStrFromProps);
    savedMode = (short)MiscUtils.parseIntOr(modeFromProps[0], savedMode);
    savedSetting = (short)MiscUtils.parseIntOr(modeFromProps[1], savedSetting);
  }

  /**
   * Synchronized so that concurrent first calls create one engine. Later calls return the same
   * engine and rebind it to the given owner, so the last caller's SessionManager is the one
   * stopEngine asks about sessions.
   */
  public static final synchronized TransportEngine getInstance(SessionManager owner) {
    if (instance != null) {
      instance.owner = owner;
    } else {
      DebugLog.log("OZC_TransportEngine.getInstance() No engine exists, creating a new one.");
      instance = new TransportEngine(owner);
    }
    return instance;
  }

  /**
   * Repeated calls only clear suspended again. Each worker is created only when its field is null,
   * so a worker already running is not duplicated. Always returns true.
   */
  public final boolean startEngine()
  {
    DebugLog.log("   mEngine.startEngine();");
    if (this.running == 1) {
      suspended = false;
      DebugLog.log("OZC_TransportEngine.startEngine() Engine is running already");

      return true;
    }
    suspended = false;

    if (this.recvMsgThread == null)
      this.recvMsgThread = startThread(1);
    if (this.sendThread == null)
      this.sendThread = startThread(2);
    this.running = 1;
    setStatus((short) 0);
    return true;
  }

  /**
   * Does nothing unless the owner reports every session closed. Otherwise it empties both queues
   * without notifying owners, sets suspended so new requests are dropped, terminates both workers
   * and closes the shared connection.
   */
  public final void stopEngine()
  {
    DebugLog.log("Stopping Engine");
    if (this.owner.allSessionsClosed()) {
      DebugLog.log("OZC_TransportEngine.stopEngine() No active sessions, stopping");
      this.inQueue.removeAllElements();
      this.outQueue.removeAllElements();
      suspended = true;
      if (this.recvMsgThread != null) {
        this.recvMsgThread.terminate();
        this.recvMsgThread = null;
      }
      if (this.sendThread != null) {
        this.sendThread.terminate();
        this.sendThread = null;
      }
      closeAllConnections();
      this.running = 0;
      setStatus((short) -1);
    }
  }

  // thread type 1 runs the receive loop, type 2 the send loop
  private EngineWorker startThread(int th)
  {
    // The anonymous worker dispatches on its thread type; an exception escaping either loop is
    // logged and ends that worker's thread.
    EngineWorker worker = new EngineWorker(th) {
      public final void run() {
        try {
          if (super.threadType == 1) {
            DebugLog.log("Engine - Started mRecvMsgThread");
            TransportEngine.runReceiver(TransportEngine.this, this);
            DebugLog.log("Engine - Released mRecvMsgThread");
          } else if (super.threadType == 2) {
            DebugLog.log("Engine - Started mSendMsgThread");
            TransportEngine.runSender(TransportEngine.this, this);
            DebugLog.log("Engine - Released mSendMsgThread");
          }
        } catch (Exception e) {
          DebugLog.logException("Engine::run th=" + super.threadType, e);
        }
      }
    };
    Thread t = new Thread(worker);
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();

    try
    {
      // The caller pauses 100 ms after starting the thread; an interrupt of that pause is ignored
      // and the worker is returned anyway.
      Thread.sleep(100L);
    }
    catch (InterruptedException ignored) {
    }
    return worker;
  }

  /**
   * Each pass peeks at the head of the out-queue instead of removing it, so the request stays
   * visible to checkTimeout, clearQueues and getRequestsOf until it succeeds or fails for good.
   * Outcomes reach the owner through handle: 2004 when rendering fails, 2008 on a
   * SecurityException, 2009 when retries run out or an unexpected error occurs, and 0 with the
   * parsed Response on success.
   */
  private void runSendLoop(EngineWorker thread) {
    byte[] raw = null;
    for (;;) { if (thread.stopped) {
        return;
      }
      DebugLog.logInfo("Work - tc=" + Thread.activeCount());
      this.sendCount += 1;
      PendingRequest work = null;
      try {
        if (!this.outQueue.isEmpty()) {
          // Waits 200 ms before taking each request, even when several are queued.
          Thread.sleep(200L);
          DebugLog.log("OZC_TransportEngine.runSendMessage - work it");
          if (null != this.outQueue.firstElement())
          {
            work = (PendingRequest)this.outQueue.firstElement();
            raw = null;
          }

          // Published before sending so that removeOwnedElements leaves this request in place.
          this.currentWork = work;

          // Start of this attempt; checkTimeout on the receive worker treats a value older than 90
          // s as a hung send.
          thread.workStartTime = System.currentTimeMillis();

          if (raw == null) {
            try {
              // A render failure leaves raw null, which the branch below reports as code 2004.
              raw = Message.renderMessages(work.messages, work.encoding);
            }
            catch (Exception e) {
              DebugLog.logException("Msg render failed", e);
              raw = null;
            }

          }

          // a Login-Request carries the password: its bytes are not logged
          String shown = work.messages[0] instanceof ClientMessage && ((ClientMessage)work.messages[0]).transactionType == 1 ? "" : MiscUtils.toDebugString(raw);
          try
          {
            DebugLog.logWarning("OZC_TransportEngine.runSendMessage() msg out: " + shown);
          } catch (Exception e) {
            DebugLog.logException("OZC_TransportEngine.runSendMessage", e);
          }

          if (raw == null) {
            DebugLog.log("OZC_TransportEngine.runSendMessage ERROR WVCSP: WVPrimitive not supported for this binding");
            removeFromOutQueue(work);
            if (work.owner != null)
              work.owner.handle(2004, "", null, work.userData);
          }
          else {
            printTrace("MO: '" + shown + "'");
            byte[] responseRaw = null;
            try {
              responseRaw = sendRequest(raw, work, false);
              printTrace("MT: '" + MiscUtils.toDebugString(responseRaw) + "'");
            }
            catch (Exception e) {
              // A terminated worker reports nothing and leaves the request queued. With retryCount
              // starting at 0, the first three failures raise it to 3 and keep the request at the
              // head for another attempt on the next pass; the fourth reports 2009. A
              // SecurityException is reported as 2008 at once, without using a retry.
              if (!thread.stopped) {
                int errorCode = 0;
                if ((e instanceof SecurityException))
                  errorCode = 2008;
                else if (!shouldRetry(work))
                  errorCode = 2009;
                if (errorCode != 0) {
                  DebugLog.log("OZC_TransportEngine.runSendMessage Error while sending: " + errorCode);
                  removeFromOutQueue(work);

                  if (work.owner != null) {
                    work.owner.handle(errorCode, "", null, work.userData);
                  }
                }
              }

              // a request with retries left stays queued and is sent again; the others were reported above
              continue;
            }

            // If the worker was terminated during the send, the reply is dropped and the request
            // stays in the queue.
            if (!thread.stopped) {
              DebugLog.logInfo("Message Sent");

              Response response = null;
              // An empty or missing body reaches the owner as code 0 with a null response;
              // sendPlainHttp returns no body for any status other than 200.
              if ((responseRaw != null) && (responseRaw.length > 0)) {
                try {
                  DebugLog.logWarning("OZC_TransportEngine.runSendMessage() msg in: " + MiscUtils.toDebugString(responseRaw));
                } catch (Exception e) {
                  DebugLog.logException("OZC_TransportEngine.runSendMsg", e);
                }
                response = Response.fromBytes(responseRaw, work.messages);
              }
              else
              {
                DebugLog.logWarning("OZC_TransportEngine.runSendMessage() null response");
              }
              if (work.progressListener != null) {
                work.progressListener.onResult("Parsing", 80, null, work.userData);
              }
              // Set again so that clearQueues cannot remove the request while the owner's handler
              // runs; it is cleared, and the request removed, only after handle returns.
              this.currentWork = work;

              if (work.owner != null)
                work.owner.handle(0, "", response, work.userData);

              this.currentWork = null;
              removeFromOutQueue(work);
            }
          }
        } else {
          work = null;
          raw = null;
        }
      } catch (Exception e) {
        DebugLog.logException("Work ", e);
        // work is null when the queue was emptied or the sleep interrupted before it was taken
        if (work != null) {
          removeFromOutQueue(work);
          DebugLog.log("  Removing the element from the queue.");

          if (work.owner != null)
            try {
              work.owner.handle(2009, "", null, work.userData);
            }
            catch (Exception ignored) {
            }
        }
        // Cleared on any failure so that later clearQueues calls can remove this owner's requests
        // again.
        this.currentWork = null;
      }
      setStatus((short) 0);
      if (thread.stopped)
        break;
      // Zeroed after each pass so that checkTimeout does not count idle time as a hung send.
      thread.workStartTime = 0L;

      DebugLog.log("OZC_TransportEngine.runSendMsg() WorkDone");

      // Loops straight on while requests remain; only an empty queue parks the worker, and
      // addToOutQueue calls wakeUp on it after queueing.
      if ((thread.stopped) || (!this.outQueue.isEmpty()))
      {
        continue;
      }
      DebugLog.log("OZC_TransportEngine.runSendMsg() No messages to send, waitForWork");

      thread.waitForWork(0);
    }
  }

  /**
   * Each pass takes at most one Response off the in-queue and drops it, then runs checkTimeout, so
   * this worker also acts as the watchdog for the send worker.
   */
  private void runRecvLoop(EngineWorker thread) {
    for (; ; ) { if (thread.stopped) {
        return;
      }
      this.recvCount += 1;
      try
      {
        DebugLog.log("Memory free: " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory());
        if (!this.inQueue.isEmpty()) {
          Response response = (Response)this.inQueue.firstElement();
          this.inQueue.removeElement(response);
        }
        if (!thread.stopped) {
          checkTimeout();
        }
      } catch (Exception e) {
        DebugLog.logException("runRecvMessage", e);
      }
      if ((thread.stopped) || (!this.inQueue.isEmpty()))
      {
        continue;
      }
      // Reached only when the in-queue was empty at the check above, so this normally passes
      // 10000; a response added in between selects 200.
      thread.waitForWork(this.inQueue.isEmpty() ? 10000 : 200);
    }
  }

  /**
   * Uses up one retry per call: it increments retryCount and returns true while the count is below
   * 3, and returns false after that. Example: retryCount 2 becomes 3 with true, and the next call
   * returns false and leaves it at 3.
   */
  private boolean shouldRetry(PendingRequest work) {
    DebugLog.logInfo("OZC_TransportEngine.evalRetryAndFallback()");

    if (work.retryCount < 3) {
      DebugLog.logInfo("OZC_TransportEngine.evalRetryAndFallback() Trying to resend, retry count " + work.retryCount);

      work.retryCount += 1;
      return true;
    }
    DebugLog.logInfo("OZC_TransportEngine.evalRetryAndFallback() No resending.");

    return false;
  }

  private void checkTimeout()
  {
    DebugLog.log("OZC_TransportEngine.checkAndHandleTimeout()");

    long now = System.currentTimeMillis();

    // Example: a pass that began at 1000 ms counts as hung once now reaches 91001, since 91001 -
    // 1000 = 90001 > 90000. The head of the out-queue is taken as the stuck request.
    if ((this.sendThread != null) && (this.sendThread.workStartTime != 0L) && (now - this.sendThread.workStartTime > 90000L))
    {
      DebugLog.log("SendMessage Thread hanging");
      handleTimeout((PendingRequest)this.outQueue.firstElement());

      // The hung worker is terminated and a fresh send worker started, which takes whatever is
      // then at the head of the queue.
      this.sendThread.terminate();
      this.sendThread = startThread(2);
      return;
    }
  }

  /**
   * Removes the request first, then reports code 2001; an exception from the owner's handler is
   * logged and does not reach checkTimeout.
   */
  private void handleTimeout(PendingRequest work)
  {
    removeFromOutQueue(work);

    if (work.owner != null)
      try {
        work.owner.handle(2001, "", null, work.userData);
      }
      catch (Exception e) {
        DebugLog.logException("ProcessTransactionTimeout, tried to call work.mOwner.rcvServermsg, but failed", e);
      }
  }

  /**
   * Vector.removeElement drops the first element equal to m; removing a request that is already
   * gone does nothing.
   */
  public final void removeFromOutQueue(PendingRequest m)
  {
    DebugLog.log("OZC_TransportEngine.removeWorkFromOutQueue id=" + m.id);
    synchronized (this.queueLock) {
      this.outQueue.removeElement(m);
    }
  }

  /**
   * Requests that arrive while suspended are dropped without any callback. A priority above 0 puts
   * the request at the head, so the next pass takes it; otherwise it joins the tail. A missing
   * send worker is started, and an existing one is woken.
   */
  public final void addToOutQueue(PendingRequest m) {
    DebugLog.log("addWorkToQutQ - wv method=" + m.id + " mSuspended: " + suspended);

    if ((m == null) || (suspended)) return;

    DebugLog.log("addWorkToQutQ - wv method=" + m.id);
    synchronized (this.queueLock) {
      if (m.priority > 0)
        this.outQueue.insertElementAt(m, 0);
      else {
        this.outQueue.addElement(m);
      }
    }
    if (this.sendThread == null) {
      DebugLog.log("OZC_TransportEngine.addWorkToOutQueue Sending thread shouldn't have been null.");
      this.sendThread = startThread(2);
    }
    else {
      this.sendThread.wakeUp();
    }

    if (m.progressListener != null)
      m.progressListener.onResult("Added to queue", 15, null, m.userData);
  }

  public final synchronized void openSocket(String path)
          throws Exception
  {
    try
    {
      DebugLog.log("Opening Persistent Socket: URL=" + path);

      // The third argument asks the connection to throw timeout exceptions.
      SocketConnection socket = (SocketConnection)Connector.open(path, Connector.READ_WRITE, true);

      // LINGER 0 turns off lingering on close, KEEPALIVE 1 turns on keep-alive, and the buffers
      // are 4096 bytes for sending and 8192 for receiving; a nonzero DELAY leaves Nagle's
      // algorithm on.
      socket.setSocketOption(SocketConnection.LINGER, 0);

      socket.setSocketOption(SocketConnection.DELAY, 5);

      socket.setSocketOption(SocketConnection.KEEPALIVE, 1);

      socket.setSocketOption(SocketConnection.SNDBUF, 4096);

      socket.setSocketOption(SocketConnection.RCVBUF, 8192);

      this.connection = socket;
      this.outputStream = socket.openOutputStream();
      this.inputStream = socket.openInputStream();
      DebugLog.log("HTTPEngine.openPersistentSocket: connection opened");
    } catch (IOException e) {
      DebugLog.logException("HTTPEngine.openPersistentSocket: failed to open the socket", e);
      // Closes and clears whatever the shared fields hold before the error is rethrown.
      closeSocket();
      throw e;
    }
  }

  /**
   * Closes output, then input, then the connection; the finally block nulls all three fields even
   * when a close throws, so the next request starts with none open.
   */
  private synchronized void closeSocket()
          throws IOException
  {
    DebugLog.log("Closing persistent socket");
    try
    {
      if (this.outputStream != null) {
        this.outputStream.close();
      }

      if (this.inputStream != null) {
        this.inputStream.close();
      }

      if (this.connection != null) {
        this.connection.close();
      }

      DebugLog.log("connection closed");
    }
    catch (IOException e) {
      DebugLog.logException("HTTPEngine.openPersistentSocket: failed to close the socket", e);
      throw e;
    } finally {
      this.connection = null;
      this.inputStream = null;
      this.outputStream = null;
    }
  }

  /**
   * count starts at 1, so the loop body runs once per call and retries are left to runSendLoop.
   * Any exception closes the connection and propagates, and the caller turns it into a retry or an
   * error code.
   */
  private byte[] sendRequest(byte[] raw, PendingRequest work, boolean isPreflight)
          throws Exception
  {
    byte[] raw_in = null;
    int count = 1;

    String target = work.url;

    DebugLog.log("sendRequest: target=" + target + ", netAuthRequired=" + false);

    setStatus((short) 1);

    while (count > 0) {
      count--;

      String[] out_uri_parts = new String[3];
      try {
        // Throws for modes other than 0 and 4, so only plain HTTP reaches the switch below.
        setConnectionMode(work.connMode, target, out_uri_parts);
      } catch (SecurityException se) {
        DebugLog.log("Fatal error - Security Exception.");
        throw se;
      } catch (Exception e) {
        throw e;
      }

      byte[] data = raw;

      Object[] ret = new Object[3];
      // POST when a body is supplied, GET when it is null.
      String httpMethod = data == null ? "GET" : "POST";

      setStatus((short) 2);
      try
      {
        switch (work.connMode) {
          case 0:
          case 4:
            raw_in = sendPlainHttp(data, httpMethod, work.url, work, ret);
            break;
          default:
            throw new RuntimeException("Unsupported connection mode");
        }
      }
      catch (Exception connEx) {
        closeConnection();
        throw connEx;
      }

      int status = 0;

      status = ret[0] == null ? 0 : ((Integer)ret[0]).intValue();

      // Closed after every request, so no connection carries over between requests.
      closeConnection();
    }

    DebugLog.log("Decompressed response here: " + (raw_in == null ? "" : new String(raw_in)));

    if (work.progressListener != null) {
      work.progressListener.onResult("Received Response", 60, null, work.userData);
    }

    return raw_in;
  }

  /**
   * Closes the previous connection when the effective URL changed, or else when only the mode
   * changed, then records both.
   */
  private void setConnectionMode(short mode, String url, String[] outUrlParts) throws Exception
  {
    DebugLog.log("setConnectionMode: mode=" + mode + ", old mode=" + this.connMode + ", URL=" + url);

    String effUrl = resolveUrl(url, mode, outUrlParts);

    DebugLog.log("setConnectionMode: effective conection URL=" + effUrl);
    if ((this.connUrl != null) && (!this.connUrl.equals(effUrl))) {
      closeSocket();
    }
    else if (mode != this.connMode) {
      closeConnection();
    }

    this.connMode = mode;
    this.connUrl = effUrl;
    switch (this.connMode) {
      case 2:
        openSocket(effUrl);
        break;
      case 0:
      case 4:
        break;
      default:
        throw new IllegalArgumentException("Unsupported connection mode");
    }
  }

  /**
   * Failures are logged, not thrown, so callers on error paths keep their original exception.
   */
  private void closeConnection()
  {
    DebugLog.log("Closing connection, mode=" + this.connMode + ", connUrl=" + this.connUrl);
    try {
      switch (this.connMode) {
        case 0:
        case 2:
        case 4:
          closeSocket();
          break;
        default:
          break;
      }
    }
    catch (Exception e) {
      DebugLog.logException("Failed to close connection", e);
    }
  }

  /**
   * Unlike closeConnection, this closes the shared fields whatever the mode; failures are printed
   * and swallowed.
   */
  public final void closeAllConnections()
  {
    try {
      closeSocket();
    }
    catch (Exception e) {
      DebugLog.log("OZC_TransportEngine.closeAllConnections() Exception");
      e.printStackTrace();
    }
  }

  private void parseUrl(String addr, String[] outUrlParts)
  {
    int scheme_pos = addr.indexOf("://");
    if (scheme_pos != -1) {
      String host = null;

      int pathPos = addr.indexOf('/', scheme_pos + 3);
      String file;
      if (pathPos != -1) {
        file = addr.substring(pathPos);
        host = addr.substring(scheme_pos + 3, pathPos);
      }
      else {
        file = "/";
        host = addr.substring(scheme_pos + 3);
      }
      outUrlParts[0] = addr.substring(0, scheme_pos + 3);
      outUrlParts[1] = host;
      outUrlParts[2] = file;
    }
  }

  /**
   * Modes 0 and 4 use the URL unchanged; any other mode fills outUrlParts and then throws
   * IllegalArgumentException.
   */
  private String resolveUrl(String url, short mode, String[] outUrlParts)
  {
    switch (mode) {
      case 0:
      case 4:
        return url;
    }
    parseUrl(url, outUrlParts);
    throw new IllegalArgumentException("Unsupported connection mode");
  }

  /**
   * MIDP's HttpConnection accepts request properties only before a stream is opened, so every
   * header, including extra ones from work.headers, is set before the body is written. ret
   * receives the status code at index 0, the Location header at 1 and true at 2; the body is read
   * only for status 200, and otherwise null is returned.
   */
  private byte[] sendPlainHttp(byte[] data, String httpMethod, String connString, PendingRequest work, Object[] ret)
          throws IOException
  {
    OutputStream os = null;

    DebugLog.log("PLAIN http req, url=" + connString);
    // Opened read-write only for POST; the third argument asks for timeout exceptions.
    HttpConnection c = (HttpConnection)Connector.open(connString, httpMethod.equals("POST") ? Connector.READ_WRITE : Connector.READ, true);

    if (work.progressListener != null) {
      work.progressListener.onResult("Connection Established", 25, null, work.userData);
    }

    c.setRequestMethod(httpMethod);
    c.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
    c.setRequestProperty("Accept", work.contentType);

    if (httpMethod.equals("POST")) {
      c.setRequestProperty("Content-Language", "en-US");

      c.setRequestProperty("Content-Type", work.contentType);

      if (work.headers != null) {
        Enumeration names = work.headers.keys();
        while (names.hasMoreElements()) {
          String key = (String)names.nextElement();
          c.setRequestProperty(key, (String)work.headers.get(key));
        }
      }
      DebugLog.logInfo("********Opening output stream");
      os = c.openOutputStream();
      DebugLog.logInfo("********Writing to out stream");
      os.write(data);
      DebugLog.logInfo("dohttp post out done");
      if (work.progressListener != null) {
        work.progressListener.onResult("Sent Request", 40, null, work.userData);
      }
    }

    setStatus((short) 3);

    InputStream is = c.openInputStream();

    // Stored in the shared fields so that closeConnection releases them after the response is
    // read.
    this.connection = c;
    this.inputStream = is;
    this.outputStream = os;
    DebugLog.logInfo("PLAIN http - connected");

    int st = c.getResponseCode();

    // getLength gives -1 when the server sends no length, and readResponse then reads to the end
    // of the stream.
    int len = (int)c.getLength();
    DebugLog.logInfo("dohttp st : " + st + " len : " + len);

    byte[] ridata = null;
    ret[0] = new Integer(st);

    if (st == HttpConnection.HTTP_OK) {
      ridata = readResponse(is, len);
    }

    ret[2] = new Boolean(true);
    ret[1] = c.getHeaderField("Location");

    return ridata;
  }

  /**
   * Example: len 10 with reads returning 6 and then 4 fills the array in two calls, while an end
   * of stream before 10 bytes throws. With len -1 the stream is copied one byte at a time until it
   * ends.
   */
  private byte[] readResponse(InputStream is, int len) throws IOException
  {
    if (len == -1) {
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      int ch;
      while ((ch = is.read()) != -1) {
        bs.write(ch);
      }
      return bs.toByteArray();
    }
    byte[] ridata = new byte[len];

    int ridata_pos = 0;
    while (ridata_pos < len) {
      int rd_size = is.read(ridata, ridata_pos, len - ridata_pos);
      if (rd_size < 0) {
        throw new IOException("Unexpected end of stream");
      }
      ridata_pos += rd_size;
    }
    return ridata;
  }

  /**
   * Removes the owner's queued requests from both queues, except the one the send worker is
   * handling; a null owner removes nothing.
   */
  public final void clearQueues(Object owner)
  {
    DebugLog.log("OZC_TransportEngine.clearQueues() Clearing elmenents, owner = " + owner);
    if (this.outQueue != null) {
      removeOwnedElements(this.outQueue, owner);
    }

    if (this.inQueue != null)
      removeOwnedElements(this.inQueue, owner);
  }

  private synchronized void removeOwnedElements(Vector v, Object owner)
  {
    if (owner == null) {
      return;
    }

    PendingRequest m = null;
    int i = 0;
    // The index advances only when nothing was removed, because removeElement shifts later
    // elements down: matches at 0 and 1 are both removed while i stays 0.
    while (i < v.size()) {
      m = (PendingRequest)v.elementAt(i);
      if ((m.owner == owner) && (m != this.currentWork)) {
        DebugLog.log("OZC_TransportEngine.clearQueues() found in mOutQ element: " + m.id);

        v.removeElement(m);
        continue;
      }
      i++;
    }
  }

  /**
   * Appends each out-queue request whose owner is this exact object, and returns v's size
   * afterwards, which also counts anything v already held.
   */
  public final int getRequestsOf(Object owner, Vector v)
  {
    if ((v == null) || (owner == null)) {
      DebugLog.log("OZC_TransportEngine.getMyElements, invalid parameters");
    }

    synchronized (this.queueLock) {
      Enumeration allElementsFromOutQueue = this.outQueue.elements();
      while (allElementsFromOutQueue.hasMoreElements()) {
        PendingRequest work = (PendingRequest)allElementsFromOutQueue.nextElement();

        if (work.owner == owner) {
          v.addElement(work);
        }
      }
    }
    return v.size();
  }

  /**
   * Sets suspended so new requests are dropped and closes the connection, but leaves both workers
   * and the queued requests in place; running stays 1, so a later startEngine only clears
   * suspended.
   */
  public final void pauseEngine()
  {
    DebugLog.log("OZC_TransportEngine.pauseEngine()");
    suspended = true;
    closeAllConnections();
  }

  private static void printTrace(String s)
  {
    System.out.println("TREN: " + s);
  }

  public final String describe()
  {
    // Indexed by status + 1, so status 1 shows "[o]" and -1 shows "[-]"; anything outside -1..3
    // shows "[?]". A full result looks like "[o] IQ0 OQ2 M4 SE7 RE3 ".
    String[] statusStrings = { "[-]", "[i]", "[o]", "[s]", "[r]" };
    String statusStr = "[?]";

    if ((this.status >= -1) && (this.status <= 3)) {
      statusStr = statusStrings[(this.status + 1)];
    }

    return statusStr + " " + "IQ" + this.inQueue.size() + " " + "OQ" + this.outQueue.size() + " " + "M" + this.connMode + " " + "SE" + this.sendCount + " " + "RE" + this.recvCount + " ";
  }

  /**
   * Every change refreshes DebugLog's top line and repaints the current screen when one exists.
   */
  private void setStatus(short status) {
    this.status = status;
    DebugLog.setTopLine(describe());
    if (UiWindowManager.getCurrentScreen() == null) {
      return;
    }
    UiWindowManager.getCurrentScreen().repaint();
  }

  /**
   * Static entry points through which each worker's run method enters the engine's loop.
   */
  public static final void runReceiver(TransportEngine engine, EngineWorker thread)
  {
    engine.runRecvLoop(thread);
  }

  public static final void runSender(TransportEngine engine, EngineWorker thread) {
    engine.runSendLoop(thread);
  }
}
