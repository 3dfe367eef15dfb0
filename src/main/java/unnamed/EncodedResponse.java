package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.wv.WV;
import org.xmlpull.v1.XmlPullParser;

/**
 * A WV-CSP 1.2 message in WBXML. One instance per Transaction, the further
 * Transactions of the same message are chained by getNext(). The primitive
 * and its elements are mapped to the 2-letter codes and attribute keys read
 * by WvSession (the codes of the WV SMS/PTS binding where it has them).
 */
public final class EncodedResponse extends BinaryResponse
{
	/** primitive element - type code */
	private static final String[] primitiveCodes = {
		"Login-Response", "RL",
		"Status", "ST",
		"Service-Response", "QS",
		"ClientCapability-Response", "PC",
		"GetList-Response", "LG",
		"ListManage-Response", "ML",
		"GetPresence-Response", "PG",
		"PresenceNotification-Request", "PN",
		"KeepAlive-Response", "AK",
		"Disconnect", "DI",
		"NewMessage", "NM",
		"InviteUser-Request", "IU",
		"Invite-Response", "RI",
		"GroupChangeNotice", "GG",
		"LeaveGroup-Response", "UL",
		"PresenceAuth-Request", "PR",
		"GetBlockedList-Response", "BG",
		"Search-Response", "RS",
	};

	// how the matches of a key path are turned into its value
	private static final int TEXT = 0;     // the text of the first match
	private static final int LIST = 1;     // the texts of all matches: one String, or a Vector
	private static final int TREE = 2;     // the first match as nested Vectors, leaves as Strings
	private static final int ROWS = 3;     // all matches, each a Vector
	private static final int RESULT = 4;   // Code, or Vector[Code, Description]
	private static final int CAPS = 5;     // Vector of Vector[capability code, value]
	private static final int NICKS = 6;    // Vector of Vector[Name or "", UserID], or a bare UserID
	private static final int PRESENCE = 7; // Vector of Vector[UserID, Vector of Vector[attribute code, value]]

	/**
	 * Attribute key, element path, shape. Every step of a path is looked up
	 * at any depth below the previous one, nearest first.
	 */
	private static final Object[] keyTable = {
		"ST", "Result", new Integer(RESULT),
		"SI", "SessionID", new Integer(TEXT),
		"KA", "KeepAliveTime", new Integer(TEXT),
		"NO", "Nonce", new Integer(TEXT),
		"DI", "DigestSchema", new Integer(TEXT),
		"AP", "AgreedCapabilityList", new Integer(CAPS),
		"DC", "DefaultContactList", new Integer(TEXT),
		"CL", "ContactList", new Integer(LIST),
		"UN", "NickList", new Integer(NICKS),
		"PR", "Presence", new Integer(PRESENCE),
		"UI", "UserID", new Integer(TEXT),
		"GI", "GroupID", new Integer(TEXT),
		"SE", "Sender/User/UserID", new Integer(TEXT),
		"SN", "Sender/ScreenName", new Integer(TREE),
		"MC", "ContentData", new Integer(TEXT),
		"MI", "MessageID", new Integer(TEXT),
		"II", "InviteID", new Integer(TEXT),
		"IT", "InviteType", new Integer(TEXT),
		"IR", "InviteNote", new Integer(TEXT),
		"AC", "Acceptance", new Integer(TEXT),
		"JU", "Joined", new Integer(TREE),
		"LU", "Left", new Integer(TREE),
		"JU", "UserMapList/UserID", new Integer(LIST),
		"BL", "BlockList/UserID", new Integer(LIST),
		"BG", "BlockList/GroupID", new Integer(LIST),
		"US", "SearchResult/UserList/User", new Integer(ROWS),
		"IG", "SearchResult/GroupList/GroupID", new Integer(ROWS),
	};

