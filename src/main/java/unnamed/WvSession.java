/*
 * Runs one instant-messaging session over the WV client-server protocol. It builds client
 * requests, queues them on the transport engine and receives their responses, along with
 * server-originated messages, through handle. Login is a chain of requests that all carry context
 * 667: login, service negotiation, an optional capability request, contact-list discovery and then
 * one fetch per list. Each response in handle picks the next request and moves sessionState from
 * 10 through 20 to 30. Once the session reaches 30, each call to checkAutoAway sends a keep-alive,
 * presence request or poll based on static timestamps that all instances share. Incoming messages,
 * including ones split over several parts, are reassembled and routed by type to handlers that
 * update the ContactList and ActiveChats; logout sends a logout request and stopSession tears down
 * the engine, listeners and stored session id.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * Acts as its own ResponseHandler for most requests it sends, so handle receives their responses
 * tagged with the request context that was passed to sendRequest.
 */
public final class WvSession implements ResponseHandler, ResultHandler {
    /**
     * Lifecycle value: 0 idle, 10 after startLogin sends the login, 20 once the login response
     * carries a session id, 30 once the contact lists have been requested, 40 after stopSession
     * without reset.
     */
    private int sessionState = 0;
    /**
     * The transport engine taken from the SessionManager; every request goes to its out-queue, and
     * clearQueues and stopEngine act on it.
     */
    private TransportEngine requestQueue;
    private MainController context;
    /**
     * Maps the transaction id of a chat message sent with context 3 to its chat id, so a
     * failed-send response can be reported in the right chat; handle removes the entry when the
     * response arrives.
     */
    private Hashtable pendingChats = new Hashtable();
    /**
     * Parts of multi-part incoming messages, keyed by transaction id, each a Vector that grows
     * until the message's part count is reached.
     */
    private Hashtable splitMessages;
    /**
     * Cached raw id of the default contact list; null means not loaded yet, and getContactListId
     * fills it from config 109 or with an empty string.
     */
    private String contactListId;
    public ContactList contactList;
    /**
     * Maps the hash of each list-fetch request's transaction id to the list name, so an ML
     * response can be matched to its list; rebuilt on every LG response.
     */
    private Hashtable requestIds;
    /**
     * These timestamps are static, so every WvSession instance shares them and they outlive a
     * session; a zero lastKeepAliveTime or lastPresenceRequestTime means that timer has not been
     * started.
     */
    private static long lastPollTime = 0;
    private static long lastKeepAliveTime;
    /**
     * Set by onUserActive; the poll and presence intervals grow once this time is more than 5 or
     * 10 minutes old.
     */
    private static long lastActivityTime;
    private static long lastPresenceRequestTime = 0;
    /**
     * Set true at login and cleared by the first failed presence or presence-update response.
     */
    private boolean awaitingFirstResponse = true;
    /**
     * When true, getPresence runs even before sessionState reaches 30, and handle accepts PG
     * responses under context 672.
     */
    public boolean inPresenceMode;
    /**
     * Phone number sent in the MSISDN and x-up-calling-line-id headers of each request; loaded
     * from config 37 at login or lazily on the first transmit.
     */
    private String msisdn;
    private SessionManager sessionManager = null;
    /**
     * Set by cancelLogin; when the login response arrives with a session id, this flag makes
     * handle log out at once instead of continuing.
     */
    private boolean loginCancelled = false;
    /**
     * Idle seconds before auto-away, from the AutoAway setting; without that setting it is
     * Integer.MAX_VALUE, so the idle time must reach the largest int before auto-away applies.
     */
    private final long autoAwayTimeout;
    /**
     * True only while checkAutoAway set the away status, so onUserActive restores AVAILABLE only
     * for an automatic away.
     */
    private boolean awayByTimeout;
    /** resolves the stored password of a user */
    public SessionManager connection;

    /**
     * The transport and both SessionManager fields come from the same manager; connection and
     * sessionManager refer to one object.
     */
    public WvSession(MainController controller, SessionManager manager) {
        this.context = controller;
        this.requestQueue = manager.transport;
        this.connection = manager;
        this.splitMessages = new Hashtable(5);
        this.sessionManager = manager;
        this.autoAwayTimeout = AppConfig.getConfigIntOr("AutoAway", Integer.MAX_VALUE);
    }

    /**
     * Not cached: each call reads config 3, which the successful login response writes and
     * stopSession(true) clears.
     */
    public final String getSessionId() {
        return AppConfig.getConfigString((short)3);
    }

    /** the WV SessionID sent in the session header of every request but the login */
    public final String getSessionToken() {
        return this.getSessionId();
    }

    public final boolean isLoggingIn() {
        // True only between sending the login and receiving a login response with a session id.
        return this.sessionState == 10;
    }

    public final boolean isLoggedIn() {
        // States 20 and 30 count as logged in; 10 (login pending) does not.
        return this.sessionState == 20 || this.sessionState == 30;
    }

    public final boolean isSessionActive() {
        // True in 10, 20 and 30; false in 0 and 40.
        return this.sessionState == 30 || this.sessionState == 10 || this.sessionState == 20;
    }

    public final boolean isSessionIdle() {
        // Only 0 counts as idle; a session stopped without reset (40) is neither idle nor active.
        return this.sessionState == 0;
    }

    /**
     * Synchronized on this instance; any failure while saving config or the contact list is logged
     * and swallowed, so callers cannot tell whether the save succeeded.
     */
    public final synchronized void persistState() {
        try {
            DebugLog.log("Persisting the session information");
            AppConfig.saveConfig();
            if (this.contactList != null) {
                this.contactList.save();
            }
        } catch (Throwable e) {
            DebugLog.logException("WVSession.persistState", e);
        }
    }

    /**
     * Builds a logout request (type 2) whose one boolean is true only when config 112 is enabled
     * and a bearer can be used. Context 669 is used when the app exits and 668 otherwise, so
     * handle can tell showLoggedOutMessage whether to close the app; the method returns false on
     * its only path.
     */
    private boolean sendLogout(boolean exitApp) {
        boolean enabled = AppConfig.isConfigEnabled((short)112);
        boolean bearer = AppConfig.canUseBearer();
        ClientMessage logoutMessage = new ClientMessage((short)2, null, null, new boolean[]{enabled && bearer}, null);
        AppConfig.getConfigInt((short)120);
        this.context.setProgress(15, LocalizedStrings.getString(1057));
        DebugLog.log("Using normal logout");
        this.sendRequest(logoutMessage, this, exitApp ? 669 : 668, true);
        return false;
    }

    /**
     * Resets any earlier session, drops queued requests and restarts the engine before sending; a
     * failure during that reset is only logged and the login still goes out. The login carries
     * context 667, which handle uses to drive the rest of the login chain, and the keep-alive
     * value from config 29.
     */
    public final void startLogin(String password) {
        DebugLog.log("WVSession.buildAccount");
        try {
            this.resetSession();
            this.requestQueue.clearQueues(this);
            this.requestQueue.startEngine();
        } catch (Exception e) {
            DebugLog.logException("WVSession.STARTLOGIN()", e);
        }

        DebugLog.log("login(" + AppConfig.getConfigString((short)101) + ")");
        // Set before sending so isLoggingIn is true while the response is pending; config 14 is
        // cleared because, while it is set, handle treats every response as a logout response.
        this.sessionState = 10;
        this.loginCancelled = false;
        this.awaitingFirstResponse = true;
        AppConfig.validateTransport();
        AppConfig.setConfigBoolean((short)14, false);
        // Config 32 of 0 is logged as SMS mode and any other value as HTTP.
        DebugLog.log("*** Sending login request in " + (AppConfig.getConfigInt((short)32) == 0 ? "SMS" : "HTTP") + " mode.");
        this.msisdn = AppConfig.getConfigString((short)37);
        // The password is passed straight into the login request; extras is empty and the extra
        // string blank.
        this.sendLogin(AppConfig.getConfigString((short)101), password, new String[0], "", AppConfig.getConfigInt((short)29), this, 667, true, false);
        this.context.setProgress(10, LocalizedStrings.getString(1052));
    }

    /**
     * When the login is still pending (state 10) this only sets the flag and the login response
     * later logs out. When already logged in, queued requests are dropped and a logout without app
     * exit is sent.
     */
    public final void cancelLogin() {
        DebugLog.log("WVSession.cancelLogin() called...");
        this.loginCancelled = true;
        if (this.isLoggedIn()) {
            DebugLog.log("WVSession.cancelLogin() Cancelling the login");
            this.requestQueue.clearQueues(this);
            this.logout(false);
        }

    }

    /**
     * With no session under way it only stops and resets locally. Otherwise config 14 is set and
     * saved before sending, because transmitRequest refuses a logout while config 14 is off and
     * handle maps responses to context 668 while it is on.
     */
    public final void logout(boolean exitApp) {
        DebugLog.log("logout - free resources...");
        if (!this.isLoggedIn() && !this.isLoggingIn()) {
            this.stopSession(true);
        } else {
            // An exiting app skips the UI state and progress update, since the logged-out message
            // will close it.
            if (!exitApp) {
                this.context.setState(4);
                this.context.setProgress(5, LocalizedStrings.getString(1056));
            }

            AppConfig.getInstance();
            AppConfig.getConfigInt((short)106);
            AppConfig.getInstance();
            AppConfig.getConfigInt((short)106);
            AppConfig.setConfigBoolean((short)14, true);
            AppConfig.saveConfig();
            this.sendLogout(exitApp);
        }

    }

    /**
     * In states 0 and 40 it only logs, so a session already stopped with reset false stays in 40
     * even when called again with reset true.
     */
    public final void stopSession(boolean reset) {
        if (this.sessionState != 0 && this.sessionState != 40) {
            // reset true returns to idle (0); false parks the session in 40.
            this.sessionState = reset ? 0 : 40;
            DebugLog.log("WVSession::stopSession. mSessionState is: " + this.sessionState);
            // Clears the global unread indication before the engine stops.
            ActiveChats.updateGlobalIndication(false);
            if (this.context.statusMonitor != null) {
                // CIR listeners are stopped only when the status monitor exists, using the mode in
                // config 34 as at start.
                this.updateCirListeners(AppConfig.getConfigInt((short)34), false);
            }

            this.requestQueue.stopEngine();
            // Any partly received multi-part messages are discarded.
            this.splitMessages.clear();
            if (this.contactList != null) {
                // Closes the contact list's store whether or not the session is reset;
                // resetSession then flushes it when reset is true.
                this.contactList.store.close();
            }

            if (reset) {
                // The stored session id is cleared and config saved only when it is non-empty.
                if (!MiscUtils.isEmpty(AppConfig.getConfigString((short)3))) {
                    AppConfig.setConfigString((short)3, (String)null);
                    AppConfig.saveConfig();
                }

                this.resetSession();
            }

        } else {
            DebugLog.log("!!!Not clearing session state");
        }
    }

