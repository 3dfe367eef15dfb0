package unnamed;

/**
 * A WV request of the client: its type (the WvSession send method that made
 * it) and the arguments of that method, rendered by WbxmlMessageBuilder.
 */
public final class ClientMessage extends Message {
	private static int lastTransactionId = 0;

	public short transactionType;
	public String transactionId;
	public String[] strings;
	public int[] ints;
	public boolean[] bools;
	public Object[] objects;

	public ClientMessage(short transactionType, String[] strings, int[] ints, boolean[] bools, Object[] objects) {
		this.transactionType = transactionType;
		this.strings = strings;
		this.ints = ints;
		this.bools = bools;
		this.objects = objects;
		// acknowledgements answer a server transaction under its own id
		if (transactionType == 0 || transactionType == 22) {
			this.transactionId = strings[0];
		} else {
			this.transactionId = nextTransactionId();
		}
	}

	private static synchronized String nextTransactionId() {
		return Integer.toString(++lastTransactionId);
	}

	/** Renders msgs[0]; only encoding 2 (WBXML) is supported, otherwise null. */
	public byte[] getRenderedMessage(ClientMessage[] msgs, short encoding) {
		if (encoding != 2) {
			DebugLog.log("ClientMessage.getRenderedMessage - unsupported encoding " + encoding);
			return null;
		}
		ClientMessage msg = msgs[0];
		String[] s = msg.strings;
		int[] i = msg.ints;
		boolean[] b = msg.bools;
		Object[] o = msg.objects;
		// a fresh builder per message: it keeps the code page and reads the session id
		WbxmlMessageBuilder builder = new WbxmlMessageBuilder(msg.transactionId);
		switch (msg.transactionType) {
		case 0:
			return builder.buildAckResponse(s[0]);
		case 1:
			return builder.buildSendMessage(s[0], s[1], (String[]) o[0], s[2], i[0]);
		case 2:
			return builder.buildContactListRequest(b[0]);
		case 3:
			return builder.buildSessionRequest(s[0], b[0]);
		case 4:
			return builder.buildDefaultListRequest();
		case 5:
			return builder.buildStatusUpdate(s[0]);
		case 6:
			return builder.buildGroupRequest(s[0]);
		case 7:
			return builder.buildSettingsRequest();
		case 8:
			return builder.buildDeviceInfoRequest();
		case 9:
			return builder.buildFileTransferRequest(s[0], s[1], i[0], s[2], i[1]);
		case 11:
			return builder.buildGroupMessageRequest(s[0], s[1], s[2], (String[]) o[0], s[3]);
		case 12:
			return builder.buildMessageRequest(s[0], s[1], s[2], s[3], b[0]);
		case 13:
			return builder.buildNickListRequest(s[0], s[1], s[2], s[3]);
		case 15:
			return builder.buildPresenceUpdate(s[0], s[1], s[2], s[3], s[4], b[0], s[5], b[1], b[2], b[3]);
		case 16:
			return builder.buildSingleTargetRequest(s[0], s[1]);
		case 18:
			return builder.buildTargetsRequest(s[0], (String[]) o[0]);
		case 19:
			return builder.buildFileUploadRequest(s[0], s[1], s[2], s[3], s[4]);
		case 20:
			return builder.buildDefaultGetUserInfoRequest();
		case 21:
			return builder.buildSetStatusRequest(b[0], b[1], s[0]);
		case 22:
			return builder.buildLookupRequest(s[0], s[1]);
		case 23:
			return builder.buildCreateGroupRequest(s[0], s[1], s[2], s[3]);
		case 25:
			return builder.buildRenameRequest(s[1], s[0]);
		case 26:
			return builder.buildAddContactRequest(s[0]);
		case 27:
			return builder.buildInviteRequest(s[0], s[1]);
		case 30:
			return builder.buildProfileRequest(s[0]);
		case 31:
			return builder.buildPortNotifyRequest(s[0], i[0]);
		case 32:
			return builder.buildRemoveContactRequest(s[0]);
		case 33:
			return builder.buildListRequestByName(s[0], b[0]);
		case 34:
			return builder.buildFullListRequest(false, false, false, false, new String[] { s[0] }, null, b[0]);
		default:
			DebugLog.log("ClientMessage.getRenderedMessage - no primitive for type " + msg.transactionType);
			return null;
		}
	}
}