	/** element or value - code; capabilities, presence attributes and their values */
	private static final String[] codes = {
		"TCPAddress", "TA",
		"TCPPort", "TP",
		"SupportedCIRMethod", "SC",
		"SupportedBearer", "SB",
		"ClientType", "CT",
		"InitialDeliveryMethod", "ID",
		"MultiTrans", "MT",
		"ParserSize", "PS",
		"ServerPollMin", "PM",
		"UDPPort", "UP",
		"DefaultLanguage", "DL",
		"OnlineStatus", "OS",
		"UserAvailability", "UA",
		"ClientInfo", "CF",
		"CommCap", "CC",
		"StatusMood", "SM",
		"StatusText", "ST",
		"Alias", "AI",
		"ContactInfo", "CE",
		"StatusContent", "SC",
		"ClientProducer", "CP",
		"ClientVersion", "CV",
		"STCP", "ST",
		"SUDP", "SU",
		"WAPSMS", "WS",
		"WAPUDP", "WU",
		"SSMS", "SS",
		"MOBILE_PHONE", "MP",
		"COMPUTER", "CO",
		"PDA", "PD",
		"CLI", "CL",
		"OTHER", "OT",
		"AVAILABLE", "AV",
		"DISCREET", "DI",
		"NOT_AVAILABLE", "NA",
	};

	private String transactionMode;
	private BinaryResponse next;