    /**
     * Flushes and drops the cached ContactList of the login user in config 101, then clears list
     * ids, unread counts and contact utilities; startLogin calls it first so each login starts
     * without the previous ContactList reference.
     */
    public final void resetSession() {
        if (this.contactList != null) {
            this.contactList.flushStore();
            ContactList.removeInstance(AppConfig.getConfigString((short)101));
        }

        this.clearSessionData();
        ActiveChats.clearUnread();
        ContactUtils.reset();
    }

    /**
     * Empties the contact-list names in config 4 and configs 35 and 36, and drops the cached list
     * id and ContactList; the PC step of login calls it before requesting the contact lists.
     */
    private void clearSessionData() {
        AppConfig.setConfigString((short)4, "");
        AppConfig.setConfigString((short)35, "");
        AppConfig.setConfigString((short)36, "");
        this.contactListId = null;
        this.contactList = null;
    }

    /**
     * Non-urgent send; delegates to transmitRequest with urgent false.
     */
    public final int sendRequest(ClientMessage message, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.transmitRequest(message, handler, requestContext, immediate, false);
    }

    /**
     * Returns the hash of the message's transaction id, which callers keep as a request id (the LG
     * step stores it in requestIds). The hash is returned even when a duplicate keep-alive or poll
     * is skipped; -1 comes back only for a logout sent while config 14 is off.
     */
    public final int transmitRequest(ClientMessage message, ResponseHandler handler, int requestContext, boolean immediate, boolean urgent) {
        DebugLog.log("AsyncT: " + message);
        if (!AppConfig.isConfigEnabled((short)14) && message.transactionType == 2) {
            DebugLog.log("AsyncT: return -1 " + message);
            return -1;
        } else {
            short type = message.transactionType;
            boolean enqueue = true;
            ClientMessage[] messages = new ClientMessage[]{message};
            // Skip a keep-alive or poll if one of the same kind is already queued.
            if (type == 6 || type == 5) {
                Vector queued = new Vector();
                int queuedCount;
                // getRequestsOf fills queued with this session's pending requests; only the first
                // message of each pending request is checked.
                if ((queuedCount = this.requestQueue.getRequestsOf(this, queued)) > 0) {
                    for(int j = 0; j < queued.size(); ++j) {
                        PendingRequest pending = (PendingRequest)queued.elementAt(j);
                        ClientMessage pendingMessage = (ClientMessage)pending.messages[0];
                        // Skips only a request of the same type: a keep-alive (5) while another
                        // keep-alive is queued is dropped, but a keep-alive while only a poll (6)
                        // is queued is still added.
                        if ((pendingMessage.transactionType == 6 || pendingMessage.transactionType == 5) && pendingMessage.transactionType == message.transactionType) {
                            enqueue = false;
                            break;
                        }
                    }
                }
            }

            if (enqueue) {
                DebugLog.log("WVSession.AsyncTransmitt OZI_OperationCB is not used properly");
                // The request context is boxed into an Integer, which handle later unboxes; this
                // session is passed as the owner of the request.
                PendingRequest pending = new PendingRequest(messages, handler, new Integer(requestContext), message.transactionId, this);
                int bearerMode = AppConfig.getConfigInt((short)105);
                String url = "";
                int flags = 0;
                short encoding = (short)AppConfig.getConfigInt((short)120);
                short transport = (short)AppConfig.getConfigInt((short)106);
                // A URL from config 103 is set only when bearer mode is exactly 1 or has bit 2
                // set: mode 3 qualifies through bit 2, mode 4 does not and leaves the URL empty.
                // Urgent requests then carry flag 4.
                if (bearerMode == 1 || (bearerMode & 2) != 0) {
                    url = AppConfig.getConfigString((short)103);
                    flags = urgent ? 4 : 0;
                }

                // Lazily loaded when a request is sent before startLogin set it.
                if (this.msisdn == null) {
                    this.msisdn = AppConfig.getConfigString((short)37);
                }

                pending.setHeader("MSISDN", this.msisdn);
                pending.setHeader("x-up-calling-line-id", this.msisdn);
                String contentType = "";
                // Only encoding 2 gets the WBXML content type; 0, 1 and any other value leave it
                // empty.
                switch(encoding) {
                case 0:
                case 1:
                default:
                    break;
                case 2:
                    contentType = "application/vnd.wv.csp.wbxml";
                }

                pending.setTransport(url, encoding, (short)flags, (short)0, transport, contentType);
                this.requestQueue.addToOutQueue(pending);
                // Every enqueued request, not only a keep-alive, restarts the keep-alive timer, so
                // sendKeepAliveIfDue measures time since the last request of any kind.
                markKeepAliveSent();
            } else {
                // Nothing is queued here; the skip is only logged.
                String skipped = null;
                switch(type) {
                case 5:
                case 6:
                case 18:
                    skipped = "WVClientMsg.KEEPALIVEREQUEST";
                default:
                    DebugLog.log("AsyncT - skip adding request to Queue: " + skipped);
                }
            }

            return message.transactionId.hashCode();
        }
    }

    /**
     * Does nothing unless logged in (20 or 30). Auto-away applies only in state 30 when the idle
     * seconds reach autoAwayTimeout and config 7 is 0: config 7 becomes 2, NOT_AVAILABLE is sent
     * and awayByTimeout lets onUserActive undo it.
     */
    public final void checkAutoAway() {
        if (this.isLoggedIn()) {
            if (this.sessionState == 30 && this.getIdleSeconds() >= this.autoAwayTimeout && AppConfig.getConfigInt((short)7) == 0) {
                DebugLog.log("Auto-away: moving to AWAY state after " + this.getIdleSeconds() + " s");
                AppConfig.getSortOrder();
                AppConfig.setConfigInt((short)7, 2);
                this.updatePresence(null, "NOT_AVAILABLE", null, null, null, false, null, false, false, false, null, 0, false);
                this.awayByTimeout = true;
                if (this.context.loginFlow != null) {
                    this.context.loginFlow.refreshHeader();
                }
            }

            boolean sent;
            // Without polling (configs 136 and 137 both off) and with the presence timestamp not
            // -1, a keep-alive is due; otherwise a periodic presence request. A poll is considered
            // only when neither was sent, so each call sends at most one of keep-alive, presence
            // request or poll.
            if (!this.isPollingEnabled() && lastPresenceRequestTime != -1L) {
                sent = this.sendKeepAliveIfDue();
            } else {
                sent = this.requestPresenceIfDue();
            }

            if (!sent) {
                this.pollIfDue();
            }

        }
    }

    /**
     * Polls only in state 30 with config 137 enabled and more than getPollInterval ms since the
     * last poll; lastPollTime starts at 0, so the first check is due at once. Active use in the
     * last 10 minutes means a poll every 20 s, else every 10 minutes, each sent with context 666
     * to context.session.
     */
    private void pollIfDue() {
        if (this.sessionState == 30 && AppConfig.isConfigEnabled((short)137)) {
            boolean due = false;
            long elapsed;
            if (this.isPollingEnabled() && (elapsed = System.currentTimeMillis() - lastPollTime) > getPollInterval()) {
                due = true;
                lastPollTime = System.currentTimeMillis();
            }

            if (due) {
                this.sendPollingRequest(this.getSessionId(), this.context.session, 666, false);
            }

        }
    }

    /**
     * Returns false until markKeepAliveSent has started the timer, at login or on any queued
     * request. It sends once the elapsed time exceeds 90% of the keep-alive interval in config 29:
     * with 600 s that is after 540000 ms, and the time-to-live sent is "600".
     */
    private boolean sendKeepAliveIfDue() {
        if (this.sessionState == 30) {
            boolean sent = false;
            if (lastKeepAliveTime == 0L) {
                return false;
            }

            long elapsed = System.currentTimeMillis() - lastKeepAliveTime;
            int keepAlive = AppConfig.getConfigInt((short)29);
            if (elapsed > keepAlive * 1000 * 9 / 10) {
                sent = true;
                DebugLog.log("Sending KeepAlive");
                // Restamped before sending; transmitRequest stamps it again once the request is
                // queued.
                markKeepAliveSent();
                this.sendKeepAlive(String.valueOf(keepAlive), this, 0, false);
            }

            return sent;
        } else {
            return false;
        }
    }

    private void markKeepAliveSent() {
        lastKeepAliveTime = System.currentTimeMillis();
    }

    /**
     * Accepts only a String; an unparsable value falls back to the current config 29 value. It is
     * stored only when strictly between 300 and 604800 seconds, so 120, 300 or 604800 leave the
     * interval unchanged.
     */
    private void updateKeepAlive(Object value) {
        if (value != null && value instanceof String) {
            int seconds = MiscUtils.parseIntOr((String)value, AppConfig.getConfigInt((short)29));
            if (seconds > 300 && seconds < 604800) {
                AppConfig.setConfigInt((short)29, seconds);
                DebugLog.log("New KeepAlive value: " + AppConfig.getConfigInt((short)29) + " seconds");
            }

        }
    }

