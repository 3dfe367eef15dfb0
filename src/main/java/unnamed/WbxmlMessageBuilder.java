/*
 * Assembles binary WBXML messages for a client session. Each public build method encodes a body of
 * tags, inline UTF-8 strings, single-byte values and opaque integers, then hands it to
 * wrapEnvelope. wrapEnvelope adds fixed header bytes, the session token (except in the login
 * request) and an owner string, then appends the closing bytes. Tags are 16-bit numbers whose high
 * byte is a code page. The codePage field remembers the last page written, so the bytes a tag gets
 * depend on which tag was encoded just before it, not on where it lands in the output. concat
 * joins all pieces and drops null parts, which lets callers omit optional elements by passing
 * null.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Each instance is bound to the account and session token it was created with. Every build method
 * reads and rewrites the same codePage field, so calls on one instance must not overlap.
 */
public final class WbxmlMessageBuilder {

    /**
     * Owner string for envelopes built through wrapDefault, and also passed explicitly by the
     * login, invite-response and acknowledgement builders.
     */
    public String account;
    /**
     * Read once in the constructor and never refreshed. It stays null if no session existed then,
     * and every envelope except the login one runs it through encodeString, which cannot take
     * null.
     */
    public String sessionToken;
    /**
     * Page of the last tag encoded. It starts at 0 and wrapEnvelope sets it back to 0 after every
     * message; encodeTag compares each tag's high byte against it.
     */
    private byte codePage = 0;

    /**
     * Fixed byte runs that wrapEnvelope copies verbatim. Only their position matters here:
     * docHeader opens every message, and protocolHeader sits between the owner string and the
     * body.
     */
    private static final byte[] docHeader = { 3, 1, 106, 0, -55, 8, 3, 49, 46, 50, 0, 1, 109, 110, 112, -128 };
    private static final byte[] protocolHeader = { 1, 1, -13, 10, 3, 49, 46, 50, 0, 1 };
    /**
     * Written just before the session token string, so it appears only in envelopes that carry a
     * session.
     */
    private static final byte[] tagStartBytes = { 1, 111 };
    private static final byte[] tagEndBytes = { 1, 1 };
    /**
     * tagPairBytes and trailerBytes are the same array object as tagEndBytes. Changing the
     * contents of one changes all three.
     */
    private static final byte[] tagPairBytes = tagEndBytes;
    private static final byte[] versionBytes = { 114, 116, 118, -128 };
    /**
     * Exactly one of these two bytes goes into each envelope, chosen by wrapEnvelope's request
     * flag.
     */
    private static final byte[] requestBytes = { 32 };
    private static final byte[] responseBytes = { 33 };
    private static final byte[] ownerBytes = { 1, 117 };
    private static final byte[] trailerBytes = tagEndBytes;
    /**
     * Closes each tag encoded with the content flag. wrapTag appends it itself, but callers that
     * use tagBytes(tag, true) directly must add a matching one.
     */
    private static final byte[] endByte = { 1 };
    /**
     * typeBytesAlt goes into the session-less login envelope; typeBytes goes into all others.
     */
    private static final byte[] typeBytes = { 17 };
    private static final byte[] typeBytesAlt = { 25 };
    /**
     * Framing used by encodeString: this marker byte, then the UTF-8 bytes, then the terminator
     * byte.
     */
    private static final byte[] stringTagBytes = { 3 };
    private static final byte[] stringEndBytes = { 0 };
    /**
     * Indexed by the configured cirTypesCode minus one, so that setting must stay between 0 and 5.
     */
    private static final byte[] cirTypeNames = { 68, 67, 69, 77, 78 };

    public WbxmlMessageBuilder(String account) {
        this.account = account;
        // Without a session the token stays null; only buildLoginRequest builds an envelope that
        // does not encode it.
        if(MainController.instance.session != null) {
            this.sessionToken = MainController.instance.session.getSessionToken();
        }

    }

    public final byte[] buildLoginRequest(String userId, String text, String[] entries, String entry, int count) {
        byte[] body;
        // Exactly one of three body forms is sent, in priority order: a non-empty entries array
        // gives one tag 271 per element; otherwise a non-empty entry gives one tag 270; otherwise
        // text goes under tag 289. For example, entries {"a","b"} yields two 271 elements, and
        // entry and text are then ignored.
        if(entries != null && entries.length > 0) {
            byte[][] parts = new byte[entries.length][];

            for(int index = 0; index < entries.length; ++index) {
                parts[index] = this.wrapTag((short)271, this.encodeString(entries[index]));
            }

            body = this.concat(parts);
        } else if(!MiscUtils.isEmpty(entry)) {
            body = this.wrapTag((short)270, this.encodeString(entry));
        } else {
            body = this.wrapTag((short)289, this.encodeString(text));
        }

        // Resets the page tracker after body has been built, so the header tags encoded next are
        // computed as if page 0 were current. body keeps whatever switch bytes it got when it was
        // encoded.
        this.codePage = 0;
        // userId is prefixed with wv: and lowercased. When count is 0 or less, the null entry is
        // skipped by concat, so no 306 element is sent. The endByte after clientIdAttr closes tag
        // 10, and the last endByte closes 285.
        byte[] message = this.concat(new byte[][]{this.tagBytes((short)285, true), this.wrapTag((short)58, this.encodeString(toLowerWv(userId))), this.tagBytes((short)10, true), this.clientIdAttr(), endByte, body, count > 0? this.wrapTag((short)306, this.encodeOpaque(count)):null, this.wrapTag((short)304, this.encodeString("1234567")), endByte});
        // Passing true for withoutSession drops the token section and selects typeBytesAlt.
        return this.wrapEnvelope(true, this.account, true, message);
    }

