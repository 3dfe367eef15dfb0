package unnamed;

/**
 * A WV request of the client: its type (the WvSession send method that made
 * it) and the arguments of that method, rendered by WbxmlMessageBuilder.
 */
public final class ClientMessage extends Message {
	/**
	 * Shared by all messages. Ids start at "1" and only rise within one run.
	 */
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
		// synchronized so two threads never get the same id.
		return Integer.toString(++lastTransactionId);
	}

	/** Renders msgs[0]; only encoding 2 (WBXML) is supported, otherwise null. */
	public byte[] getRenderedMessage(ClientMessage[] msgs, short encoding) {
		// Callers must handle the null.
		if (encoding != 2) {
			DebugLog.log("ClientMessage.getRenderedMessage - unsupported encoding " + encoding);
			return null;
		}
		// Only the first message of the array is rendered; any others are ignored.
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
			return builder.buildLoginRequest(s[0], s[1], (String[]) o[0], s[2], i[0]);
		case 2:
			return builder.buildLogoutRequest(b[0]);
		case 3:
			return builder.buildPresenceAuthUser(s[0], b[0]);
		case 4:
			return builder.buildGetListRequest();
		case 5:
			return builder.buildKeepAliveRequest(s[0]);
		case 6:
			return builder.buildPollingRequest(s[0]);
		case 7:
			return builder.buildServiceRequest();
		case 8:
			return builder.buildClientCapabilityRequest();
		case 9:
			return builder.buildUserSearchRequest(s[0], s[1], i[0], s[2], i[1]);
		case 11:
			return builder.buildInviteRequest(s[0], s[1], s[2], (String[]) o[0], s[3]);
		case 12:
			return builder.buildInviteUserResponse(s[0], s[1], s[2], s[3], b[0]);
		case 13:
			return builder.buildListManageRequest(s[0], s[1], s[2], s[3]);
		case 15:
			return builder.buildPresenceUpdate(s[0], s[1], s[2], s[3], s[4], b[0], s[5], b[1], b[2], b[3]);
		case 16:
			return builder.buildSubscribePresenceRequest(s[0], s[1]);
		case 18:
			return builder.buildGetPresenceRequest(s[0], (String[]) o[0]);
		case 19:
			return builder.buildSendMessageRequest(s[0], s[1], s[2], s[3], s[4]);
		case 20:
			return builder.buildGetBlockedListRequest();
		case 21:
			return builder.buildBlockEntityRequest(b[0], b[1], s[0]);
		case 22:
			return builder.buildMessageDelivered(s[0], s[1]);
		case 23:
			return builder.buildCreateGroupRequest(s[0], s[1], s[2], s[3]);
		case 25:
			return builder.buildRejectListRequest(s[1], s[0]);
		case 26:
			return builder.buildLeaveGroupRequest(s[0]);
		case 27:
			return builder.buildJoinGroupRequest(s[0], s[1]);
		case 30:
			return builder.buildCancelAuthRequest(s[0]);
		case 31:
			return builder.buildJoinedGroupsSearchRequest(s[0], i[0]);
		case 32:
			return builder.buildGetJoinedUsersRequest(s[0]);
		case 33:
			return builder.buildUserAttributeListRequest(s[0], b[0]);
		case 34:
			// Type 34 asks for the attributes of one user, with all four flags false and no second
			// list.
			return builder.buildFullAttributeListRequest(false, false, false, false, new String[] { s[0] }, null, b[0]);
		default:
			// Types without a case, such as 10, 14, 17, 24, 28 and 29, render as null.
			DebugLog.log("ClientMessage.getRenderedMessage - no primitive for type " + msg.transactionType);
			return null;
		}
	}
}