    /**
     * Runs only in state 30 with config 136 enabled, and only after markPresenceRequested has
     * started the timer. Once the getPresenceInterval time has passed it requests presence of all
     * contact-list groups through getPresence.
     */
    private boolean requestPresenceIfDue() {
        if (this.sessionState == 30) {
            if (!AppConfig.isConfigEnabled((short)136)) {
                return false;
            } else {
                boolean requested = false;
                if (lastPresenceRequestTime == 0L) {
                    return false;
                } else {
                    long elapsed = System.currentTimeMillis() - lastPresenceRequestTime;
                    long interval = getPresenceInterval();
                    DebugLog.log("doGetPresenceIfNeeded - " + interval + ", " + elapsed);
                    if (elapsed > getPresenceInterval()) {
                        requested = true;
                        this.requestPresenceFor(null);
                    }

                    return requested;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Starts or restarts the periodic presence timer; getPresence calls it for requests without a
     * contact and routeMessage on every incoming PG message.
     */
    public static final void markPresenceRequested() {
        lastPresenceRequestTime = System.currentTimeMillis();
    }

    /**
     * 20 s while the user was active in the last 10 minutes, else 10 minutes; lastActivityTime
     * starts at 0, so before any activity the long interval applies.
     */
    private static int getPollInterval() {
        long sinceActivity = System.currentTimeMillis() - lastActivityTime;
        if (sinceActivity < 600000L) {
            return 20000;
        } else {
            return 600000;
        }
    }

    /**
     * Config 32 of 0 (logged as SMS mode) gets longer intervals: 90 s, 180 s or 10 minutes for
     * last activity under 5 minutes, under 10 minutes, or older. Other modes get 30 s, 60 s or 10
     * minutes; e.g. mode 1 with activity 7 minutes ago gives 60000 ms.
     */
    private static int getPresenceInterval() {
        long sinceActivity = System.currentTimeMillis() - lastActivityTime;
        if (AppConfig.getConfigInt((short)32) == 0) {
            if (sinceActivity < 300000L) {
                return 90000;
            }
            if (sinceActivity < 600000L) {
                return 180000;
            }
            return 600000;
        }

        if (sinceActivity < 300000L) {
            return 30000;
        }
        if (sinceActivity < 600000L) {
            return 60000;
        }
        return 600000;
    }

    /**
     * Records activity for the interval functions and switches back to AVAILABLE only when
     * auto-away set the status and config 7 is still 2; if the status changed since, it is left
     * alone and awayByTimeout stays set.
     */
    public final void onUserActive() {
        lastActivityTime = System.currentTimeMillis();
        if (this.awayByTimeout && this.sessionState == 30 && AppConfig.getConfigInt((short)7) == 2) {
            AppConfig.setConfigInt((short)7, 0);
            this.updatePresence(null, "AVAILABLE", null, null, null, false, null, false, false, false, null, 0, false);
            this.awayByTimeout = false;
            if (this.context.loginFlow != null) {
                this.context.loginFlow.refreshHeader();
            }
        }

    }

    /**
     * Multi-part messages go through reassembly and return false; a single message is dispatched
     * and its result returned. dispatchMessage returns false on each path, so handle's poll
     * decision rests on pollRequested.
     */
    public final boolean handleMessage(BinaryResponse message) {
        if (message.isMultiPart()) {
            this.dispatchMessage(this.addSplitPart(message));
            return false;
        } else {
            return this.dispatchMessage(message);
        }
    }

    /**
     * ML parts in state 30 and BG parts are handled by the type filters and return null. Other
     * parts are collected per transaction id; once the number of distinct parts equals
     * getPartCount the entry is removed and the combined result returned. With a count of 3, parts
     * 0 and 2 return null, a repeated 2 is ignored and part 1 completes the set.
     */
    private BinaryResponse addSplitPart(BinaryResponse message) {
        if (message == null) {
            return null;
        } else {
            BinaryResponse combined = null;
            boolean handled;
            if (!(handled = this.handleMultiLogin(message))) {
                handled = this.checkGroupPart(message);
            }

            if (!handled) {
                handled = this.ignoreBroadcast(message);
            }

            if (handled) {
                return null;
            } else {
                Vector parts;
                if ((parts = (Vector)this.splitMessages.get(message.getTransactionId())) == null) {
                    DebugLog.log("addSplitMessage - creating list for TID=" + message.getTransactionId());
                    parts = new Vector(6, 2);
                    this.splitMessages.put(message.getTransactionId(), parts);
                }

                int count = parts.size();

                // A stored part with the same part number marks the new one as a duplicate; an
                // error while checking one entry is logged and the check goes on.
                for(int i = 0; i < count; ++i) {
                    try {
                        BinaryResponse part;
                        if ((part = (BinaryResponse)parts.elementAt(i)) != null && part.getPartNumber() == message.getPartNumber()) {
                            DebugLog.log("addSplitMessage - ignoring duplicate part: " + (part == null ? "<empty>" : part.describe()));
                            return null;
                        }
                    } catch (Exception e) {
                        DebugLog.logException("addSplitMessage - check for duplicate part", e);
                    }
                }

                parts.addElement(message);
                // The entry is removed before combining, so a combine that throws leaves no list
                // behind and returns null.
                if (parts.size() == message.getPartCount()) {
                    this.splitMessages.remove(message.getTransactionId());

                    try {
                        combined = this.combineSplitParts(parts);
                    } catch (Exception e) {
                        DebugLog.logException("addSplitMessage", e);
                    }

                }

                return combined;
            }
        }
    }

    // Orders the parts by part number; only the first part is returned.
    private BinaryResponse combineSplitParts(Vector parts) {
        int count;
        if ((count = parts.size()) == 0) {
            return null;
        } else {
            Vector ordered;
            (ordered = new Vector(count, 1)).setSize(count);

            BinaryResponse part;
            int i;
            for(i = 0; i < count; ++i) {
                part = (BinaryResponse)parts.elementAt(i);
                DebugLog.log("combineSplitMessages " + i + " - " + (part == null ? "<empty>" : part.describe()));
                ordered.setElementAt(part, part.getPartNumber());
            }

            for(i = 0; i < count; ++i) {
                // An empty slot means a part number was never received; then nothing is returned.
                if (ordered.elementAt(i) == null) {
                    DebugLog.log("combineSplitMessages - WARNING - Missing part no " + i);
                    return null;
                }
            }

            part = (BinaryResponse)ordered.elementAt(0);

            DebugLog.log("Combined SMS: " + part.describe());
            return part;
        }
    }

    /**
     * Only in state 30: an ML message's part 0 is dispatched at once and later parts dropped, and
     * true tells addSplitPart to stop. In other states ML parts are reassembled like any other
     * type.
     */
    private boolean handleMultiLogin(BinaryResponse message) {
        if ("ML".equals(message.type) && this.sessionState == 30) {
            if (message.getPartNumber() == 0) {
                this.dispatchMessage(message);
            } else {
                DebugLog.log("Ignoring subsequent ML part: " + message.getPartNumber() + ", " + message.describe());
            }

            return true;
        } else {
            return false;
        }
    }

    private boolean ignoreBroadcast(BinaryResponse message) {
        // Multi-part BG messages are dropped without reassembly; single-part BG messages still
        // reach routeMessage through dispatchMessage.
        if ("BG".equals(message.type)) {
            DebugLog.log("Ignoring BG: " + message.describe());
            return true;
        } else {
            return false;
        }
    }

    private boolean checkGroupPart(BinaryResponse message) {
        if (!"PG".equals(message.type)) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * Accepts a message only when it has a session id and a type, and is either an RL message or
     * carries the current session id; others are logged and dropped. Codes beginning with 6 go to
     * handleServerDisconnect, a missing code is treated as empty and routed, and any exception is
     * logged and yields false.
     */
    private boolean dispatchMessage(BinaryResponse message) {
        try {
            if (message == null) {
                return false;
            }

            String from = message.getSessionId();
            String type = message.type;
            if (from != null && type != null && (type.equals("RL") || from.equals(this.getSessionId()))) {
                String code;
                if ((code = message.getCode()) == null) {
                    DebugLog.log("handleWVSMSMessage: code is missing\n  " + message.describe());
                    code = "";
                }

                boolean refresh = false;
                if (code.startsWith("6")) {
                    this.handleServerDisconnect(message);
                } else {
                    DebugLog.log("processMessageDefault");
                    refresh = this.routeMessage(message);
                }

                // When routing reports a change, the login flow screen is marked for redraw.
                if (refresh && MainController.instance.loginFlow != null) {
                    MainController.instance.loginFlow.markDirty();
                }

                return false;
            } else {
                DebugLog.log("Ignoring incoming message: " + message.describe());
                return false;
            }
        } catch (Exception e) {
            DebugLog.logException("handleWVSMSMessage", e);
            return false;
        }
    }

    /**
     * Each type is tested in turn without else; since a message has one type, at most one branch
     * runs. A BG message is read for blocked users under attribute BL, because extractBlocked
     * picks BG only for the name GroupID.
     */
    private boolean routeMessage(BinaryResponse message) {
        boolean refresh = false;
        String type;
        if ((type = message.type).equals("BG")) {
            refresh = this.extractBlocked(message, "UserID");
        }

        if (type.equals("PN")) {
            refresh = this.handlePresenceNotification(message);
            // PN is acknowledged here; the other types are acknowledged inside their handlers.
            this.acknowledge(message.getTransactionId(), this, 0, false);
        }

        if (type.equals("NM")) {
            refresh = this.handleNewMessage(message);
        }

        if (type.equals("DI")) {
            this.handleServerDisconnect(message);
        }

        if (type.equals("IU")) {
            refresh = this.handleInvitation(message);
        }

        if (type.equals("RI")) {
            refresh = this.handleInvite(message);
        }

        if (type.equals("GG")) {
            refresh = this.handleGroupUpdate(message);
        }

        if (type.equals("UL")) {
            refresh = this.handleListRemoval(message);
        }

        if (type.equals("PR")) {
            refresh = this.handlePresenceAuth(message);
        }

        if (type.equals("PG")) {
            // A PG message also restarts the presence timer, so the next periodic presence request
            // waits a full interval after any presence delivery.
            markPresenceRequested();
            refresh = this.handlePresenceNotification(message);
        }

        return refresh;
    }

    /**
     * Sends one remove-nickname request per group holding the contact plus one
     * cancel-presence-authorization request, and returns that count, e.g. 3 for a contact in two
     * groups. The local list is not changed; removeContact does that.
     */
    public final int deleteContact(String nickname, String contact, ResponseHandler handler, int requestContext, boolean immediate) {
        String[] groups = this.contactList.getGroupsOf(contact);

        for(int i = 0; i < groups.length; ++i) {
            this.removeNickname(groups[i], nickname, contact, handler, requestContext, immediate);
        }

        this.cancelPresenceAuth(contact, handler, requestContext, immediate);
        return groups.length + 1;
    }

    /**
     * Local-only counterpart of deleteContact: removes the contact from each of its groups, then
     * from the list, and marks the list for saving.
     */
    public final void removeContact(String contact) {
        String[] groups = this.contactList.getGroupsOf(contact);

        for(int i = 0; i < groups.length; ++i) {
            this.contactList.removeFromGroup(contact, groups[i]);
        }

        this.contactList.removeContact(contact);
        this.contactList.markDirty();
    }

    public final void requestPresenceFor(String contact) {
        // Context 670 makes handle apply a successful response as a presence notification.
        this.getPresence(contact, 670);
    }

    public final void requestPresenceForAll(String user) {
        // Asks for one user's presence with no list ids, under context 670.
        this.requestPresence(user, null, this, 670, false);
    }

    /**
     * The contact only decides whether the presence timer restarts; the request itself always
     * lists every group of the contact list, and none is sent while the list is not loaded. Runs
     * only in state 30 or in presence mode.
     */
    public final void getPresence(String contact, int requestContext) {
        DebugLog.log("getPresence");
        if (this.sessionState != 30 && !this.inPresenceMode) {
            return;
        }

        if (MiscUtils.isEmpty(contact)) {
            markPresenceRequested();
        }

        if (this.contactList != null) {
            this.requestPresence(null, this.contactList.getGroupNames(), this, requestContext, false);
        }

    }

    /**
     * Acknowledges first, then ignores a user already on the default list. Otherwise policy config
     * 11 decides: 0 allows only known, unblocked contacts; 1 allows everyone; 2 queues a question
     * with the current UI state and returns true so the UI refreshes. Any other policy sends
     * nothing.
     */
    private boolean handlePresenceAuth(BinaryResponse message) {
        boolean refresh = false;
        this.acknowledge(message.getTransactionId(), this, 0, false);
        String user = AppConfig.normalizeAddress((String)message.getAttribute("UI"));
        int policy = AppConfig.getConfigInt((short)11);
        if (this.contactList.isInGroup(user, this.contactListId)) {
            DebugLog.log("PA: " + user + " is already on the contact list");
            return false;
        } else if (policy == 0) {
            DebugLog.log("0 Is selected My Contacts");
            boolean allow = false;
            if (-1 != this.contactList.indexOf(user) && !this.contactList.isBlocked(user)) {
                allow = true;
            }

            this.sendPresenceAuthUser(user, allow, null, 0, false);
            return false;
        } else if (policy == 1) {
            this.sendPresenceAuthUser(user, true, null, 0, false);
            return false;
        } else {
            if (policy == 2) {
                int uiState = MainController.state;
                DebugLog.log("2 Is selected Lets ask the user. The UI state is: " + Integer.toString(uiState));
                ActiveChats.addQuestion(user, uiState);
                refresh = true;
            }

            DebugLog.log("processPAuth - user: " + user + "allowed");
            return refresh;
        }
    }

    /**
     * Reads the sender and group from SN (first element sender, second group), falling back to SE
     * for the sender and GI for the group; any error reading SN is swallowed. When AC is "F", a
     * localized notice naming the sender is added to the group's chat; the message is then
     * acknowledged.
     */
    private boolean handleInvite(BinaryResponse message) {
        boolean refresh = false;
        String groupId = null;
        String sender = null;
        if (MiscUtils.isEmpty(groupId)) {
            try {
                Vector senderInfo;
                if ((senderInfo = (Vector)message.getAttribute("SN")) != null) {
                    sender = AppConfig.normalizeAddress((String)senderInfo.elementAt(0));
                }

                if (MiscUtils.isEmpty(groupId) && senderInfo.size() > 1) {
                    groupId = (String)senderInfo.elementAt(1);
                }
            } catch (Exception e) {
            }
        }

        if (MiscUtils.isEmpty(sender)) {
            sender = AppConfig.normalizeAddress(MiscUtils.toDisplayString(message.getAttribute("SE")));
        }

        if (MiscUtils.isEmpty(groupId)) {
            groupId = (String)message.getAttribute("GI");
        }

        sender = AppConfig.stripResource(sender);
        if (((String)message.getAttribute("AC")).equals("F")) {
            ActiveChats.addLine(groupId, LocalizedStrings.getFormattedString(27, new String[]{this.contactList.getDisplayName(sender)}), "", ActiveChats.TYPE_INFO);
            refresh = true;
        }

        this.acknowledge(message.getTransactionId(), this, 0, false);
        return refresh;
    }

    /**
     * The sender comes from the first entry of the first SN element, else from SE. Only
     * invitations whose IT is "GR" are stored and acknowledged; other types return false with no
     * acknowledgement.
     */
    private boolean handleInvitation(BinaryResponse message) {
        String sender;
        Object senderInfo;
        if ((senderInfo = message.getAttribute("SN")) != null && senderInfo instanceof Vector && ((Vector)senderInfo).size() > 0) {
            sender = AppConfig.stripResource(AppConfig.normalizeAddress((String)((Vector)((Vector)senderInfo).elementAt(0)).elementAt(0)));
        } else {
            sender = AppConfig.normalizeAddress(MiscUtils.toDisplayString(message.getAttribute("SE")));
        }

        String groupId = (String)message.getAttribute("GI");
        String reason = (String)message.getAttribute("IR");
        String inviteId = (String)message.getAttribute("II");
        if (!"GR".equals(message.getAttribute("IT"))) {
            return false;
        } else {
            ActiveChats.newInvite(sender, inviteId, groupId, reason);
            this.acknowledge(message.getTransactionId(), this, 0, false);
            return true;
        }
    }

    /**
     * Code 800 closes the group named by GI; the message is acknowledged either way and never asks
     * for a refresh.
     */
    private boolean handleListRemoval(BinaryResponse message) {
        String groupId = (String)message.getAttribute("GI");
        String code;
        if ((code = message.getCode()).equals("800")) {
            ContactUtils.closeGroup(groupId);
        }

        this.acknowledge(message.getTransactionId(), this, 0, false);
        return false;
    }

    /**
     * Flattens JU and LU, which may be nested Vectors, into joined and left users, both read from
     * last to first. Each joined user with no '/' (character 47) who is not the own id is added
     * with a join notice. Each left user is removed with a notice when it has no '/' or is the own
     * id, unless it is the login user. An exception stops the remaining entries, but the message
     * is still acknowledged.
     */
    private boolean handleGroupUpdate(BinaryResponse message) {
        boolean refresh = false;
        String groupId = (String)message.getAttribute("GI");
        Vector joined = new Vector();
        Vector left = new Vector();
        this.collectStrings(message.getAttribute("JU"), joined);
        this.collectStrings(message.getAttribute("LU"), left);

        try {
            int i = joined.size() - 1;
            String ownId = MiscUtils.getOwnId();

            for(; i >= 0; --i) {
                String user;
                if ((user = (String)joined.elementAt(i)).indexOf(47) == -1 && !user.equals(ownId)) {
                    String displayName;
                    if (MiscUtils.isEmpty(displayName = this.contactList.resolveDisplayName(user))) {
                        displayName = user;
                    }

                    ContactUtils.addGroupMember(groupId, user, false);
                    ActiveChats.addLine(groupId, LocalizedStrings.getFormattedString(25, new String[]{displayName}), "", ActiveChats.TYPE_INFO);
                    refresh = true;
                }
            }

            for(int j = left.size() - 1; j >= 0; --j) {
                String user;
                if (((user = (String)left.elementAt(j)).indexOf(47) == -1 || user.equals(ownId)) && !user.equals(AppConfig.getLoginUser())) {
                    String displayName = this.contactList.resolveDisplayName(user);
                    ContactUtils.removeGroupMember(groupId, user);
                    ActiveChats.addLine(groupId, LocalizedStrings.getFormattedString(26, new String[]{displayName}), "", ActiveChats.TYPE_INFO);
                    refresh = true;
                }
            }
        } catch (Exception ignored) {
        }

        this.acknowledge(message.getTransactionId(), this, 0, false);
        return refresh;
    }

    /**
     * Depth-first recursion keeps String leaves in order and drops everything else, so [a, [b, 5]]
     * adds a and b.
     */
    private void collectStrings(Object value, Vector collected) {
        if (value instanceof Vector) {
            Vector values = (Vector)value;

            for(int i = 0; i < values.size(); ++i) {
                this.collectStrings(values.elementAt(i), collected);
            }
        } else {
            if (value instanceof String) {
                collected.addElement(value);
            }

        }
    }

    /**
     * PR is a Vector of [contact, attributes] pairs, each attribute a Vector whose first element
     * is the key and last the value; entries are read from last to first. When config 106 is 3 and
     * fewer entries arrive than contacts are known, flags are cleared first, applyPresence marks
     * contacts through setMarked, and the unmarked ones are removed from the list and the screen
     * afterwards. Any exception stops processing; System.gc runs afterwards.
     */
    public final boolean handlePresenceNotification(BinaryResponse message) {
        boolean refresh = false;

        try {
            Vector presences;
            if ((presences = (Vector)message.getAttribute("PR")) != null) {
                boolean pruneMissing = false;
                if (3 == AppConfig.getConfigInt((short)106) && this.contactList.contactCount > presences.size()) {
                    this.contactList.clearFlags();
                    pruneMissing = true;
                }

                for(int i = presences.size() - 1; i >= 0; --i) {
                    Vector presence;
                    String contact = AppConfig.normalizeAddress((String)(presence = (Vector)presences.elementAt(i)).elementAt(0));
                    Vector attributes = (Vector)presence.elementAt(1);
                    String online = null;
                    String availability = null;
                    String contactType = null;
                    String mood = null;
                    String statusText = null;
                    String avatarInfo = null;
                    Hashtable capabilities = null;

                    for(int j = attributes.size() - 1; j >= 0; --j) {
                        Vector attribute;
                        String key = (String)(attribute = (Vector)attributes.elementAt(j)).elementAt(0);
                        Object value = attribute.lastElement();
                        if (key.equals("OS")) {
                            online = (String)value;
                        } else if (key.equals("UA")) {
                            availability = (String)value;
                        } else if (!key.equals("CC")) {
                            if (key.equals("CT")) {
                                contactType = (String)value;
                            } else if (!AppConfig.isModeTwo() && key.equals("SM")) {
                                mood = (String)value;
                            } else if (!AppConfig.isModeTwo() && key.equals("ST")) {
                                statusText = (String)value;
                            } else if (key.equals("AI")) {
                                avatarInfo = (String)value;
                            } else if (key.equals("CE")) {
                                capabilities = MiscUtils.parseProperties((String)value);
                            } else if (key.equals("CF")) {
                                try {
                                    if (value instanceof Vector) {
                                        Vector features = (Vector)value;

                                        for(int k = 0; k < features.size(); ++k) {
                                            Object feature;
                                            if ((feature = features.elementAt(k)) instanceof String) {
                                                if (((String)feature).equals("CT")) {
                                                    contactType = (String)features.elementAt(1);
                                                    break;
                                                }
                                            } else if (feature instanceof Vector && ((String)((Vector)feature).elementAt(0)).equals("CT")) {
                                                contactType = (String)((Vector)feature).elementAt(1);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    contactType = "error";
                                    DebugLog.logException("processPresenceNotification", e);
                                }
                            }
                        }
                    }

                    if (this.applyPresence(contact, online, availability, contactType, mood, statusText, avatarInfo, capabilities)) {
                        refresh = true;
                    }
                }

                if (pruneMissing) {
                    int[] missing = this.contactList.getUnmarkedIndices();
                    if (this.context.loginFlow != null) {
                        for(int i = 0; i < missing.length; ++i) {
                            this.context.loginFlow.removeContact(this.contactList.getContactName(missing[i]));
                        }
                    }

                    this.contactList.removeContacts(missing);
                }
            }
        } catch (Exception e) {
            DebugLog.logException("processPresenceNotification", e);
        }

        System.gc();
        return refresh;
    }

    /**
     * Reads only SM and AI from the own presence: the mood is stored as an index in config 129,
     * the AI value in config 138, and an empty AI opens the login flow dialog. The header is
     * refreshed even after an error, and the method returns false.
     */
    public final boolean handleSelfPresence(BinaryResponse message) {
        try {
            Vector presences;
            if ((presences = (Vector)message.getAttribute("PR")) != null) {
                for(int i = presences.size() - 1; i >= 0; --i) {
                    Vector presence;
                    AppConfig.normalizeAddress((String)(presence = (Vector)presences.elementAt(i)).elementAt(0));
                    Vector attributes = (Vector)presence.elementAt(1);

                    for(int j = attributes.size() - 1; j >= 0; --j) {
                        Vector attribute = (Vector)attributes.elementAt(j);
                        String key = (String)attribute.elementAt(0);
                        Object value = attribute.lastElement();
                        if (key.equals("SM")) {
                            String mood = (String)value;
                            AppConfig.setConfigInt((short)129, AppConfig.moodToIndex(mood));
                        } else if (key.equals("AI")) {
                            String avatarInfo = (String)value;
                            AppConfig.setConfigString((short)138, avatarInfo);
                            if (MiscUtils.isEmpty(avatarInfo) && this.context.loginFlow != null) {
                                this.context.loginFlow.showDialog();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logException("processSelfPresenceNotification", e);
        }

        if (this.context.loginFlow != null) {
            this.context.loginFlow.refreshHeader();
        }

        return false;
    }

    /**
     * Applies only the fields that arrived: a parsable OS sets the mark, an expanded availability
     * replaces a differing status, and client type, mood, status text, AI and capabilities are
     * stored when present. When something changed and the contact had its alert set, one
     * description line goes to the contact's chat and the alert is cleared. Returns false on its
     * only path.
     */
    private boolean applyPresence(String contact, String online, String availability, String contactType, String mood, String statusText, String avatarInfo, Hashtable capabilities) {
        boolean changed = false;
        Boolean onlineFlag;
        if ((onlineFlag = AppConfig.parseBoolean(online)) != null) {
            changed = true;
            this.contactList.setMarked(contact, onlineFlag.booleanValue());
        }

        String status = AppConfig.expandPresence(availability);
        String oldStatus = this.contactList.getStatusByName(contact);
        if (status != null && !status.equals(oldStatus)) {
            changed = true;
            this.contactList.setStatus(contact, status);
        }

        if (!MiscUtils.isEmpty(contactType)) {
            changed = true;
            this.contactList.setClientType(contact, contactType);
        }

        if (!AppConfig.isModeTwo()) {
            if (null != mood) {
                this.contactList.setMoodCode(contact, AppConfig.moodToCode(mood));
                changed = true;
            }

            if (null != statusText) {
                this.contactList.setStatusText(contact, statusText);
                changed = true;
            }
        }

        if (null != avatarInfo) {
            this.contactList.setAltName(contact, avatarInfo);
            changed = true;
        }

        if (capabilities != null) {
            this.contactList.setAttributes(contact, capabilities);
            changed = true;
        }

        if (changed && this.contactList.isAlert(contact)) {
            // without the online attribute: online if available, else as the contact was
            if (onlineFlag == null) {
                onlineFlag = new Boolean("AVAILABLE".equals(status) || this.contactList.isMarked(contact));
            }

            String description = this.contactList.getDescription(contact, onlineFlag.booleanValue(), status);
            this.contactList.setAlert(contact, false);
            ActiveChats.addLine(contact, description, contact, ActiveChats.TYPE_INFO);
            if (this.context.loginFlow != null) {
                this.context.loginFlow.markDirty();
            }
        }

        // The contact's row is updated even when nothing changed.
        if (this.context.loginFlow != null) {
            this.context.loginFlow.updateContact(contact, (String)null);
        }

        // A change marks the list for saving and resets it.
        if (changed) {
            this.contactList.markDirty();
            this.contactList.reset();
        }

        return false;
    }

    /**
     * Null stays null so requestPresence can send no list ids; otherwise a new array of formatted
     * addresses is returned and the input is left as is.
     */
    public final String[] normalizeNames(String[] names) {
        if (names == null) {
            return null;
        } else {
            String[] formatted = new String[names.length];

            for(int i = 0; i < names.length; ++i) {
                formatted[i] = AppConfig.formatAddress(names[i]);
            }

            return formatted;
        }
    }

    /**
     * Caches the raw id from config 109, or "" when absent, but applies stripPrefix on every call.
     */
    public final String getContactListId() {
        if (this.contactListId == null) {
            this.contactListId = AppConfig.getConfigString((short)109);
            if (this.contactListId == null) {
                this.contactListId = "";
            }
        }

        return AppConfig.stripPrefix(this.contactListId);
    }

    /**
     * The sender comes from SE, else from SN as [name, address]. For a group message (GI set, not
     * mode two) the chat is the group and the sender address becomes the name to display;
     * otherwise the chat is the sender. The text is cut to 310 characters, and delivery is
     * confirmed with the MI message id only when ActiveChats accepts the line, which also requests
     * a refresh.
     */
    private boolean handleNewMessage(BinaryResponse message) {
        String senderName = null;
        String sender;
        if (MiscUtils.isEmpty(sender = MiscUtils.toDisplayString(message.getAttribute("SE")))) {
            try {
                Vector senderInfo;
                if ((senderInfo = (Vector)message.getAttribute("SN")) != null) {
                    senderName = (String)senderInfo.elementAt(0);
                    sender = (String)senderInfo.elementAt(1);
                }
            } catch (Exception e) {
                DebugLog.logException("could not get sname in newmessage", e);
            }
        }

        String chatId = AppConfig.normalizeAddress(sender);
        String groupId;
        if (!MiscUtils.isEmpty(groupId = (String)message.getAttribute("GI")) && !AppConfig.isModeTwo()) {
            senderName = chatId;
            chatId = groupId;
        }

        String text = MiscUtils.truncate((String)message.getAttribute("MC"), 310);
        String displayName;
        if (MiscUtils.isEmpty(displayName = this.contactList.resolveDisplayName(senderName))) {
            displayName = senderName;
        }

        if (!ActiveChats.addIncomingLine(chatId, text, displayName)) {
            return false;
        } else {
            String messageId = (String)message.getAttribute("MI");
            this.sendMessageDelivered(message.getTransactionId(), messageId, this, 0, false);
            return true;
        }
    }

    /**
     * With config 14 set, which logout sets, the disconnect is shown as the end of logout;
     * otherwise the result code is shown as an error.
     */
    private void handleServerDisconnect(BinaryResponse message) {
        boolean loggedIn = true;
        if (AppConfig.isConfigEnabled((short)14)) {
            loggedIn = false;
        }

        if (loggedIn) {
            DebugLog.log("Server disconnected - WV result=" + message.getCode() + ", " + message.getDescription());
            this.context.showResultError(message);
        } else {
            this.context.setProgress(100, LocalizedStrings.getString(1058));
            this.context.showLoggedOutMessage(false);
        }

    }

    /**
     * The name argument only selects the attribute: "GroupID" reads BG and anything else BL. The
     * value may be one address or a Vector of them; each is marked blocked and its row redrawn,
     * and any error is logged with the result so far returned.
     */
    private boolean extractBlocked(BinaryResponse message, String blockListAttributeName) {
        boolean refresh = false;
        String attribute;
        if (blockListAttributeName.equals("GroupID")) {
            attribute = "BG";
        } else {
            attribute = "BL";
        }

        try {
            Object value;
            String contact;
            if ((value = message.getAttribute(attribute)) instanceof Vector) {
                Vector blocked;
                if ((blocked = (Vector)value) != null) {
                    for(int i = 0; i < blocked.size(); ++i) {
                        contact = AppConfig.normalizeAddress((String)blocked.elementAt(i));
                        this.contactList.setBlocked(contact, true);
                        if (this.context.loginFlow != null) {
                            this.context.loginFlow.updateContact(contact, (String)null);
                        }
                        refresh = true;
                    }
                }
            } else if (value instanceof String) {
                contact = AppConfig.normalizeAddress((String)value);
                this.contactList.setBlocked(contact, true);
                if (this.context.loginFlow != null) {
                    this.context.loginFlow.updateContact(contact, (String)null);
                }
                refresh = true;
            }
        } catch (Exception e) {
            DebugLog.logException("extractBlockedEntities", e);
        }

        return refresh;
    }

    /**
     * Handles responses to requests sent with this as handler, branching on the request context.
     * While config 14 is set, every context except 669 is handled as the logout context 668. A
     * chain of messages is walked with getNext; later messages keep the context, except
     * server-originated ones outside logout, which switch to 0 and are handled as incoming. A poll
     * with context 666 is sent at the end when any message asked for one or the login finished.
     */
    public final void handle(int status, String resultMessage, Response resp, Object requestContext) throws Exception {
        boolean pollNeeded = false;
        // requestContext must be a non-null Integer; the unboxing happens before the try, so a bad
        // context is not caught here.
        int method = (Integer)requestContext;
        if (AppConfig.isConfigEnabled((short)14) && method != 669) {
            method = 668;
        }

        String messageType = "";

        try {
            BinaryResponse message = (BinaryResponse)resp;
            if (status == 0 && message != null) {
                messageType = message.type;
                String code = message.getCode();
                // Outside the login chain, a 6xx code in the first message ends processing of the
                // whole chain as a server disconnect.
                if (method != 667 && !MiscUtils.isEmpty(code) && code.startsWith("6")) {
                    DebugLog.log("code starts with 6");
                    this.handleServerDisconnect(message);
                    return;
                }
            }

            do {
                // 667: login sequence, 668/669: logout
                if (method == 667) {
                    if (status == 0 && message != null) {
                        // A failed ST status during login is handled as a failed RL login
                        // response.
                        if (messageType.equals("ST") && !AppConfig.isSuccessCode(message.getCode())) {
                            messageType = "RL";
                        }

                        if (messageType.equals("RL")) {
                            String code = message.getCode();
                            boolean success = AppConfig.isSuccessCode(code);
                            int result = MiscUtils.parseIntOr(code, 500);
                            // Result 10100 stops the session and, when a text exists for it, shows
                            // the upgrade prompt with the RT redirect; the login chain ends.
                            if (result == 10100) {
                                String redirect = (String)message.getAttribute("RT");
                                this.stopSession(true);
                                String error;
                                if ((error = this.getErrorMessage(code, (short)1)) != null) {
                                    this.context.showUpgradePrompt(error, redirect);
                                }

                                return;
                            }

                            // Besides success codes, 10101 also counts as logged in. Other
                            // failures with 401 or 200 take the challenge branch; any other code
                            // shows its mapped error or the generic one.
                            if (!success && result != 10101) {
                                if (result != 401 && result != 200) {
                                    this.stopSession(true);
                                    String error;
                                    if ((error = this.getErrorMessage(code, (short)1)) != null) {
                                        this.context.showError(error, (String)null);
                                    } else {
                                        this.context.showError(LocalizedStrings.getString(8), (String)null);
                                    }
                                } else {
                                    // no challenge response is sent: the login ends here
                                    this.stopSession(true);
                                    String digestMethod;
                                    // An MD5 digest gets the generic error; a missing or other
                                    // digest method gets a specific text.
                                    if ((digestMethod = (String)message.getAttribute("DI")) == null || !"MD5".equals(digestMethod.toUpperCase())) {
                                        this.context.showError("Unrecognized digestMethod in login challenge.", (String)null);
                                    } else {
                                        this.context.showError(LocalizedStrings.getString(8), (String)null);
                                    }
                                }
                            } else {
                                String sessionId = message.getSessionId();
                                DebugLog.log("Login success : " + sessionId);
                                // Without a session id the state returns to idle, but no error is
                                // shown.
                                if (MiscUtils.isEmpty(sessionId)) {
                                    this.sessionState = 0;
                                } else {
                                    AppConfig.setConfigString((short)3, sessionId);
                                    this.sessionState = 20;
                                    if (this.loginCancelled) {
                                        this.requestQueue.clearQueues(this);
                                        this.logout(true);
                                        this.loginCancelled = false;
                                        return;
                                    }

                                    int loginBearerMode;
                                    // Bearer mode 1 or 2 sets config 32 to 1, which the presence
                                    // intervals treat as the shorter, non-0 mode.
                                    if ((loginBearerMode = AppConfig.getConfigInt((short)105)) == 1 || loginBearerMode == 2) {
                                        AppConfig.setConfigInt((short)32, 1);
                                    }

                                    this.updateKeepAlive(message.getAttribute("KA"));
                                    this.markKeepAliveSent();
                                    // With 10101 a confirmation with the RT redirect is shown and
                                    // the chain stops here when a text exists; otherwise login
                                    // continues.
                                    if (result == 10101) {
                                        String redirect = (String)message.getAttribute("RT");
                                        String notice;
                                        if ((notice = this.getErrorMessage(result, (short)1)) != null) {
                                            this.context.showConfirm(notice, redirect);
                                            return;
                                        }
                                    }

                                    // Config 110 skips the service request by setting the type to
                                    // QS, which the QS branch below handles in this same pass.
                                    if (AppConfig.isConfigEnabled((short)110)) {
                                        DebugLog.log("Skipping Service Negotiations");
                                        messageType = "QS";
                                    } else {
                                        this.startServiceNegotiation();
                                    }
                                }
                            }

                            this.context.setProgress(50, LocalizedStrings.getString(1053));
                        }

                        int bearerMode = AppConfig.getConfigInt((short)105);
                        // QS either asks for client capabilities, whose answer comes back as PC,
                        // or rewrites the type to PC and continues in the same pass; the request
                        // goes out when config 32 is 1 with a non-zero encoding, or when either
                        // flag is set with bearer mode 1.
                        if (messageType.equals("QS")) {
                            int encoding = AppConfig.getConfigInt((short)120);
                            if (AppConfig.getConfigInt((short)32) == 1 && encoding != 0 || (AppConfig.isFlagOneSet() || AppConfig.isFlagTwoSet()) && bearerMode == 1) {
                                this.requestClientCapability(this, 667, true);
                            } else {
                                messageType = "PC";
                            }
                        }

                        // PC applies the AP settings only with bearer mode 1 and a non-zero config
                        // 123, then clears list data and requests the contact lists, whose answer
                        // arrives as LG.
                        if (messageType.equals("PC")) {
                            Object settings;
                            if (bearerMode == 1 && AppConfig.getConfigInt((short)123) != 0 && (settings = message.getAttribute("AP")) != null) {
                                this.applySettings(settings);
                            }

                            this.clearSessionData();
                            this.requestContactList(this, 667, true);
                        }

                        // A DC default list becomes the only list, updates the login name in
                        // config 101 and is saved as the list id in config 109. Otherwise CL
                        // supplies the lists, a list equal to the cached id is skipped, and when
                        // none remains a "vip" list name is built.
                        if (messageType.equals("LG")) {
                            Vector lists = new Vector();
                            String defaultList;
                            if ((defaultList = (String)message.getAttribute("DC")) != null) {
                                AppConfig.setConfigString((short)101, AppConfig.compactAddress(defaultList));
                                AppConfig.setAddressFlags(defaultList);
                                this.contactListId = AppConfig.extractUser(defaultList);
                                lists.addElement(this.contactListId);
                                AppConfig.setConfigString((short)109, this.contactListId);
                                AppConfig.saveConfig();
                            } else {
                                Object contactLists;
                                if ((contactLists = message.getAttribute("CL")) != null) {
                                    String firstList = null;
                                    if (contactLists instanceof String) {
                                        DebugLog.log("Got contact list: " + (String)null);
                                        String listUser = AppConfig.extractUser(firstList = (String)contactLists);
                                        if (this.contactListId == null || !listUser.equals(this.contactListId)) {
                                            // A list name containing pep1.0_subscriptions is not
                                            // added.
                                            if (firstList.indexOf("pep1.0_subscriptions") != -1) {
                                                DebugLog.log("Ignoring contact list: " + firstList);
                                            } else {
                                                lists.addElement(listUser);
                                            }
                                        }
                                    } else if (contactLists instanceof Vector) {
                                        int count;
                                        // Only the first entry of a CL Vector is taken.
                                        if ((count = ((Vector)contactLists).size()) > 0) {
                                            count = 1;
                                        }

                                        for(int i = 0; i < count; ++i) {
                                            String listName = (String)((Vector)contactLists).elementAt(i);
                                            if (i == 0) {
                                                firstList = listName;
                                            }

                                            String listUser = AppConfig.extractUser(listName);
                                            if (this.contactListId == null || !listUser.equals(this.contactListId)) {
                                                lists.addElement(listUser);
                                            }
                                        }
                                    }

                                    if (this.contactListId == null && firstList != null) {
                                        AppConfig.setAddressFlags(firstList);
                                    }
                                }

                                if (lists.isEmpty()) {
                                    DebugLog.log("No contact list found - creating vip");
                                    String vipList;
                                    AppConfig.setAddressFlags(vipList = AppConfig.buildLoginName("vip", true));
                                    lists.addElement(AppConfig.extractUser(vipList));
                                }

                                this.contactListId = (String)lists.elementAt(0);
                            }

                            this.context.setProgress(80, LocalizedStrings.getString(1054));
                            StringBuffer buffer = new StringBuffer();
                            Enumeration enumeration = lists.elements();

                            while(enumeration.hasMoreElements()) {
                                MiscUtils.appendField(buffer, (String)enumeration.nextElement(), false);
                            }

                            // Config 4 holds the list names joined by appendField.
                            AppConfig.setConfigString((short)4, buffer.toString());
                            this.contactList = ContactList.getInstance(AppConfig.getConfigString((short)101));
                            this.requestIds = new Hashtable();

                            // Each list becomes a group and is fetched with an empty list-manage
                            // action; its request id maps back to the list name for the ML
                            // response.
                            for(int i = 0; i < lists.size(); ++i) {
                                String listName = (String)lists.elementAt(i);
                                DebugLog.log("Found Contactlist: " + listName);
                                this.contactList.addGroup(listName);
                                int requestId = this.sendListManage("", listName, "", "", this, 667, true);
                                this.requestIds.put(new Integer(requestId), listName);
                            }

                            if (!AppConfig.isConfigEnabled((short)14)) {
                                this.context.setProgress(100, LocalizedStrings.getString(1055));
                                this.context.resetProgress();
                            }

                            // The status monitor is created once and reused by later logins.
                            if (this.context.statusMonitor == null) {
                                this.context.statusMonitor = new CirManager(this.context, this.sessionManager);
                            }

                            this.updateCirListeners(AppConfig.getConfigInt((short)34), true);
                            // The own-presence request carries 667, so its PG answer is handled by
                            // handleSelfPresence below.
                            this.requestPresence(AppConfig.getConfigString((short)101), null, this, 667, false);
                            this.requestBlockList(this, 0, false);
                            // State 30 is set only after the presence and block-list requests are
                            // queued.
                            this.sessionState = 30;
                            // Unless config 111 is set, AVAILABLE is published with context 671; a
                            // failed answer to that resends a plain AVAILABLE.
                            if (!AppConfig.isConfigEnabled((short)111)) {
                                AppConfig.getConfigString((short)138);
                                int moodIndex = AppConfig.getConfigInt((short)129);
                                String mood = AppConfig.moodNames[moodIndex];
                                this.updatePresence("", "AVAILABLE", null, "", null, mood.equals(""), null, true, true, true, this, 671, false);
                            }

                            AppConfig.setConfigInt((short)7, 0);
                            // Config 135 subscribes to presence of each group; otherwise presence
                            // is requested once and the periodic timer takes over.
                            if (AppConfig.isConfigEnabled((short)135)) {
                                String[] groups = this.contactList.getGroupNames();

                                for(int g = 0; g < groups.length; ++g) {
                                    this.subscribePresence(null, groups[g], null, 0, false);
                                }
                            } else {
                                this.requestPresenceFor(null);
                            }

                            // Starts the polling timer with the interval in config 27 and asks for
                            // a poll once this chain is done.
                            this.sessionManager.startPollingTimer(AppConfig.getConfigInt((short)27));
                            pollNeeded = true;
                        }

                        // Matches the response to its list through the transaction id hash stored
                        // at LG. UN holds plain addresses or [nickname, address] pairs, read from
                        // last to first; new non-empty addresses are added with their nickname.
                        // When UN is a single String the Vector cast fails and the catch adds that
                        // one address.
                        if (messageType.equals("ML")) {
                            int tidHash = message.getTransactionId().hashCode();
                            String listName = (String)this.requestIds.get(new Integer(tidHash));
                            if (AppConfig.isSuccessCode(message.getCode())) {
                                try {
                                    Vector members;
                                    for(int count = (members = (Vector)message.getAttribute("UN")).size(); count != 0; --count) {
                                        Object member = members.elementAt(count - 1);
                                        String addr;
                                        String display;
                                        if (member instanceof String) {
                                            addr = (String)member;
                                            display = "";
                                        } else {
                                            display = (String)((Vector)member).elementAt(0);
                                            addr = (String)((Vector)member).elementAt(1);
                                        }

                                        String normalizedAddress;
                                        if (!(normalizedAddress = AppConfig.normalizeAddress(addr)).equals("") && !this.contactList.isInGroup(normalizedAddress, listName)) {
                                            this.contactList.addToGroup(normalizedAddress, listName);
                                            this.contactList.setNickname(normalizedAddress, display);
                                        }
                                    }
                                } catch (Exception e) {
                                    Object member;
                                    String normalizedAddress;
                                    if ((member = message.getAttribute("UN")) != null && member instanceof String && !(normalizedAddress = AppConfig.normalizeAddress((String)member)).equals("") && !this.contactList.isInGroup(normalizedAddress, listName)) {
                                        this.contactList.addToGroup(normalizedAddress, listName);
                                    }
                                }

                                if (this.context.loginFlow != null) {
                                    // entries of the list already shown are replaced, not duplicated
                                    String[] shown = this.contactList.getContactNames();
                                    for(int i = 0; i < shown.length; ++i) {
                                        if (this.contactList.isInGroup(shown[i], listName)) {
                                            this.context.loginFlow.removeContact(shown[i]);
                                        }
                                    }

                                    this.context.loginFlow.populateGroup(listName);
                                    this.context.loginFlow.populateUngrouped();
                                    this.context.loginFlow.populateBlocked();
                                }

                                // Saves, then searches the groups the user joined, limit 50; the
                                // answer arrives as RS under 667.
                                this.contactList.markDirty();
                                this.persistState();
                                this.searchJoinedGroups(AppConfig.getConfigString((short)101), 50, this, 667, true);
                            } else {
                                DebugLog.log("no cl : " + this.contactList.getGroupNames());
                            }
                        }

                        if (messageType.equals("PG")) {
                            this.handleSelfPresence(message);
                        }

                        // For each IG entry a notice line is added to that group's chat and its
                        // users are requested with context 11, answered to a ContactUtils for that
                        // group.
                        if (messageType.equals("RS")) {
                            Vector invitedGroups = new Vector();
                            Object groups;
                            if ((groups = message.getAttribute("IG")) instanceof Vector) {
                                invitedGroups = (Vector)groups;
                            }

                            for(int i = invitedGroups.size() - 1; i >= 0; --i) {
                                String groupId;
                                ActiveChats.addLine(groupId = (String)((Vector)invitedGroups.elementAt(i)).elementAt(0), LocalizedStrings.getFormattedString(115, new String[]{ContactUtils.getDisplayName(groupId)}), "", ActiveChats.TYPE_INFO, false);
                                this.requestJoinedUsers(groupId, new ContactUtils(this.context, this.context.loginFlow, groupId, ""), 11);
                            }
                        }
                    } else {
                        // A transport failure or an empty response during login ends the session
                        // with the generic error.
                        this.stopSession(true);
                        this.context.showError(LocalizedStrings.getString(8), (String)null);
                    }
                } else if (method == 670) {
                    // Context 670: a successful answer updates presence; a failure only clears
                    // awaitingFirstResponse, and a transport failure shows an alert when config 10
                    // is on.
                    if (status == 0 && message != null) {
                        if (AppConfig.isSuccessCode(message.getCode())) {
                            this.handlePresenceNotification(message);
                        } else if (this.awaitingFirstResponse) {
                            this.awaitingFirstResponse = false;
                        }
                    } else if (AppConfig.isConfigEnabled((short)10)) {
                        MainController.showAlert(LocalizedStrings.getString(9), AlertType.ERROR);
                    }
                } else if (method == 672) {
                    if (this.inPresenceMode && message != null && message.type.equals("PG")) {
                        this.handlePresenceNotification(message);
                        this.context.setProgress(100, LocalizedStrings.getString(1085));
                        if (status == 0 && AppConfig.isSuccessCode(message.getCode())) {
                            MainController.state = 3;
                            Screen display = this.context.createCurrentDisplay();
                            UiWindowManager.show(display);
                            this.inPresenceMode = false;
                            return;
                        }
                    }

                    this.stopSession(true);
                    this.inPresenceMode = false;
                    this.context.showBusy(LocalizedStrings.getString(8), -1);
                    return;
                } else if (method == 671) {
                    // Context 671: a failed presence update is retried once without the client
                    // info and capability flags.
                    if (status == 0 && !AppConfig.isSuccessCode(message.getCode())) {
                        if (this.awaitingFirstResponse) {
                            this.awaitingFirstResponse = false;
                        }

                        this.updatePresence("", "AVAILABLE", "", "", null, false, null, false, false, false, null, 0, false);
                    }
                } else if (method != 668 && method != 669) {
                    if (method == 3) {
                        // without a response the transaction is the one the engine is working on
                        String chatId = (String)this.pendingChats.remove(message != null ? message.getTransactionId() : this.requestQueue.currentWork.id);
                        String code = null;
                        if (resp != null) {
                            code = message.getCode();
                        }

                        DebugLog.log("WVSession.rcvServerMsg Received responce for sent message");
                        if (chatId != null) {
                            DebugLog.log("WVSession.rcvServerMsg Chat id = " + chatId);
                            // A missing code or a failure code adds the mapped error to the chat;
                            // with no response at all, the generic text is used.
                            if (code == null || !AppConfig.isSuccessCode(code)) {
                                DebugLog.log("WVSession.rcvServerMsg Sending failed: code = " + code);
                                String error;
                                if ((error = resp == null ? LocalizedStrings.getString(8) : this.getErrorMessage(code, (short)method)) != null && !error.equals("")) {
                                    ActiveChats.addLine(chatId, error, "", ActiveChats.TYPE_ERROR);
                                }
                            }
                        }
                    } else if (method == 0 || method == 666) {
                        if (message != null && (this.handleMessage(message) || message != null && message.pollRequested)) {
                            pollNeeded = true;
                        }
                    } else if (status == 0 && resp != null && message.type.equals("AK")) {
                        this.updateKeepAlive(message.getAttribute("KA"));
                    }
                } else if (message != null && message.type == "ST") {
                    DebugLog.log("WVSession.rcvServerMsg Logout context && logout response");
                    String code = null;
                    if (resp != null) {
                        code = message.getCode();
                    }

                    if (status != 0 || code != null && !AppConfig.isSuccessCode(code)) {
                        DebugLog.log("Logout failed!" + (code != null ? "\nCode: " + code : ""));
                    }

                    this.context.setProgress(100, LocalizedStrings.getString(1058));
                    this.context.showLoggedOutMessage(method == 669);
                } else {
                    DebugLog.log("WVSession.rcvServerMsg Logout context: waiting for logout response.");
                }

                // Each message in the chain can ask for a poll.
                if (message != null && message.pollRequested) {
                    pollNeeded = true;
                }

                if (message != null && (message = message.getNext()) != null && message.isServerOriginated(false) && !AppConfig.isConfigEnabled((short)14)) {
                    DebugLog.log("WVSession.rcvServerMsg Next message seems to be server originated.");
                    method = 0;
                }
            } while(message != null);

            if (pollNeeded) {
                this.sendPollingRequest(this.getSessionId(), this, 666, false);
            }

        } catch (Exception e) {
            DebugLog.logException("WVSession.WVCallback method = " + messageType, e);
            if (method == 667) {
                this.stopSession(true);
                this.context.showBusy(LocalizedStrings.getString(8), -1);
            }

        }
    }

    /**
     * The answer comes back as QS under context 667.
     */
    public final void startServiceNegotiation() {
        this.context.setProgress(50, LocalizedStrings.getString(1053));
        this.requestServices(this, 667, true);
    }

    public final void onResult(String name, int type, Response response, Object userData) {
    }

    /**
     * AP is a Vector of [key, value] pairs: non-empty TA and TP strings are stored in configs 5
     * and 6, which updateCirListeners reads as address and port for mode 1. SC lists channels as a
     * string or a Vector; an ST channel sets bit 1 when flag one is set. Config 34 is written only
     * when a bit was set, so an earlier mode otherwise stays.
     */
    public final void applySettings(Object settings) {
        int cirFlags = 0;
        if (settings instanceof Vector) {
            Vector entries = (Vector)settings;

            for(int i = 0; i < entries.size(); ++i) {
                Object entry = entries.elementAt(i);
                if (entry instanceof Vector) {
                    Vector pair;
                    if ((pair = (Vector)entry).size() == 2 && pair.elementAt(0) instanceof String) {
                        String key;
                        if ((key = (String)pair.elementAt(0)).equals("TA")) {
                            if (pair.elementAt(1) instanceof String && ((String)pair.elementAt(1)).length() > 0) {
                                AppConfig.setConfigString((short)5, (String)pair.elementAt(1));
                            }
                        } else if (key.equals("TP")) {
                            if (pair.elementAt(1) instanceof String && ((String)pair.elementAt(1)).length() > 0) {
                                AppConfig.setConfigString((short)6, (String)pair.elementAt(1));
                            }
                        } else if (key.equals("SC")) {
                            Vector channels = null;
                            if (pair.elementAt(1) instanceof String && ((String)pair.elementAt(1)).length() > 0) {
                                channels = new Vector();
                                channels.addElement(pair.elementAt(1));
                            } else if (pair.elementAt(1) instanceof Vector) {
                                channels = (Vector)pair.elementAt(1);
                            }

                            if (channels != null) {
                                int count = channels.size();

                                for(int j = 0; j < count; ++j) {
                                    if (channels.elementAt(j) instanceof String && "ST".equals(channels.elementAt(j)) && AppConfig.isFlagOneSet()) {
                                        cirFlags |= 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (cirFlags != 0) {
            AppConfig.setConfigInt((short)34, cirFlags);
        }

    }

    /**
     * Mode 1 uses the address and port from configs 5 and 6, and a non-numeric port throws
     * NumberFormatException; mode 2 uses port 3716 with an empty address, other modes an empty
     * address and 0.
     */
    public final void updateCirListeners(int mode, boolean start) {
        String address = "";
        int port = 0;
        if (mode == 1) {
            address = AppConfig.getConfigString((short)5);
            port = Integer.parseInt(AppConfig.getConfigString((short)6));
        } else if (mode == 2) {
            port = 3716;
        }

        if (start) {
            this.context.statusMonitor.startCirListeners(mode, this.getSessionId(), address, port);
        } else {
            this.context.statusMonitor.stopCirListeners(mode, this.getSessionId(), address, port);
        }

    }

    /**
     * An unparsable code becomes -1 and yields null.
     */
    public final String getErrorMessage(String code, short errorContext) {
        return this.getErrorMessage(MiscUtils.parseIntOr(code, -1), (String)null, errorContext);
    }

    /**
     * An empty code yields null without parsing.
     */
    public final String getErrorMessage(String code, String detail, short errorContext) {
        return MiscUtils.isEmpty(code) ? null : this.getErrorMessage(MiscUtils.parseIntOr(code, -1), detail, errorContext);
    }

    public final String getErrorMessage(int code, short errorContext) {
        return this.getErrorMessage(code, (String)null, errorContext);
    }

    /**
     * Negative codes give null. Context-specific texts are tried first (the login path passes 1,
     * chat send failures their context 3), then the general table; codes with no entry give null.
     * In context 1, 409 gives string 1010, while 401 falls through to string 82.
     */
    public final String getErrorMessage(int code, String detail, short errorContext) {
        if (code < 0) {
            return null;
        } else {
            String text = null;
            if (errorContext == 1) {
                switch(code) {
                case 402:
                    text = LocalizedStrings.getString(1010);
                    break;
                case 409:
                case 531:
                    text = LocalizedStrings.getString(1010);
                    break;
                default:
                    break;
                }
            } else if (errorContext == 2) {
                if (code == 403) {
                    text = LocalizedStrings.getString(1008);
                } else if (code == 531) {
                    text = LocalizedStrings.getString(1009);
                }
            } else if (errorContext == 3) {
                if (code == 531) {
                    text = LocalizedStrings.getString(1082);
                } else if (code == 533) {
                    text = LocalizedStrings.getString(54);
                }
            }

            if (text == null) {
                switch(code) {
                case 400:
                case 402:
                case 404:
                case 408:
                case 410:
                case 420:
                case 422:
                    text = LocalizedStrings.getString(80);
                    break;
                case 401:
                case 403:
                case 405:
                case 415:
                case 501:
                case 503:
                    text = LocalizedStrings.getString(82);
                    break;
                case 423:
                case 424:
                case 425:
                case 426:
                case 432:
                case 500:
                    text = LocalizedStrings.getString(81);
                    break;
                case 431:
                case 808:
                case 809:
                case 810:
                    text = LocalizedStrings.getFormattedString(62, new String[]{String.valueOf(code), detail});
                    break;
                case 504:
                    text = LocalizedStrings.getString(83);
                    break;
                case 505:
                case 516:
                case 531:
                    text = LocalizedStrings.getFormattedString(1009, new String[]{String.valueOf(code), detail});
                    break;
                case 506:
                case 507:
                case 521:
                case 522:
                case 902:
                case 903:
                    text = LocalizedStrings.getFormattedString(1059, new String[]{String.valueOf(code), detail});
                    break;
                case 533:
                    text = LocalizedStrings.getFormattedString(1062, new String[]{String.valueOf(code), detail});
                    break;
                case 540:
                    text = LocalizedStrings.getFormattedString(9, new String[]{String.valueOf(code), detail});
                    break;
                case 600:
                case 604:
                    text = LocalizedStrings.getFormattedString(63, new String[]{String.valueOf(code), detail});
                    break;
                case 601:
                    text = LocalizedStrings.getFormattedString(1060, new String[]{String.valueOf(code), detail});
                    break;
                case 701:
                    text = LocalizedStrings.getFormattedString(1090, new String[]{detail});
                    break;
                case 753:
                    text = LocalizedStrings.getString(1089);
                    break;
                case 754:
                    text = LocalizedStrings.getString(84);
                    break;
                case 800:
                    text = LocalizedStrings.getFormattedString(64, new String[]{String.valueOf(code), detail});
                    break;
                case 801:
                    text = LocalizedStrings.getFormattedString(65, new String[]{String.valueOf(code), detail});
                    break;
                case 802:
                case 803:
                case 804:
                case 805:
                case 816:
                    text = LocalizedStrings.getFormattedString(1059, new String[]{String.valueOf(code), detail});
                    break;
                case 811:
                    text = LocalizedStrings.getFormattedString(1061, new String[]{String.valueOf(code), detail});
                    break;
                case 814:
                case 815:
                    text = LocalizedStrings.getFormattedString(66, new String[]{String.valueOf(code), detail});
                    break;
                case 817:
                case 823:
                    text = LocalizedStrings.getFormattedString(67, new String[]{String.valueOf(code), detail});
                    break;
                case 10100:
                    text = LocalizedStrings.getString(1101);
                    break;
                case 10101:
                    text = LocalizedStrings.getString(1102);
                    break;
                default:
                    break;
                }
            }

            return text;
        }
    }

    public final int acknowledge(String transactionId, ResponseHandler handler, int requestContext, boolean immediate) {
        // Type 0 carries only the transaction id being acknowledged.
        return this.sendRequest(new ClientMessage((short)0, new String[]{transactionId}, null, null, null), handler, requestContext, immediate);
    }

    public final int sendLogin(String user, String password, String[] extras, String extra, int keepAlive, ResponseHandler handler, int requestContext, boolean immediate, boolean urgent) {
        // Goes straight to transmitRequest so the urgent flag reaches the transport.
        ClientMessage loginMessage = new ClientMessage((short)1, new String[]{user, password, extra}, new int[]{keepAlive}, null, new Object[]{extras});
        return this.transmitRequest(loginMessage, handler, requestContext, immediate, urgent);
    }

    public final int sendPresenceAuthUser(String user, boolean allow, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)3, new String[]{user}, null, new boolean[]{allow}, null), handler, requestContext, immediate);
    }

    public final int cancelPresenceAuth(String user, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)30, new String[]{user}, null, null, null), handler, requestContext, immediate);
    }

    public final int requestContactList(ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)4, null, null, null, null), handler, requestContext, immediate);
    }

    public final int sendKeepAlive(String timeToLive, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)5, new String[]{timeToLive}, null, null, null), handler, requestContext, immediate);
    }

    public final void pollForData() {
        DebugLog.log("WVSession pollForData ");
        this.sendPollingRequest(this.getSessionId(), this, 666, false);
    }

    public final int sendPollingRequest(String user, ResponseHandler handler, int requestContext, boolean immediate) {
        // Type 6; transmitRequest skips it while another poll is queued.
        return this.sendRequest(new ClientMessage((short)6, new String[]{user}, null, null, null), handler, requestContext, immediate);
    }

    public final int requestServices(ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)7, null, null, null, null), handler, requestContext, immediate);
    }

    public final int requestClientCapability(ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)8, null, null, null, null), handler, requestContext, immediate);
    }

    public final int searchUsers(String searchElement, String searchString, int searchLimit, String tid, int nRetries, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)9, new String[]{searchElement, searchString, tid}, new int[]{searchLimit, nRetries}, null, null), handler, requestContext, immediate);
    }