    public final byte[] buildClientCapabilityRequest() {
        byte[] cirSection;
        byte[] capabilities;
        // The configured code chooses an optional section. A code of 0 or less gives an empty
        // section. A code n from 1 to 5 puts cirTypeNames[n-1] as a single-byte value under tag
        // 784; for example, 2 picks cirTypeNames[1]. A code above 5 throws
        // ArrayIndexOutOfBoundsException.
        int cirTypesCode = AppConfig.getConfigInt((short)123);
        this.logMessage("cirTypesCode=" + cirTypesCode, true);
        if(cirTypesCode > 0) {
            capabilities = this.encodeSingleByte(cirTypeNames[cirTypesCode - 1]);
            cirSection = this.wrapTag((short)784, capabilities);
        } else {
            cirSection = new byte[0];
        }

        // An empty cirSection adds no bytes. A non-empty one was encoded above, before these tags,
        // so it carries whatever page switch it needed at that moment.
        capabilities = this.concat(new byte[][]{this.wrapTag((short)1295, this.encodeString("MOBILE_PHONE")), this.wrapTag((short)779, this.encodeString("P")), this.wrapTag((short)775, this.encodeString("text/plain")), this.wrapTag((short)774, this.encodeString("1024")), this.wrapTag((short)783, this.encodeString("HTTP")), this.wrapTag((short)780, this.encodeString("1")), this.wrapTag((short)781, this.encodeString("24048")), cirSection});
        // Tag 266 wraps the whole list, and the trailing endByte closes tag 268, which was opened
        // with content.
        capabilities = this.concat(new byte[][]{this.tagBytes((short)268, true), this.wrapTag((short)266, capabilities), endByte});
        return this.wrapDefault(capabilities);
    }