	public EncodedResponse(byte[] bytes)
	{
		// The header fields are filled by read from the first Transaction. type starts as "" so
		// that a message without a primitive still has a non-null type.
		super(null, (short) 0);
		type = "";
		// root has no name and holds the document element as its child, so a find from root also
		// tests the document element itself.
		Node root = new Node(null);
		try
		{
			WbxmlParser parser = WV.createParser();
			parser.setInput(new ByteArrayInputStream(bytes), null);
			// open is the stack of parents of current. END_TAG pops it, so text and child elements
			// always land on the element that was open when they arrived.
			Vector open = new Vector();
			Node current = root;
			for (int event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken())
			{
				if (event == XmlPullParser.START_TAG)
				{
					Node child = new Node(parser.getName());
					current.children.addElement(child);
					open.addElement(current);
					current = child;
				}
				else if (event == XmlPullParser.END_TAG)
				{
					current = (Node) open.lastElement();
					open.removeElementAt(open.size() - 1);
				}
				else if (event == XmlPullParser.TEXT || event == XmlPullParser.ENTITY_REF)
				{
					// Several TEXT, ENTITY_REF and extension events inside one element are joined,
					// in order, into its text.
					current.text.append(parser.getText());
				}
				else if (event == WbxmlParser.WAP_EXTENSION)
				{
					current.text.append(extensionText(parser.getWapCode(), parser.getWapExtensionData()));
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.logException("EncodedResponse - WBXML parsing failed", e);
			// Any parse failure ends construction, and no partial response is kept.
			throw new IllegalArgumentException("Malformed WV message: " + e.toString());
		}

		// sessions and transactions are parallel lists. A Session is added once for each
		// Transaction it holds, so index i of both belongs together.
		Vector sessions = new Vector();
		Vector transactions = new Vector();
		Vector all = new Vector();
		// find does not look inside a match, so a Session nested in another Session is not found.
		// Transactions are looked for only below each found Session.
		root.find("Session", all);
		for (int i = 0; i < all.size(); i++)
		{
			Vector found = new Vector();
			((Node) all.elementAt(i)).find("Transaction", found);
			for (int j = 0; j < found.size(); j++)
			{
				sessions.addElement(all.elementAt(i));
				transactions.addElement(found.elementAt(j));
			}
		}
		BinaryResponse last = this;
		// The first Transaction fills this object, and each later one fills a new instance linked
		// after it through next. With no Transaction at all this object stays empty: type is "",
		// name is unset and getNext is null.
		for (int i = 0; i < transactions.size(); i++)
		{
			EncodedResponse response = i == 0 ? this : new EncodedResponse();
			response.read((Node) sessions.elementAt(i), (Node) transactions.elementAt(i));
			if (i > 0)
			{
				((EncodedResponse) last).next = response;
				last = response;
			}
		}
	}

	private EncodedResponse()
	{
		super(null, (short) 0);
		type = "";
	}

	/** fills this response from one Transaction of the given Session */
	private void read(Node session, Node transaction)
	{
		// Each path step is searched at any depth, nearest first, and the first match wins.
		sessionId = session.textOf("SessionDescriptor/SessionID");
		transactionId = transaction.textOf("TransactionDescriptor/TransactionID");
		transactionMode = transaction.textOf("TransactionDescriptor/TransactionMode");
		String poll = transaction.textOf("TransactionDescriptor/Poll");
		// A Poll in the TransactionDescriptor takes precedence. Otherwise only a direct Poll child
		// of the Session is used.
		if (poll == null)
		{
			Node sessionPoll = session.child("Poll");
			poll = sessionPoll == null ? null : sessionPoll.text.toString();
		}
		// Only the exact text "T" requests a poll. "F", any other text, or no Poll at all gives
		// false.
		pollRequested = "T".equals(poll);

		Node content = transaction.first("TransactionContent");
		// The primitive is the first child element of TransactionContent. Without one, only the
		// descriptor fields above are set.
		Node primitive = (content == null || content.children.isEmpty()) ? null : (Node) content.children.firstElement();
		if (primitive == null)
		{
			return;
		}
		name = primitive.name;
		// A primitive that is not in primitiveCodes keeps its element name as type.
		type = name;
		for (int i = 0; i < primitiveCodes.length; i += 2)
		{
			if (primitiveCodes[i].equals(name))
			{
				type = primitiveCodes[i + 1];
			}
		}

		// Keys are tried in table order, and a key whose path has no match is not set at all. JU
		// has two entries, Joined and then UserMapList/UserID, so when both are present the second
		// is applied after the first.
		for (int k = 0; k < keyTable.length; k += 3)
		{
			Vector matches = new Vector();
			primitive.findPath((String) keyTable[k + 1], matches);
			if (matches.isEmpty())
			{
				continue;
			}
			Node first = (Node) matches.firstElement();
			Object value = null;
			switch (((Integer) keyTable[k + 2]).intValue())
			{
				case TEXT:
					value = first.text.toString();
					break;
				case LIST:
					// A single match is stored as a bare String and several as a Vector of
					// Strings, so readers of CL, JU, BL and BG must accept both.
					if (matches.size() == 1)
					{
						value = first.text.toString();
					}
					else
					{
						Vector texts = new Vector(matches.size());
						for (int i = 0; i < matches.size(); i++)
						{
							texts.addElement(((Node) matches.elementAt(i)).text.toString());
						}
						value = texts;
					}
					break;
				case TREE:
					value = first.toTree();
					break;
				case ROWS:
					Vector rows = new Vector(matches.size());
					for (int i = 0; i < matches.size(); i++)
					{
						Object row = ((Node) matches.elementAt(i)).toTree();
						// A match without child elements gives a String from toTree. Wrapping it
						// keeps every row a Vector.
						if (row instanceof String)
						{
							Vector wrapped = new Vector(1);
							wrapped.addElement(row);
							row = wrapped;
						}
						rows.addElement(row);
					}
					value = rows;
					break;
				case RESULT:
					String code = first.textOf("Code");
					String description = first.textOf("Description");
					// Without Description the value is the bare code. If Code is missing as well,
					// value stays null and ST is not set.
					if (description == null)
					{
						value = code;
					}
					else
					{
						Vector result = new Vector(2);
						result.addElement(code);
						result.addElement(description);
						value = result;
					}
					break;
				case CAPS:
					value = readCapabilities(first);
					break;
				case NICKS:
					value = readNicks(first);
					break;
				case PRESENCE:
					// Unlike CAPS and NICKS, which read only the first match, every Presence match
					// gives one entry.
					Vector entries = new Vector(matches.size());
					for (int i = 0; i < matches.size(); i++)
					{
						entries.addElement(readPresence((Node) matches.elementAt(i)));
					}
					value = entries;
					break;
			}
			if (value != null)
			{
				setValue((String) keyTable[k], value);
			}
		}
	}

	/** AgreedCapabilityList: one [code, value] pair per capability, repeated ones joined in a Vector value */
	private static Vector readCapabilities(Node list)
	{
		// Example: a list with ClientType and two SupportedBearer children gives [[CT, v1], [SB,
		// [v2, v3]]], with each value passed through toCode.
		Vector pairs = new Vector();
		for (int i = 0; i < list.children.size(); i++)
		{
			Node capability = (Node) list.children.elementAt(i);
			String code = toCode(capability.name);
			String value = toCode(capability.text.toString());
			Vector pair = null;
			for (int j = 0; j < pairs.size(); j++)
			{
				if (((Vector) pairs.elementAt(j)).elementAt(0).equals(code))
				{
					pair = (Vector) pairs.elementAt(j);
				}
			}
			if (pair == null)
			{
				pair = new Vector(2);
				pair.addElement(code);
				pair.addElement(value);
				pairs.addElement(pair);
			}
			else
			{
				Object values = pair.elementAt(1);
				// The first repeat turns the single String value into a Vector holding both
				// values. Later repeats are appended to it.
				if (values instanceof String)
				{
					Vector joined = new Vector();
					joined.addElement(values);
					pair.setElementAt(joined, 1);
					values = joined;
				}
				((Vector) values).addElement(value);
			}
		}
		return pairs;
	}

	/**
	 * NickName children become [Name or "", UserID], and the UserID can be null. Bare UserID
	 * children become plain Strings, and any other child is skipped. The result can therefore mix
	 * both shapes.
	 */
	private static Vector readNicks(Node list)
	{
		Vector nicks = new Vector();
		for (int i = 0; i < list.children.size(); i++)
		{
			Node nick = (Node) list.children.elementAt(i);
			if ("NickName".equals(nick.name))
			{
				Vector entry = new Vector(2);
				String nickName = nick.textOf("Name");
				entry.addElement(nickName == null ? "" : nickName);
				entry.addElement(nick.textOf("UserID"));
				nicks.addElement(entry);
			}
			else if ("UserID".equals(nick.name))
			{
				nicks.addElement(nick.text.toString());
			}
		}
		return nicks;
	}

	/** Presence: [UserID, attributes]; an attribute is [code, PresenceValue] or [code, sub-element pairs] */
	private static Vector readPresence(Node presence)
	{
		Vector entry = new Vector(2);
		String userId = presence.textOf("UserID");
		// A missing UserID becomes "" so that every entry has exactly two elements.
		entry.addElement(userId == null ? "" : userId);
		Node subList = presence.first("PresenceSubList");
		// Attributes are the children of PresenceSubList when there is one, otherwise the children
		// of Presence itself.
		Node holder = subList == null ? presence : subList;
		Vector attributes = new Vector();
		for (int i = 0; i < holder.children.size(); i++)
		{
			Node attribute = (Node) holder.children.elementAt(i);
			if ("UserID".equals(attribute.name) || "PresenceSubList".equals(attribute.name))
			{
				continue;
			}
			String code = toCode(attribute.name);
			// PresenceValue is searched at any depth below the attribute, nearest first.
			Object value = attribute.textOf("PresenceValue");
			if (value != null)
			{
				// Only UserAvailability values are mapped to codes. Other PresenceValue texts are
				// kept as received.
				if (code.equals("UA"))
				{
					value = toCode((String) value);
				}
			}
			else
			{
				Vector pairs = new Vector();
				for (int j = 0; j < attribute.children.size(); j++)
				{
					Node part = (Node) attribute.children.elementAt(j);
					// Qualifier children are left out. Every other child becomes [code, value],
					// with leaf values passed through toCode.
					if (!"Qualifier".equals(part.name))
					{
						Vector pair = new Vector(2);
						pair.addElement(toCode(part.name));
						Object partValue = part.toTree();
						pair.addElement(partValue instanceof String ? toCode((String) partValue) : partValue);
						pairs.addElement(pair);
					}
				}
				// An attribute with neither a PresenceValue nor other children gets "" rather than
				// an empty Vector.
				value = pairs.isEmpty() ? (Object) "" : pairs;
			}
			Vector pair = new Vector(2);
			pair.addElement(code);
			pair.addElement(value);
			attributes.addElement(pair);
		}
		entry.addElement(attributes);
		return entry;
	}

	/**
	 * Returns the code of the first matching entry, or the name unchanged when there is none.
	 * Codes are not unique (SC and ST each appear twice), so a code cannot be mapped back to a
	 * single name.
	 */
	private static String toCode(String name)
	{
		for (int i = 0; i < codes.length; i += 2)
		{
			if (codes[i].equals(name))
			{
				return codes[i + 1];
			}
		}
		return name;
	}

	/** EXT_T_0: an entry of the WV value table; OPAQUE: an unsigned big-endian integer */
	private static String extensionText(int wapCode, Object data)
	{
		if (wapCode == 0x80 && data instanceof Integer)
		{
			int index = ((Integer) data).intValue();
			// These two indices take precedence over the table. An index past the end of the
			// table, or one at a null entry, falls through to the log below and yields "".
			if (index == 0x34)
			{
				return "DENIED";
			}
			if (index == 0x37)
			{
				return "ShowID";
			}
			if (index < WV.attrValueTable.length && WV.attrValueTable[index] != null)
			{
				return WV.attrValueTable[index];
			}
		}
		else if (wapCode == 0xC3 && data instanceof byte[])
		{
			byte[] bytes = (byte[]) data;
			long number = 0;
			for (int i = 0; i < bytes.length; i++)
			{
				// Example: the bytes 0x01 0x2C give 300. Only the last 8 bytes affect the result,
				// because earlier ones are shifted out of the long.
				number = (number << 8) | (bytes[i] & 0xFF);
			}
			return Long.toString(number);
		}
		else if (data instanceof String)
		{
			return (String) data;
		}
		// Returning "" leaves the element's text unchanged instead of failing the parse.
		DebugLog.log("EncodedResponse - unknown extension " + wapCode + ": " + data);
		return "";
	}

	public final BinaryResponse getNext()
	{
		return next;
	}

	public final BinaryResponse decode()
	{
		return this;
	}

	public final String getHeader()
	{
		// Used only for logging. Fields that were never set print as null.
		return "TID=" + transactionId + " mode=" + transactionMode + " SID=" + sessionId + " poll=" + pollRequested;
	}

	public final String getBody()
	{
		// keys and values are read as parallel lists. A response without a primitive prints its
		// name as "-".
		StringBuffer body = new StringBuffer(name == null ? "-" : name);
		for (int i = 0; i < keys.size(); i++)
		{
			body.append(' ').append(keys.elementAt(i)).append('=').append(values.elementAt(i));
		}
		return body.toString();
	}

	/** an element of the parsed document */
	private static final class Node
	{
		final String name;
		final StringBuffer text = new StringBuffer();
		final Vector children = new Vector(2);

		Node(String name)
		{
			this.name = name;
		}

		Node child(String childName)
		{
			for (int i = 0; i < children.size(); i++)
			{
				if (childName.equals(((Node) children.elementAt(i)).name))
				{
					return (Node) children.elementAt(i);
				}
			}
			return null;
		}

		/** all descendants of that name, nearest first, not looking inside a match */
		void find(String descendant, Vector found)
		{
			// The search is breadth-first: each pass tests one depth level in document order, so
			// all matches at one depth come before any deeper ones.
			Vector level = children;
			while (!level.isEmpty())
			{
				Vector below = new Vector();
				for (int i = 0; i < level.size(); i++)
				{
					Node node = (Node) level.elementAt(i);
					if (descendant.equals(node.name))
					{
						found.addElement(node);
					}
					else
					{
						for (int j = 0; j < node.children.size(); j++)
						{
							below.addElement(node.children.elementAt(j));
						}
					}
				}
				level = below;
			}
		}

		/** the matches of a path of '/'-separated descendant steps */
		void findPath(String path, Vector found)
		{
			int slash = path.indexOf('/');
			if (slash == -1)
			{
				find(path, found);
				return;
			}
			Vector steps = new Vector();
			find(path.substring(0, slash), steps);
			// The rest of the path is searched below each match in turn. Because find never
			// returns a node inside another match, no node is found twice. Example:
			// Sender/User/UserID finds each Sender, then the Users below it, then the UserIDs
			// below those.
			for (int i = 0; i < steps.size(); i++)
			{
				((Node) steps.elementAt(i)).findPath(path.substring(slash + 1), found);
			}
		}

		Node first(String path)
		{
			Vector found = new Vector();
			findPath(path, found);
			return found.isEmpty() ? null : (Node) found.firstElement();
		}

		String textOf(String path)
		{
			Node node = first(path);
			// Returns null when the path has no match and "" for an empty element.
			return node == null ? null : node.text.toString();
		}

		/** a leaf as its text, an element with children as the Vector of theirs */
		Object toTree()
		{
			// An element with children loses its own text and the names of its children. Only the
			// order of the child values remains.
			if (children.isEmpty())
			{
				return text.toString();
			}
			Vector tree = new Vector(children.size());
			for (int i = 0; i < children.size(); i++)
			{
				tree.addElement(((Node) children.elementAt(i)).toTree());
			}
			return tree;
		}
	}
}