    public final int searchJoinedGroups(String user, int searchLimit, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)31, new String[]{user}, new int[]{searchLimit}, null, null), handler, requestContext, immediate);
    }

    public final int inviteToGroup(String inviteType, String groupId, String inviteNote, String[] members, String description, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)11, new String[]{inviteType, groupId, inviteNote, description}, null, null, new Object[]{members}), handler, requestContext, immediate);
    }

    /**
     * The accept flag is the request's only boolean.
     */
    public final int sendInviteResponse(String groupId, String inviteId, String nickname, String inviter, boolean accept, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)12, new String[]{groupId, inviteId, nickname, inviter}, null, new boolean[]{accept}, null), handler, requestContext, immediate);
    }

    public final int addNickname(String listId, String nickname, String userId, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendListManage("AddNickList", AppConfig.formatAddress(listId), nickname, userId, handler, requestContext, immediate);
    }

    public final int hidePresenceFrom(String contact, boolean defaultList, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)33, new String[]{contact}, null, new boolean[]{defaultList}, null), handler, requestContext, immediate);
    }

    public final int showPresenceTo(String contact, boolean defaultList, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)34, new String[]{contact}, null, new boolean[]{defaultList}, null), handler, requestContext, immediate);
    }

    public final int removeNickname(String listId, String nickname, String userId, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendListManage("RemoveNickList", AppConfig.formatAddress(listId), nickname, userId, handler, requestContext, immediate);
    }

    /**
     * An empty action is what the LG step sends to fetch a list's members; the list id is
     * formatted here.
     */
    private final int sendListManage(String action, String listId, String nickname, String userId, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)13, new String[]{action, AppConfig.formatAddress(listId), nickname, userId}, null, null, null), handler, requestContext, immediate);
    }

    /**
     * Strings go in the order online status, availability, alias, unnamed text, mood, status text;
     * booleans as showMood, clientInfo, commCap and the last flag.
     */
    public final int updatePresence(String onlineStatus, String availability, String alias, String ignoredText, String mood, boolean showMood, String statusText, boolean clientInfo, boolean commCap, boolean ignoredFlag, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)15, new String[]{onlineStatus, availability, alias, ignoredText, mood, statusText}, null, new boolean[]{showMood, clientInfo, commCap, ignoredFlag}, null), handler, requestContext, immediate);
    }

    public final int subscribePresence(String userId, String listId, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)16, new String[]{userId, AppConfig.formatAddress(listId)}, null, null, null), handler, requestContext, immediate);
    }

    public final int requestPresence(String user, String[] listIds, ResponseHandler handler, int requestContext, boolean immediate) {
        // Null listIds stay null through normalizeNames, so only the user is named.
        return this.sendRequest(new ClientMessage((short)18, new String[]{user}, null, null, new Object[]{this.normalizeNames(listIds)}), handler, requestContext, immediate);
    }

    /**
     * Only sends with context 3 are tracked in pendingChats, so handle can report a failed send in
     * that chat.
     */
    public final int sendChatMessage(String sender, String chatId, String text, String contentType, String encoding, ResponseHandler handler, int requestContext, boolean immediate) {
        ClientMessage inviteMessage = new ClientMessage((short)19, new String[]{sender, chatId, text, contentType, encoding}, null, null, null);
        int requestId = this.sendRequest(inviteMessage, handler, requestContext, immediate);
        if (requestContext == 3) {
            this.pendingChats.put(inviteMessage.transactionId, chatId);
        }

        return requestId;
    }

    public final int requestBlockList(ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)20, null, null, null, null), handler, requestContext, immediate);
    }

    public final int blockContact(String contact, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendBlockRequest(true, true, contact, handler, requestContext, immediate);
    }

    public final int unblockContact(String contact, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendBlockRequest(true, false, contact, handler, requestContext, immediate);
    }

    /**
     * blockContact and unblockContact differ only in the second boolean.
     */
    private final int sendBlockRequest(boolean inUse, boolean block, String contact, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)21, new String[]{contact}, null, new boolean[]{inUse, block}, null), handler, requestContext, immediate);
    }

    public final int sendMessageDelivered(String transactionId, String messageId, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)22, new String[]{transactionId, messageId}, null, null, null), handler, requestContext, immediate);
    }

    public final int createGroup(String groupId, String nickname, String name, String welcomeNote, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)23, new String[]{groupId, nickname, name, welcomeNote}, null, null, null), handler, requestContext, immediate);
    }

    public final int sendRejectList(String contact, String groupId, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)25, new String[]{contact, groupId}, null, null, null), handler, requestContext, immediate);
    }

    public final int leaveGroup(String groupId, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)26, new String[]{groupId}, null, null, null), handler, requestContext, immediate);
    }

    public final int joinGroup(String groupId, String nickname, ResponseHandler handler, int requestContext, boolean immediate) {
        return this.sendRequest(new ClientMessage((short)27, new String[]{groupId, nickname}, null, null, null), handler, requestContext, immediate);
    }

    /**
     * Always sent with immediate true.
     */
    public final int requestJoinedUsers(String groupId, ResponseHandler handler, int requestContext) {
        return this.sendRequest(new ClientMessage((short)32, new String[]{groupId}, null, null, null), handler, requestContext, true);
    }

    public final int getIdleSeconds() {
        // Read from the controller, which keeps the idle time.
        return this.context.idleTime;
    }

    /**
     * True when config 136 or 137 is on; checkAutoAway uses it to choose between keep-alives and
     * presence requests, and pollIfDue requires it.
     */
    public final boolean isPollingEnabled() {
        if (!AppConfig.isConfigEnabled((short)136) && !AppConfig.isConfigEnabled((short)137)) {
            DebugLog.log("WVSession.usePolling() No polling");
            return false;
        } else {
            DebugLog.log("WVSession.usePolling() using polling");
            return true;
        }
    }
}