    public final byte[] buildServiceRequest() {
        // Four empty tags without the content flag, so none of them takes a closing byte.
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)529, false), this.tagBytes((short)559, false), this.tagBytes((short)547, false), this.tagBytes((short)543, false)});
        // Tags 302 and 273 are opened with content; the first endByte closes 273 after the 572
        // list, and the last one closes 302.
        body = this.concat(new byte[][]{this.tagBytes((short)302, true), this.tagBytes((short)273, true), this.wrapTag((short)572, body), endByte, this.wrapTag((short)262, this.encodeBool(false)), endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildKeepAliveRequest(String status) {
        byte[] body;
        // A null status throws here. An empty status sends a bare 283 tag with no content and no
        // closing byte; otherwise the status string goes under tag 306 inside 283.
        if(status.length() > 0) {
            body = this.concat(new byte[][]{this.tagBytes((short)283, true), this.wrapTag((short)306, this.encodeString(status)), endByte});
        } else {
            body = this.tagBytes((short)283, false);
        }

        return this.wrapDefault(body);
    }

    public final byte[] buildPresenceAuthUser(String userId, boolean value) {
        // The id is sent as given, without the wv: prefix that toLowerWv adds elsewhere; value is
        // encoded through encodeBool under tag 5.
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)1050, true), this.wrapTag((short)58, this.encodeString(userId)), this.wrapTag((short)5, this.encodeBool(value)), endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildCancelAuthRequest(String userId) {
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)1029, true), this.wrapTag((short)58, this.encodeString(userId)), endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildGetListRequest() {
        this.logMessage("getDefaultListRequest()", true);
        byte[] body = this.tagBytes((short)1040, false);
        return this.wrapDefault(body);
    }

    public final byte[] buildLogoutRequest(boolean flag) {
        byte[] body = this.tagBytes((short)287, false);
        return this.wrapDefault(body);
    }

    public final byte[] buildPollingRequest(String groupId) {
        byte[] body = this.tagBytes((short)290, false);
        // Goes through wrapSimple, so the owner field is an empty string instead of account.
        return this.wrapSimple("", body);
    }

    public final byte[] buildLeaveGroupRequest(String groupId) {
        // The leave, joined-users and delete builders share one layout: a single tag opened with
        // content, the group id string under tag 22, and one closing endByte. Only the outer tag
        // differs: 1811, 1828 or 1800.
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)1811, true), this.wrapTag((short)22, this.encodeString(groupId)), endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildGetJoinedUsersRequest(String groupId) {
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)1828, true), this.wrapTag((short)22, this.encodeString(groupId)), endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildDeleteGroupRequest(String groupId) {
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)1800, true), this.wrapTag((short)22, this.encodeString(groupId)), endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildRejectListRequest(String groupId, String userId) {
        // The user id is nested twice, tag 58 inside tag 6, and is not prefixed.
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)1817, true), this.wrapTag((short)22, this.encodeString(groupId)), this.wrapTag((short)6, this.wrapTag((short)58, this.encodeString(userId))), endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildInviteUserResponse(String groupId, String text, String nickName, String userId, boolean flag) {
        byte[] groupPart = new byte[0];
        // The nickname and group element is added only when groupId is non-null. In that case
        // nickName must also be non-null, because encodeString is applied to it.
        if(groupId != null) {
            groupPart = this.wrapTag((short)43, this.concat(new byte[][]{this.wrapTag((short)8, this.encodeString(nickName)), this.wrapTag((short)22, this.encodeString(groupId))}));
        }

        // userId gets the wv: prefix but keeps its case, and is nested under 44, then 57, then 58.
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)282, true), this.wrapTag((short)276, this.encodeString(text)), this.wrapTag((short)5, this.encodeBool(flag)), this.wrapTag((short)44, this.wrapTag((short)57, this.wrapTag((short)58, this.encodeString(addWvPrefix(userId))))), groupPart, endByte});
        return this.wrapEnvelope(true, this.account, false, body);
    }

    public final byte[] buildInviteRequest(String subject, String groupId, String content, String[] userIds, String extra) {
        // userIds must be non-null. Each id is nested as 57 inside 58 without a prefix, and all of
        // them go under a single tag 39.
        byte[][] recipients = new byte[userIds.length][];

        int index;
        for(index = 0; index < recipients.length; ++index) {
            recipients[index] = this.wrapTag((short)57, this.wrapTag((short)58, this.encodeString(userIds[index])));
        }

        byte[] body;
        // The two branches differ only in the group id element under tag 22. Both send account
        // under 276 and the number 600 as an opaque value under tag 60.
        if(groupId != null) {
            body = this.concat(new byte[][]{this.tagBytes((short)278, true), this.wrapTag((short)276, this.encodeString(this.account)), this.wrapTag((short)280, this.encodeString(subject)), this.wrapTag((short)39, this.concat(recipients)), this.wrapTag((short)22, this.encodeString(groupId)), this.wrapTag((short)277, this.encodeString(content)), this.wrapTag((short)60, this.encodeOpaque(600)), endByte});
        } else {
            body = this.concat(new byte[][]{this.tagBytes((short)278, true), this.wrapTag((short)276, this.encodeString(this.account)), this.wrapTag((short)280, this.encodeString(subject)), this.wrapTag((short)39, this.concat(recipients)), this.wrapTag((short)277, this.encodeString(content)), this.wrapTag((short)60, this.encodeOpaque(600)), endByte});
        }

        return this.wrapDefault(body);
    }

    public final byte[] buildCancelInviteRequest(String sender, String content, String[] userIds) {
        byte[][] recipients = new byte[userIds.length][];

        for(int index = 0; index < recipients.length; ++index) {
            recipients[index] = this.wrapTag((short)57, this.wrapTag((short)58, this.encodeString(userIds[index])));
        }

        // Same shape as an invite without a group, except that the sender is passed in rather than
        // taken from account.
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)263, true), this.wrapTag((short)276, this.encodeString(sender)), this.wrapTag((short)39, this.concat(recipients)), this.wrapTag((short)277, this.encodeString(content)), endByte});
        return this.wrapDefault(body);
    }

    private byte[] wrapPair(byte[] key, byte[] value) {
        // the outer tag is encoded first so that a code page switch lands before the pair
        return this.concat(new byte[][]{this.tagBytes((short)37, true), this.concat(new byte[][]{this.wrapTag((short)30, key), this.wrapTag((short)61, value), endByte})});
    }

    public final byte[] buildCreateGroupRequest(String groupId, String nickName, String groupName, String topic) {
        // Nesting as closed by the endBytes: 1806 holds the three pairs and tag 1824. 1824 holds
        // the type under 16 and the topic under 13. The two endBytes after the topic close 1824
        // and then 1806. Tag 43 holds the nickname and group id and is closed by its own endByte,
        // and the final endByte closes 1799.
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)1799, true), this.wrapTag((short)22, this.encodeString(groupId)), this.tagBytes((short)1806, true), this.wrapPair(this.encodeSingleByte((byte)21), this.encodeString(groupName)), this.wrapPair(this.encodeSingleByte((byte)0), this.encodeSingleByte((byte)34)), this.wrapPair(this.encodeSingleByte((byte)36), this.encodeBool(false)), this.tagBytes((short)1824, true), this.wrapTag((short)16, this.encodeSingleByte((byte)40)), this.wrapTag((short)13, this.encodeString(topic)), endByte, endByte, this.wrapTag((short)1825, this.encodeBool(false)), this.tagBytes((short)43, true), this.concat(new byte[][]{this.wrapTag((short)8, this.encodeString(nickName)), this.wrapTag((short)22, this.encodeString(groupId)), endByte}), this.wrapTag((short)1826, this.encodeBool(true)), endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildJoinGroupRequest(String groupId, String nickName) {
        // Nesting as closed by the endBytes: the first endByte closes 43 after the nickname and
        // group id. The two pairs sit inside 1816, which is closed by the second-to-last endByte,
        // and the last one closes 1809.
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)1809, true), this.wrapTag((short)22, this.encodeString(groupId)), this.tagBytes((short)43, true), this.concat(new byte[][]{this.wrapTag((short)8, this.encodeString(nickName)), this.wrapTag((short)22, this.encodeString(groupId))}), endByte, this.wrapTag((short)1808, this.encodeBool(true)), this.wrapTag((short)1826, this.encodeBool(true)), this.tagBytes((short)1816, true), this.wrapPair(this.encodeSingleByte((byte)55), this.encodeBool(true)), this.wrapPair(this.encodeSingleByte((byte)6), this.encodeBool(true)), endByte, endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildAckResponse(String id) {
        // A fixed status is sent: 200 as an opaque value (bytes -61, 1, -56) and the string OK.
        // The two endBytes close 42 and then 49. The request flag is false, so the envelope is
        // marked as a response.
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)49, true), this.tagBytes((short)42, true), this.wrapTag((short)11, this.encodeOpaque(200)), this.wrapTag((short)18, this.encodeString("OK")), endByte, endByte});
        return this.wrapEnvelope(false, this.account, false, body);
    }

    public final byte[] buildListManageRequest(String action, String contactListId, String nickName, String userId) {
        // The check is case-sensitive, so an id starting with WV: still gets a second lowercase
        // prefix.
        if(!contactListId.startsWith("wv:")) {
            contactListId = "wv:" + contactListId;
        }

        byte[] body;
        if(!isEmpty(action)) {
            int actionTag;
            // AddNickList maps to 7 and RemoveNickList to 41. Any other non-empty action gives tag
            // 0, which encodes as token 64 on page 0.
            if(action.equals("AddNickList")) {
                actionTag = 7;
            } else if(action.equals("RemoveNickList")) {
                actionTag = 41;
            } else {
                actionTag = 0;
            }

            byte[] entry;
            // A nickname pair under 32 is sent only when adding with a non-empty nickName;
            // otherwise just the id goes under 58.
            if(actionTag == 7 && !isEmpty(nickName)) {
                entry = this.wrapTag((short)32, this.concat(new byte[][]{this.wrapTag((short)30, this.encodeString(nickName)), this.wrapTag((short)58, this.encodeString(userId))}));
            } else {
                entry = this.wrapTag((short)58, this.encodeString(userId));
            }

            // Tag 310 is false when an action is present; the no-action branch below sets it to
            // true and sends only the list id.
            body = this.concat(new byte[][]{this.tagBytes((short)1046, true), this.wrapTag((short)12, this.encodeString(contactListId)), this.tagBytes((short)actionTag, true), entry, endByte, this.wrapTag((short)310, this.encodeBool(false)), endByte});
        } else {
            body = this.concat(new byte[][]{this.tagBytes((short)1046, true), this.wrapTag((short)12, this.encodeString(contactListId)), this.wrapTag((short)310, this.encodeBool(true)), endByte});
        }

        return this.wrapDefault(body);
    }

    public final byte[] buildPresenceUpdate(String availability, String statusText, String contactInfo, String alias, String mood, boolean showMood, String personalMessage, boolean sendClientInfo, boolean sendCapabilities, boolean extraFlag) {
        // Each present input adds one part, in a fixed order. Parts are built and appended in the
        // same order, so the page switches inside them follow their byte order. Most parts are an
        // opened tag, a tag 38 boolean, a value, and an endByte.
        Vector parts = new Vector();
        byte[] part;
        if(!isEmpty(availability)) {
            // Tag 36 is true only when availability is exactly "T"; any other non-empty value
            // sends false.
            part = this.concat(new byte[][]{this.tagBytes((short)1313, true), this.wrapTag((short)38, this.encodeBool(true)), this.wrapTag((short)36, this.encodeBool("T".equals(availability))), endByte});
            parts.addElement(part);
        }

        if(sendClientInfo) {
            part = this.concat(new byte[][]{this.tagBytes((short)1293, true), this.wrapTag((short)38, this.encodeBool(true)), this.wrapTag((short)1295, this.encodeSingleByte((byte)111)), endByte});
            parts.addElement(part);
        }

        if(sendCapabilities) {
            // 1297 is opened inside 1298, so the two endBytes close 1297 and then 1298.
            part = this.concat(new byte[][]{this.tagBytes((short)1298, true), this.wrapTag((short)38, this.encodeBool(true)), this.tagBytes((short)1297, true), this.concat(new byte[][]{this.wrapTag((short)1327, this.encodeString("IM")), this.wrapTag((short)49, this.encodeSingleByte((byte)24))}), endByte, endByte});
            parts.addElement(part);
        }

        if(!isEmpty(statusText)) {
            part = this.concat(new byte[][]{this.tagBytes((short)1326, true), this.wrapTag((short)38, this.encodeBool(true)), this.wrapTag((short)36, this.encodeString(statusText)), endByte});
            parts.addElement(part);
        }

        // In mode two, both the personal message and the mood part are left out. An empty personal
        // message is still sent, with tag 38 set to false.
        if(!AppConfig.isModeTwo() && personalMessage != null) {
            part = this.concat(new byte[][]{this.tagBytes((short)1323, true), this.wrapTag((short)38, this.encodeBool(personalMessage.length() > 0)), this.wrapTag((short)36, this.encodeString(personalMessage)), endByte});
            parts.addElement(part);
        }

        if(!AppConfig.isModeTwo() && mood != null && mood != "NOMOOD") {
            // An empty mood, or showMood false, sends only tag 38 set to false, with no value
            // under 36.
            if(!mood.equals("") && showMood) {
                part = this.concat(new byte[][]{this.tagBytes((short)1322, true), this.wrapTag((short)38, this.encodeBool(true)), this.wrapTag((short)36, this.encodeString(mood)), endByte});
            } else {
                part = this.concat(new byte[][]{this.tagBytes((short)1322, true), this.wrapTag((short)38, this.encodeBool(false)), endByte});
            }

            parts.addElement(part);
        }

        if(!isEmpty(contactInfo)) {
            part = this.concat(new byte[][]{this.tagBytes((short)1288, true), this.wrapTag((short)38, this.encodeBool(true)), this.wrapTag((short)36, this.encodeString(contactInfo)), endByte});
            parts.addElement(part);
        }

        // With no parts, concat of an empty array yields zero bytes, and the message holds only
        // the 1052 and 35 framing.
        byte[][] partArray = new byte[parts.size()][];
        parts.copyInto(partArray);
        // Tag 35 is encoded with both the content and attribute flags, and versionElement follows
        // it. The last two endBytes close 35 and then 1052.
        part = this.concat(new byte[][]{this.tagBytes((short)1052, true), this.encodeTag((short)35, true, true), this.versionElement(), this.concat(partArray), endByte, endByte});
        return this.wrapDefault(part);
    }

    public final byte[] buildSendMessageRequest(String sender, String recipient, String content, String contentType, String encoding) {
        int outerTag;
        int innerTag;
        // A recipient containing "/" is wrapped in 21 and 22; otherwise it uses 57 and 58. For
        // example, "g/room" goes under 21 inside 22.
        if(recipient.indexOf("/") != -1) {
            outerTag = 21;
            innerTag = 22;
        } else {
            outerTag = 57;
            innerTag = 58;
        }

        byte[] typeBytesValue;
        // "text/plain" becomes the single byte 40. For "image/gif", subtypeStart is 0 + 6 = 6, so
        // the byte 16 is followed by the string "gif". Any other type is sent as a plain string. A
        // null contentType throws.
        if(contentType.equals("text/plain")) {
            typeBytesValue = this.encodeSingleByte((byte)40);
        } else if(contentType.startsWith("image/")) {
            int subtypeStart = contentType.indexOf("image/") + "image/".length();
            typeBytesValue = this.concat(new byte[][]{this.encodeSingleByte((byte)16), this.encodeString(contentType.substring(subtypeStart))});
        } else {
            typeBytesValue = this.encodeString(contentType);
        }

        byte[] encodingBytes;
        // A null encoding becomes the byte 22. "base64" in any letter case becomes 7, because of
        // toUpperCase. Anything else is sent as a string.
        if(encoding == null) {
            encodingBytes = this.encodeSingleByte((byte)22);
        } else if(encoding.toUpperCase().equals("BASE64")) {
            encodingBytes = this.encodeSingleByte((byte)7);
        } else {
            encodingBytes = this.encodeString(encoding);
        }

        // Tag 15 carries the byte count of content as returned by MiscUtils.stringToBytes, as an
        // opaque value. The endByte after the inner list closes 1555, and the last one closes
        // 1559.
        byte[] message = this.concat(new byte[][]{this.tagBytes((short)1559, true), this.wrapTag((short)1544, this.encodeBool(false)), this.tagBytes((short)1555, true), this.concat(new byte[][]{this.wrapTag((short)16, typeBytesValue), this.wrapTag((short)14, encodingBytes), this.wrapTag((short)15, this.encodeOpaque(MiscUtils.stringToBytes(content).length)), this.wrapTag((short)39, this.wrapTag((short)outerTag, this.wrapTag((short)innerTag, this.encodeString(recipient)))), this.wrapTag((short)44, this.wrapTag((short)57, this.wrapTag((short)58, this.encodeString(sender)))), this.wrapTag((short)60, this.encodeOpaque(600))}), endByte, this.wrapTag((short)13, this.encodeString(content)), endByte});
        return this.wrapDefault(message);
    }

    public final byte[] buildSubscribePresenceRequest(String userId, String contactListId) {
        // Eight empty attribute tags; buildRequest places them after the version attribute of tag
        // 35.
        byte[] attributes = this.concat(new byte[][]{this.tagBytes((short)1313, false), this.tagBytes((short)1293, false), this.tagBytes((short)1298, false), this.tagBytes((short)1326, false), this.tagBytes((short)1323, false), this.tagBytes((short)1322, false), this.tagBytes((short)1288, false), this.tagBytes((short)1299, false)});
        // single = true selects request tag 1053 and adds the option element.
        return this.buildRequest(userId, true, new String[] {contactListId}, attributes);
    }

    public final byte[] buildGetPresenceRequest(String userId, String[] contactListIds) {
        byte[] attributes;
        // Mode two asks for three attributes instead of eight.
        if(AppConfig.isModeTwo()) {
            attributes = this.concat(new byte[][]{this.tagBytes((short)1313, false), this.tagBytes((short)1293, false), this.tagBytes((short)1326, false)});
        } else {
            attributes = this.concat(new byte[][]{this.tagBytes((short)1313, false), this.tagBytes((short)1293, false), this.tagBytes((short)1298, false), this.tagBytes((short)1326, false), this.tagBytes((short)1323, false), this.tagBytes((short)1322, false), this.tagBytes((short)1288, false), this.tagBytes((short)1299, false)});
        }

        return this.buildRequest(userId, false, contactListIds, attributes);
    }

    private final byte[] buildRequest(String userId, boolean single, String[] contactListIds, byte[] attributes) {
        // Pretending page 4 is current makes the first page-0 tag built for targets carry a switch
        // back to page 0. That is what it needs, because targets is placed right after the page-4
        // request tag.
        this.codePage = 4;
        byte[] targets;
        // A non-empty userId takes precedence over contactListIds. A null list with an empty
        // userId gives an empty target section.
        if(isEmpty(userId)) {
            if(contactListIds != null) {
                byte[][] parts = new byte[contactListIds.length][];

                for(int index = 0; index < contactListIds.length; ++index) {
                    // Each list id gets the wv: prefix but is not lowercased.
                    parts[index] = this.wrapTag((short)12, this.encodeString(addWvPrefix(contactListIds[index])));
                }

                targets = this.concat(parts);
            } else {
                targets = new byte[0];
            }
        } else {
            targets = this.concat(new byte[][]{this.tagBytes((short)57, true), this.wrapTag((short)58, this.encodeString(toLowerWv(userId))), endByte});
        }

        // 1042 is 0x412, giving page 4 and token 18. 1053 is 0x41D, giving page 4 and token 29.
        // Both share page 4.
        int requestTag = 1042;
        byte[] optionPart = new byte[0];
        if(single) {
            requestTag = 1053;
            optionPart = this.wrapTag((short)1054, this.encodeBool(AppConfig.isPresenceOptionEnabled()));
        }

        // Resets the page so the request tag, encoded first on the next line, is computed from
        // page 0 and therefore writes its switch to page 4.
        this.codePage = 0;
        targets = this.concat(new byte[][]{this.tagBytes((short)requestTag, true), targets, this.encodeTag((short)35, true, true), this.versionElement(), attributes, endByte, optionPart, endByte});
        return this.wrapDefault(targets);
    }

    public final byte[] buildUnsubscribePresenceRequest(String userId, String contactListId) {
        int targetTag;
        byte[] target;
        // With an empty userId, the prefixed list id goes directly under 12; otherwise the
        // lowered, prefixed user id is nested as 57 inside 58.
        if(isEmpty(userId)) {
            targetTag = 12;
            target = this.encodeString(addWvPrefix(contactListId));
        } else {
            targetTag = 57;
            target = this.wrapTag((short)58, this.encodeString(toLowerWv(userId)));
        }

        byte[] body = this.concat(new byte[][]{this.tagBytes((short)1048, true), this.wrapTag((short)targetTag, target), endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildMessageDelivered(String owner, String searchValue) {
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)1554, true), this.wrapTag((short)27, this.encodeString(searchValue)), endByte});
        // Built as a response to the given owner rather than to account.
        return this.wrapWithDefaults(false, owner, body);
    }

    public final byte[] buildAttributeListRequest(String[] userIds, String[] ignoredIds, boolean flag) {
        // Only userIds[0] is sent, so the array needs at least one element. Tag 35 carries only
        // its attribute part and is closed by the endByte right after versionElement.
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)1031, true), this.encodeTag((short)35, true, true), this.versionElement(), endByte, this.wrapTag((short)58, this.encodeString(toLowerWv(userIds[0]))), this.wrapTag((short)1035, this.encodeBool(flag)), endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildUserAttributeListRequest(String userId, boolean flag) {
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)1031, true), this.encodeTag((short)35, true, true), this.versionElement(), endByte, this.wrapTag((short)58, this.encodeString(toLowerWv(userId))), this.wrapTag((short)1035, this.encodeBool(flag)), endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildFullAttributeListRequest(boolean ignoredFirst, boolean ignoredSecond, boolean ignoredThird, boolean ignoredFourth, String[] userIds, String[] ignoredIds, boolean flag) {
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)1313, false), this.tagBytes((short)1293, false), this.tagBytes((short)1298, false), this.tagBytes((short)1326, false), this.tagBytes((short)1323, false), this.tagBytes((short)1322, false), this.tagBytes((short)1288, false), this.tagBytes((short)1321, false), this.tagBytes((short)1299, false)});
        // Same order as buildAttributeListRequest, with nine empty attribute tags between the
        // version attribute and the closing of tag 35.
        body = this.concat(new byte[][]{this.tagBytes((short)1031, true), this.encodeTag((short)35, true, true), this.versionElement(), this.concat(new byte[][]{this.tagBytes((short)1313, false), this.tagBytes((short)1293, false), this.tagBytes((short)1298, false), this.tagBytes((short)1326, false), this.tagBytes((short)1323, false), this.tagBytes((short)1322, false), this.tagBytes((short)1288, false), this.tagBytes((short)1321, false), this.tagBytes((short)1299, false)}), endByte, this.wrapTag((short)58, this.encodeString(toLowerWv(userIds[0]))), this.wrapTag((short)1035, this.encodeBool(flag)), endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildGetBlockedListRequest() {
        byte[] body = this.tagBytes((short)1547, false);
        return this.wrapDefault(body);
    }

    public final byte[] buildBlockEntityRequest(boolean enabled, boolean useGroup, String userId) {
        // useGroup selects tag 6 rather than 40 around the nested id. The two endBytes close 1541
        // and then 1542.
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)1542, true), this.tagBytes((short)1541, true), this.wrapTag((short)24, this.encodeBool(enabled)), this.wrapTag((short)(useGroup ? 6 : 40), this.wrapTag((short)58, this.encodeString(userId))), endByte, endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildUserSearchRequest(String name, String address, int port, String extra, int extraPort) {
        // The port is sent as a decimal string under 296. The endByte after the address closes
        // 298, and the last one closes 299. The joined-groups search below differs only in sending
        // the byte 64 instead of 75.
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)299, true), this.tagBytes((short)298, true), this.wrapTag((short)292, this.encodeSingleByte((byte)75)), this.wrapTag((short)307, this.encodeString(address)), endByte, this.wrapTag((short)296, this.encodeString(Integer.toString(port))), endByte});
        return this.wrapDefault(body);
    }

    public final byte[] buildJoinedGroupsSearchRequest(String address, int port) {
        byte[] body = this.concat(new byte[][]{this.tagBytes((short)299, true), this.tagBytes((short)298, true), this.wrapTag((short)292, this.encodeSingleByte((byte)64)), this.wrapTag((short)307, this.encodeString(address)), endByte, this.wrapTag((short)296, this.encodeString(Integer.toString(port))), endByte});
        return this.wrapDefault(body);
    }

    private static final boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * The ClientID application property must be defined, because MIDlet.getAppProperty returns
     * null for an absent key and encodeString cannot take null.
     */
    private final byte[] clientIdAttr() {
        return this.wrapTag((short)55, this.encodeString(MobileClient.midlet.getAppProperty("ClientID")));
    }

    private final byte[] versionElement() {
        // The leading 9 is written raw, not through encodeTag, so it never changes codePage. The
        // trailing endByte ends the attribute part of the preceding attribute-flagged tag, so that
        // tag still needs its own closing endByte later.
        return this.concat(new byte[][]{{9}, this.encodeString("1.2"), endByte});
    }

    private static final String toLowerWv(String id) {
        // Example: "Alice" becomes "wv:alice". "WV:Bob" fails the case-sensitive prefix test and
        // becomes "wv:wv:bob".
        return addWvPrefix(id).toLowerCase();
    }

    private static final String addWvPrefix(String id) {
        return id.startsWith("wv:")? id:"wv:" + id;
    }

    /**
     * Keeps the session token but lets the caller choose both the direction and the owner.
     */
    private byte[] wrapWithDefaults(boolean request, String owner, byte[] body) {
        return this.wrapEnvelope(request, owner, false, body);
    }

    /**
     * Request direction with the session token and a caller-chosen owner.
     */
    private byte[] wrapSimple(String owner, byte[] body) {
        return this.wrapEnvelope(true, owner, false, body);
    }

    /**
     * The common case: a request with the session token, addressed from account.
     */
    private byte[] wrapDefault(byte[] body) {
        return this.wrapEnvelope(true, this.account, false, body);
    }

    private void logMessage(String text, boolean newLine) {
        if(newLine) {
            System.out.println("[IntMessageGeneratorWbXml]" + text);
        } else {
            System.out.print("[IntMessageGeneratorWbXml]" + text);
        }

    }

    /**
     * Output order: docHeader, type byte, the token section (session envelopes only), version
     * bytes, direction byte, ownerBytes and the owner string, protocolHeader, body, then two
     * closing runs.
     */
    private byte[] wrapEnvelope(boolean request, String owner, boolean withoutSession, byte[] body) {
        byte[] message;
        if(withoutSession) {
            // In this branch withoutSession is true, so the type ternary always yields
            // typeBytesAlt.
            message = this.concat(new byte[][]{docHeader, withoutSession? typeBytesAlt : typeBytes, tagEndBytes, versionBytes, request? requestBytes : responseBytes, ownerBytes, this.encodeString(owner), protocolHeader, body, trailerBytes, tagPairBytes});
        } else {
            // In this branch the ternary always yields typeBytes, and the null check on
            // sessionToken has to have been met at construction.
            message = this.concat(new byte[][]{docHeader, withoutSession? typeBytesAlt : typeBytes, tagStartBytes, this.encodeString(this.sessionToken), tagEndBytes, versionBytes, request? requestBytes : responseBytes, ownerBytes, this.encodeString(owner), protocolHeader, body, trailerBytes, tagPairBytes});
        }

        // the Login-Request carries the password: it is not logged
        if(!withoutSession) {
            this.logMessage(MiscUtils.toDebugString(message), true);
        }
        // the document ends here: the next one starts on page 0
        this.codePage = 0;
        return message;
    }

    private byte[] tagBytes(short tag, boolean hasContent) {
        // Never sets the attribute flag; only buildRequest, buildPresenceUpdate and the
        // attribute-list builders call encodeTag with it.
        return this.encodeTag(tag, hasContent, false);
    }

    // The high byte of the tag selects the code page; a switch token is emitted when it changes.
    private byte[] encodeTag(short tag, boolean hasContent, boolean hasAttributes) {
        // Example: 1313 is 0x521, giving page 5 and token 0x21; the content flag makes the token
        // 0x61. If codePage was 0, the result is {0, 5, 0x61} and codePage becomes 5, so the next
        // page-5 tag is a single byte.
        byte page = (byte)(255 & tag >> 8);
        byte token = (byte)(255 & tag);
        if(hasContent) {
            token = (byte)(token | 64);
        }

        if(hasAttributes) {
            token = (byte)(token | 128);
        }

        if(page != this.codePage) {
            this.codePage = page;
            // Prints to the console on every switch.
            System.out.println("SWITCH CODEPAGE TO: " + this.codePage);
            return new byte[]{0, this.codePage, token};
        } else {
            return new byte[]{token};
        }
    }

    private byte[] wrapTag(short tag, byte[] content) {
        // Content is evaluated by the caller before this runs, so the tags inside it are encoded
        // before this tag, although they follow it in the output. This tag is then compared
        // against the page that content left behind.
        return this.concat(new byte[][]{this.tagBytes(tag, true), content, endByte});
    }

    private byte[] encodeString(String text) {
        try {
            // Example: "ab" becomes {3, 97, 98, 0}, and a non-ASCII character takes two or more
            // bytes. A null text throws, and a null result from the catch would be dropped by
            // concat.
            return this.concat(new byte[][]{stringTagBytes, text.getBytes("UTF-8"), stringEndBytes});
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private byte[] encodeBool(boolean value) {
        // true gives {-128, 44} and false gives {-128, 11}. Both numbers fit in one 7-bit group,
        // so this has the same two-byte shape as encodeSingleByte.
        byte[] prefix = this.encodeByte(-128);
        if(value) {
            return this.concat(new byte[][]{prefix, this.encodeMultiByte(44)});
        } else {
            return this.concat(new byte[][]{prefix, this.encodeMultiByte(11)});
        }
    }

    private byte[] encodeOpaque(int value) {
        // Writes a lead byte of -61, a length byte, then the value's bytes most significant first.
        // Example: 600 is 0x258, so littleEndian holds {0x58, 2} with idx 2, and the result is
        // {-61, 2, 2, 0x58}. Zero still runs the loop once, giving {-61, 1, 0}. A negative value
        // also stops after one pass and keeps only its low byte.
        this.logMessage("encode_Opaque(" + value + ")", true);
        byte[] littleEndian = new byte[4];
        int idx = 0;

        do {
            littleEndian[idx++] = (byte)(value & 255);
            value >>= 8;
            this.logMessage("aInt=" + value, true);
        } while(value > 0);

        this.logMessage("idx=" + idx, true);
        byte[] result = new byte[idx + 2];
        result[0] = -61;
        result[1] = (new Integer(idx)).byteValue();

        int pos;
        // The body decrements idx before the update expression stores littleEndian[idx], which is
        // what reverses the little-endian buffer.
        for(pos = 2; idx > 0; result[pos++] = littleEndian[idx]) {
            this.logMessage("idx=" + idx, true);
            this.logMessage("i=" + pos, true);
            --idx;
        }

        this.logMessage("idx=" + idx, true);
        this.logMessage("i=" + pos, true);
        return result;
    }

    private byte[] encodeSingleByte(byte value) {
        // Always two bytes, the fixed -128 lead then the value, with no effect on codePage.
        return new byte[]{-128, value};
    }

    private byte[] encodeByte(int value) {
        // Integer.byteValue keeps only the low 8 bits, so -128 stays -128 and 200 would become
        // -56.
        return new byte[]{(new Integer(value)).byteValue()};
    }

    // WBXML multi-byte integer: 7 bits per byte, most significant first, continuation bit on all but the last.
    private byte[] encodeMultiByte(int value) {
        // Works for non-negative values; five 7-bit groups cover any such int. Example: 200 gives
        // groups {72, 1} and the result {0x81, 72}, while 44 gives the single byte {44}.
        byte[] groups = new byte[5];
        int count = 0;

        while(true) {
            groups[count++] = (byte)(value & 127);
            value >>= 7;
            if(value == 0) {
                byte[] result = new byte[count];
                int pos = 0;

                // The same pre-decrement trick copies groups from the highest down to index 1 with
                // bit 128 set, then group 0 is written unmarked as the last byte.
                for(int index = count; index > 1; result[pos++] = (byte)(groups[index] | 128)) {
                    --index;
                }

                result[pos] = groups[0];
                return result;
            }
        }
    }

    private byte[] concat(byte[][] parts) {
        int length = 0;

        int index;
        byte[] part;
        byte[] result;
        // First pass sums the lengths of the non-null parts. The second pass copies them in order
        // into an array of exactly that size. An empty or all-null list yields a zero-length
        // array.
        for(index = 0; index < parts.length; ++index) {
            if((part = parts[index]) != null) {
                length += part.length;
            }
        }

        result = new byte[length];
        length = 0;

        for(index = 0; index < parts.length; ++index) {
            if((part = parts[index]) != null) {
                for(int offset = 0; offset < part.length; ++offset) {
                    result[length++] = part[offset];
                }
            }
        }

        return result;
    }
}
