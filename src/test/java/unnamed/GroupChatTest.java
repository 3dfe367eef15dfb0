package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.Peer;
import stubs.WvServer;

/** Group chat, alice's phone with bob and carol speaking to the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupChatTest {
    private static final String KEPT = "wv:carol/kept@example.com";
    private static final String FUN = "wv:carol/fun@example.com";
    private static final String DULL = "wv:carol/dull@example.com";
    private static final String PARTY = "wv:alice/party@example.com";
    private static Peer bob;
    private static Peer carol;

    /** carol's room "kept" has alice in it (AutoJoin) from an earlier session when the phone signs in */
    @BeforeClass
    public static void signIn() throws Exception {
        // Its own server is started before any sign-in, so the room created next exists when alice
        // signs in.
        Phone.server = WvServer.start(0, "stubs/accounts.txt", 0);
        carol = Phone.peer("carol@example.com", "carolpass");
        carol.call("CreateGroup-Request", "GroupID", KEPT, "JoinGroup", "T");
        // alice joins kept with AutoJoin through a separate peer before the phone signs in; test b
        // expects the phone to restore it.
        Phone.peer("alice@example.com", "alicepass").call("JoinGroup-Request", "GroupID", KEPT,
                "OwnProperties/Property/Name", "AutoJoin", "OwnProperties/Property/Value", "T");
        Phone.signIn("alice@example.com", "alicepass");
        bob = Phone.peer("bob@example.com", "bobpass");
        // Drains carol's queue so later awaits see only primitives caused by the tests.
        carol.poll();
    }

    @Test
    public void a_startAGroupInviteChatAndLeave() throws Exception {
        Phone.press(Phone.command("New chat room"));
        ((FormItem) Phone.list().selectedItem).setTextAndCaret("party");
        Phone.press(Phone.command("OK"));
        Phone.waitFor("the invite list", () -> Phone.list().listener instanceof Prompt);
        FormItem contacts = (FormItem) Phone.list().selectedItem;
        // One pair of key presses per contact label; both bob and carol then get an invitation.
        for (int i = 0; i < contacts.choiceLabels.length; i++) {
            Phone.list().onKeyPressed(-5);
            Phone.list().onKeyPressed(-2);
        }
        Phone.press(Phone.command("OK"));
        Phone.waitFor("the room", () -> Phone.list().listener instanceof ChatSender);
        assertTrue(Phone.shows("Invitation"));

        Object invite = await(bob, "InviteUser-Request");
        assertEquals(PARTY, Peer.text(invite, "GroupID"));
        bob.call("InviteUser-Response", "InviteID", Peer.text(invite, "InviteID"), "Acceptance", "T");
        bob.call("JoinGroup-Request", "GroupID", PARTY, "ScreenName/SName", "bob", "JoinedRequest", "T");
        invite = await(carol, "InviteUser-Request");
        // carol's refusal (Acceptance F) must show as a "declined" line in the room.
        carol.call("InviteUser-Response", "InviteID", Peer.text(invite, "InviteID"), "Acceptance", "F");
        Phone.waitFor("bob's join and carol's decline", () -> Phone.shows("joined") && Phone.shows("declined"));

        bob.sendMessage(PARTY, "hello all");
        Phone.waitFor("bob's message", () -> Phone.shows("hello"));
        String[] lines = ActiveChats.chatList.load(PARTY);
        assertTrue(lines[lines.length - 1], lines[lines.length - 1].contains("\ue005Bob:"));

        Phone.press(Phone.command("Write"));
        ((FormItem) Phone.list().selectedItem).setTextAndCaret("hi bob");
        Phone.press(Phone.command("Send"));
        Object message = await(bob, "NewMessage");
        assertEquals(PARTY, Peer.text(message, "GroupID"));
        assertEquals("hi bob", Peer.text(message, "ContentData"));

        Phone.press(ItemList.backCommand);
        Phone.focus(PARTY);
        Phone.press(Phone.command("Leave chat room"));
        assertTrue(Phone.shows("Leave party?"));
        Phone.press(Phone.command("Yes"));
        // Leaving notifies the remaining members with alice's screen name and drops the room from
        // the chat list.
        assertEquals("alice", Peer.text(await(bob, "GroupChangeNotice"), "SName"));
        assertFalse(ActiveChats.chatList.containsKey(PARTY));
    }

    @Test
    public void b_aRoomStillJoinedAtSignInComesBackWithItsMembers() throws Exception {
        // Members arrive only after sign-in, so this waits rather than checking at once.
        Phone.waitFor("the members of kept", () -> ContactUtils.getMembers(KEPT).length > 0);
        assertTrue(ContactUtils.isJoined(KEPT));
        // alice herself is not among the listed members.
        assertArrayEquals(new String[] {"carol"}, ContactUtils.getMembers(KEPT));
        assertTrue(ActiveChats.chatList.containsKey(KEPT));
    }

    @Test
    public void c_membersComeAndGoWithALineEach() throws Exception {
        bob.call("JoinGroup-Request", "GroupID", KEPT, "ScreenName/SName", "bob");
        Phone.waitFor("bob in kept", () -> ContactUtils.getMembers(KEPT).length == 2);
        // Members keep join order: bob comes after carol.
        assertArrayEquals(new String[] {"carol", "bob"}, ContactUtils.getMembers(KEPT));
        assertTrue(lastLine(KEPT).endsWith("Bob joined the chat."));

        bob.call("LeaveGroup-Request", "GroupID", KEPT);
        Phone.waitFor("bob gone from kept", () -> ContactUtils.getMembers(KEPT).length == 1);
        assertArrayEquals(new String[] {"carol"}, ContactUtils.getMembers(KEPT));
        assertTrue(lastLine(KEPT).endsWith("Bob left the chat."));
    }

    @Test
    public void d_anInvitationIsJoinedOrDeclinedFromTheRecentChats() throws Exception {
        carol.call("CreateGroup-Request", "GroupID", FUN, "JoinGroup", "T");
        carol.call("Invite-Request", "InviteType", "GR", "Recipient/User/UserID", "wv:alice@example.com", "GroupID", FUN, "InviteNote", "come");
        Phone.waitFor("the invitation", () -> ActiveChats.getInvite(FUN) != null);
        // An invitation is listed in the recent chats under the group id prefixed with ":".
        Phone.focus(":" + FUN);
        Phone.press(ItemList.selectCommand);
        assertTrue(Phone.shows("fun"));
        Phone.press(Phone.command("Join"));
        assertEquals("T", Peer.text(await(carol, "Invite-Response"), "Acceptance"));
        assertEquals("alice", Peer.text(await(carol, "GroupChangeNotice"), "SName"));
        Phone.waitFor("the room", () -> Phone.list().listener instanceof ChatSender);
        assertEquals(FUN, ((ChatSender) Phone.list().listener).chatId);
        assertTrue(ContactUtils.isJoined(FUN));
        // Joining removes both the invitation and its ":" entry.
        assertNull(ActiveChats.getInvite(FUN));
        assertFalse(ActiveChats.chatList.containsKey(":" + FUN));

        Phone.press(ItemList.backCommand);
        carol.call("CreateGroup-Request", "GroupID", DULL, "JoinGroup", "T");
        carol.call("Invite-Request", "InviteType", "GR", "Recipient/User/UserID", "wv:alice@example.com", "GroupID", DULL);
        Phone.waitFor("the second invitation", () -> ActiveChats.getInvite(DULL) != null);
        Phone.focus(":" + DULL);
        Phone.press(ItemList.selectCommand);
        // The right soft key declines, as it does for the authorisation question.
        Phone.list().onKeyPressed(-7);
        assertEquals("F", Peer.text(await(carol, "Invite-Response"), "Acceptance"));
        assertNull(ActiveChats.getInvite(DULL));
        assertFalse(ActiveChats.chatList.containsKey(":" + DULL));
        assertFalse(ContactUtils.isJoined(DULL));
    }

    @Test
    public void e_aRoomTheServerClosesIsNoLongerJoined() throws Exception {
        // Relies on test d having joined fun.
        carol.call("DeleteGroup-Request", "GroupID", FUN);
        Phone.waitFor("fun closed", () -> !ContactUtils.isJoined(FUN));
        assertTrue(lastLine(FUN).endsWith("The chat room has been closed."));
    }

    @Test
    public void f_groupIdsAreToldFromContactsQuestionsAndInvitations() {
        assertTrue(ActiveChats.isGroupChat(FUN));
        assertFalse(ActiveChats.isGroupChat("bob@example.com"));
        // A ":"-prefixed id is an invitation entry, not a group chat.
        assertFalse(ActiveChats.isGroupChat(":" + FUN));
        assertEquals("fun", ContactUtils.formatName(":" + FUN));
        assertEquals("party", ContactUtils.formatName("alice/party@example.com"));
        assertTrue(ContactUtils.isSelfAddress(FUN));
        assertFalse(ContactUtils.isSelfAddress("bob@example.com"));
    }

    private static String lastLine(String chat) {
        String[] lines = ActiveChats.chatList.load(chat);
        return lines[lines.length - 1];
    }

    /** the last primitive of that name the peer gets within 10 s */
    private static Object await(Peer peer, String name) throws Exception {
        Object found = null;
        // Up to 100 polls 100 ms apart, about 10 s. Within one poll the last match wins, and
        // primitives that do not match are discarded.
        for (int i = 0; found == null && i < 100; i++) {
            for (Object primitive : peer.poll()) {
                if (primitive.toString().startsWith("<" + name + ">")) {
                    found = primitive;
                }
            }
            // No sleep once found, so the loop ends at once.
            Thread.sleep(found == null ? 100 : 0);
        }
        assertTrue("no " + name, found != null);
        return found;
    }
}
