/*
 * Runs a MilatroClient's messaging calls under Robolectric against an in-process MilatroServer
 * whose Messaging part the tests fill directly. setUp empties the four chat tables, starts a
 * server and connects alice, so each test starts with an empty local store and a fresh server.
 * Requests go through call(), which hands a Got collector to the client method and waits for its
 * single result. Every change event of every client lands in the shared changes queue, which
 * changed() reads in order.
 */
package com.milatro;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.DatabaseUtils;

import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import milatro.server.Messaging;
import milatro.server.MilatroServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChatDatabase;

/**
 * The messaging jobs, each from MilatroClient's public call through the server replacement back to
 * the callback or listener. Other users' conversations and messages are added on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * Seconds allowed for any reply or change.
     */
    static final long WAIT = 60;

    /** Collects what reaches a callback, or the status listener beside it. */
    static final class Got<T> extends CallbackListener<T> {
        /**
         * Successes, TRUE from the status listener, and errors share one queue, so value() and
         * error() each take the next result whatever its kind.
         */
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        /**
         * For operations that report only success or failure.
         */
        final StatusListener status = new StatusListener() {
            @Override
            public void onSuccess() {
                results.add(Boolean.TRUE);
            }

            @Override
            public void onError(MilatroError error) {
                results.add(error);
            }
        };

        @Override
        public void onSuccess(T result) {
            results.add(result);
        }

        @Override
        public void onError(MilatroError error) {
            results.add(error);
        }

        @SuppressWarnings("unchecked")
        T value() throws InterruptedException {
            Object result = results.poll(WAIT, SECONDS);
            if (result instanceof MilatroError) {
                fail(((MilatroError) result).getCode() + " " + ((MilatroError) result).getMessage());
            }
            assertNotNull(result);
            return (T) result;
        }

        /**
         * Reads the next result as the expected error, so one Got can serve several failing calls
         * in order.
         */
        void error(int code, String message) throws InterruptedException {
            MilatroError error = (MilatroError) results.poll(WAIT, SECONDS);
            assertEquals(code, error.getCode());
            assertEquals(message, error.getMessage());
        }
    }

    /**
     * Shared by every client from client(), so changes of several clients interleave here.
     */
    final BlockingQueue<MilatroChange> changes = new LinkedBlockingQueue<>();
    final List<MilatroClient> clients = new ArrayList<>();
    Context context;
    MilatroServer server;
    Messaging messaging;
    ChatDatabase db;
    MilatroClient alice;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = ChatDatabase.getInstance(context);
        // Deleting the rows keeps users, conversations and messages stored by an earlier test out
        // of this one.
        for (String table : new String[]{"users", "participants", "conversations", "messages"}) {
            db.database.execSQL("DELETE FROM " + table);
        }
        server = new MilatroServer().start();
        messaging = server.messaging;
        alice = client("alice");
    }

    @After
    public void tearDown() throws Exception {
        for (MilatroClient client : clients) {
            client.disconnect();
        }
        server.stop();
    }

    /**
     * Connects the client as userId with a token from the test server; the connect is not awaited.
     */
    MilatroClient client(String userId) {
        MilatroClient client = new MilatroClient(context);
        client.setServerAddresses(List.of(new SocketAddress(server.host(), server.port(), server.host())));
        client.setChangeEventListener(changes::add);
        client.connect(server.tokens.mint(userId));
        clients.add(client);
        return client;
    }

    Messaging.Conversation conversation(String creator, String name, boolean isGroup, String... userIds) throws Exception {
        // The fourth argument is always the opposite of isGroup.
        return messaging.conversation(creator, name, isGroup, !isGroup, List.of(userIds));
    }

    JSONObject text(Messaging.Conversation conversation, String userId, String text) throws Exception {
        // The text goes in a content field.
        return messaging.message(conversation.convId, userId, Messaging.TEXT, new JSONObject().put("content", text));
    }

    <T> T call(java.util.function.Consumer<Got<T>> request) throws InterruptedException {
        Got<T> got = new Got<>();
        request.accept(got);
        return got.value();
    }

    /**
     * Takes the next change of any client, checks its type and casts its object, so it fits only
     * conversation changes.
     */
    Conversation changed(MilatroChange.Type type) throws InterruptedException {
        MilatroChange change = changes.poll(WAIT, SECONDS);
        assertEquals(type, change.getType());
        return (Conversation) change.getObject();
    }

    static List<String> texts(List<Message> messages) {
        List<String> texts = new ArrayList<>();
        for (Message message : messages) {
            texts.add(message.text);
        }
        return texts;
    }

    @Test
    public void conversationsAreLoadedStoredAndSortedNewestFirst() throws Exception {
        Messaging.Conversation pair = conversation("bob", "", false, "bob", "alice");
        text(pair, "bob", "Hi");
        Messaging.Conversation team = conversation("carol", "Team", true, "carol", "alice", "bob");

        // The team was updated last, so newest-first puts it ahead of the pair, which holds a
        // message.
        List<Conversation> list = call(alice::loadConversations);

        assertEquals(2, list.size());
        assertEquals(team.convId, list.get(0).convId);
        assertEquals(3, list.get(0).getParticipants().size());
        assertEquals(pair.convId, list.get(1).convId);
        assertEquals("Hi", list.get(1).lastMsg);
        // Two unread for the pair: the creation message and Hi.
        assertEquals(2, list.get(1).unread);
        assertEquals(Message.State.DELIVERED, list.get(1).lastMsgState);
        // Loading also stores the conversations locally for alice.
        assertEquals("Team", db.getConversation(team.convId, "alice").name);
        assertEquals("Hi", db.getConversation(pair.convId, "alice").lastMsg);
    }

    @Test
    public void theOneToOneConversationWithAUser() throws Exception {
        // A group with both users exists too; the lookup must still pick the one-to-one
        // conversation.
        conversation("carol", "Team", true, "carol", "alice", "bob");
        Messaging.Conversation pair = conversation("bob", "", false, "bob", "alice");

        Conversation conversation = call(got -> alice.getConversationWithUser("bob", got));

        assertEquals(pair.convId, conversation.convId);
        assertFalse(conversation.isGroup);
        assertEquals(2, conversation.getParticipants().size());
        assertEquals(Conversation.State.DEFAULT, db.getConversation(pair.convId, "alice").state);
    }

    @Test
    public void conversationInfoUpdatesTheStoredConversation() throws Exception {
        Messaging.Conversation pair = conversation("bob", "", false, "bob", "alice");
        call(alice::loadConversations);
        // Added after the first load, so until the info request this text exists only on the
        // server.
        text(pair, "bob", "News");

        Conversation conversation = call(got -> alice.getConversationFromServer(pair.convId, got));

        assertEquals("News", conversation.lastMsg);
        assertEquals("News", db.getConversation(pair.convId, "alice").lastMsg);
        assertEquals(2, db.getConversation(pair.convId, "alice").unread);
    }

    @Test
    public void aNewerStoredConversationTakesTheServersLocalIdWithItsMessages() throws Exception {
        Messaging.Conversation pair = conversation("bob", "", false, "bob", "alice");
        call(alice::loadConversations);
        this.<List<Message>>call(got -> alice.loadMessages(pair.convId, got));
        Conversation stored = db.getConversation(pair.convId, "alice");
        // The stored copy is made newer than the server's last update, and the server now carries
        // a different local id.
        stored.updateAt = pair.lastUpdate + 1000;
        db.updateConversation(stored);
        pair.localDbId = "local-2";

        List<Conversation> list = call(alice::loadConversations);

        // The newer stored update time is kept, the server's local id is taken, and the one loaded
        // message moves under local-2.
        assertEquals(stored.updateAt, list.get(0).updateAt);
        assertEquals("local-2", list.get(0).getLocalId());
        assertEquals("local-2", db.getConversation(pair.convId, "alice").getLocalId());
        assertEquals(1, DatabaseUtils.longForQuery(db.database, "SELECT COUNT(*) FROM messages WHERE conv_local_id = ?", new String[]{"local-2"}));
    }

    @Test
    public void aNewConversationIsCreatedAndADistinctOneFoundAgain() throws Exception {
        Conversation created = call(got -> alice.createConversation("", List.of("bob"), false, true, got));

        // Server conversation ids start with conv-.
        assertTrue(created.convId.startsWith("conv-"));
        assertEquals(2, created.getParticipants().size());
        // The created conversation is also announced as an INSERT change.
        assertEquals(created, changed(MilatroChange.Type.INSERT));
        assertEquals(Message.Type.CREATE, db.getConversation(created.convId, "alice").getLastMsgType());

        // Creating the same distinct pair again returns the existing one with the same local row
        // and announces it again; the server still holds one conversation.
        Conversation existing = call(got -> alice.createConversation("", List.of("bob"), false, true, got));

        assertEquals(created.convId, existing.convId);
        assertEquals(created.rowId, existing.rowId);
        assertEquals(Conversation.State.DEFAULT, existing.state);
        assertEquals(existing, changed(MilatroChange.Type.INSERT));
        assertEquals(1, messaging.conversations.size());
    }

    @Test
    public void participantsAreRemovedAndRemovingOneselfLeaves() throws Exception {
        Conversation team = call(got -> alice.createConversation("Team", List.of("bob", "carol"), true, false, got));
        changed(MilatroChange.Type.INSERT);

        // Removing carol returns her as a user and leaves two participants in the change, the
        // database and on the server.
        List<User> removed = call(got -> alice.removeParticipants(team.convId, List.of("carol"), got));

        assertEquals("carol", removed.get(0).getUserId());
        assertEquals(2, changed(MilatroChange.Type.UPDATE).getParticipants().size());
        assertEquals(2, db.getConversation(team.convId, "alice").getParticipants().size());
        assertFalse(messaging.conversations.get(team.convId).participants.containsKey("carol"));

        // Removing oneself marks the conversation LEFT instead of shrinking the list.
        this.<List<User>>call(got -> alice.removeParticipants(team.convId, List.of("alice"), got));

        assertEquals(Conversation.State.LEFT, changed(MilatroChange.Type.UPDATE).state);
        assertEquals(Conversation.State.LEFT, db.getConversation(team.convId, "alice").state);
    }

    @Test
    public void messagesAreLoadedWithTheirStatesAndTheNewestIsReportedDelivered() throws Exception {
        Messaging.Conversation pair = conversation("bob", "", false, "bob", "alice");
        text(pair, "alice", "a2");
        text(pair, "bob", "b3");
        text(pair, "bob", "b4");
        text(pair, "alice", "a5");
        text(pair, "alice", "a6");
        // The creation message is 1, then a2 to a6 are 2 to 6 as their names say.
        pair.participants.get("bob").received = 5;
        pair.participants.get("bob").seen = 4;
        pair.participants.get("alice").received = 3;
        pair.participants.get("alice").seen = 3;
        call(alice::loadConversations);

        List<Message> messages = call(got -> alice.loadMessages(pair.convId, got));

        // Index 0 is the creation message, so the texts start at 1.
        assertEquals(List.of("a2", "b3", "b4", "a5", "a6"), texts(messages).subList(1, 6));
        List<Message.State> states = new ArrayList<>();
        for (Message message : messages) {
            states.add(message.getState());
        }
        // Trace: creation and a2 READ since bob saw 4; b3 READ since alice saw 3; b4 DELIVERED; a5
        // DELIVERED since bob received 5; a6 SENT since bob received only 5.
        assertEquals(List.of(Message.State.READ, Message.State.READ, Message.State.READ, Message.State.DELIVERED, Message.State.DELIVERED, Message.State.SENT), states);
        // Index 4 is a5, alice's own.
        assertEquals(Message.MsgType.SEND, messages.get(4).getMsgType());
        assertEquals(Message.State.DELIVERED, db.getMessage(pair.convId, messages.get(3).getId(), "alice", false).getState());
        // After loading, alice's received rises from 3 to 4, the newest message from bob (b4), not
        // to 6.
        long deadline = System.currentTimeMillis() + WAIT * 1000;
        while (pair.participants.get("alice").received != 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(4, pair.participants.get("alice").received);
    }

    @Test
    public void searchedMessagesComeUnstoredAndFetchedOnesStoredInTimeOrder() throws Exception {
        Messaging.Conversation pair = conversation("bob", "", false, "bob", "alice");
        Messaging.Conversation team = conversation("carol", "Team", true, "carol", "alice");
        // Taken before the three texts, so fetching since it returns exactly them.
        long since = team.lastUpdate;
        text(team, "carol", "Lunch?");
        text(pair, "bob", "Lunch at noon");
        text(team, "alice", "Yes");

        List<Message> found = call(got -> alice.searchMessages("lunch", got));

        // Lunch? and Lunch at noon match lunch regardless of case, Yes doesn't; results come in
        // time order.
        assertEquals(List.of("Lunch?", "Lunch at noon"), texts(found));
        assertEquals(Message.State.DELIVERED, found.get(1).getState());
        // Search results are not stored: the found message is absent from the database.
        assertNull(db.getMessage(pair.convId, found.get(1).getId(), "alice", false));

        List<Message> fetched = call(got -> alice.fetchMessagesSince(since, got));

        // Fetched messages span both conversations in time order and are stored.
        assertEquals(List.of("Lunch?", "Lunch at noon", "Yes"), texts(fetched));
        assertEquals(team.convId, fetched.get(2).getConversationId());
        assertEquals(Message.MsgType.SEND, fetched.get(2).getMsgType());
        assertEquals("Lunch at noon", db.getMessage(pair.convId, fetched.get(1).getId(), "alice", false).text);
    }

    @Test
    public void messagesAreDeletedReadAndPinnedWithTheirChanges() throws Exception {
        Messaging.Conversation pair = conversation("bob", "", false, "bob", "alice");
        text(pair, "bob", "hello");
        text(pair, "alice", "oops");
        // alice has seen only the creation message (1); hello is 2 and oops 3.
        pair.participants.get("alice").seen = 1;
        call(alice::loadConversations);
        List<Message> messages = call(got -> alice.loadMessages(pair.convId, got));
        Message hello = messages.get(1);
        Message oops = messages.get(2);

        // With a null listener the read report still goes out: seen rises to 2 and the local
        // message turns READ.
        alice.markAsRead(hello, null);
        assertEquals(pair.convId, changed(MilatroChange.Type.UPDATE).convId);
        assertEquals(2, pair.participants.get("alice").seen);
        assertEquals(Message.State.READ, db.getMessage(pair.convId, hello.getId(), "alice", false).getState());
        assertTrue(alice.pendingMessages.isEmpty());
        Got<Boolean> read = new Got<>();
        // Marking the same message again still succeeds and announces another UPDATE.
        alice.markAsRead(hello, read.status);
        assertTrue(read.value());
        changed(MilatroChange.Type.UPDATE);

        Got<Boolean> pin = new Got<>();
        // Pinning sets pinMsgId in the change and on the server; unpinning clears it to an empty
        // string, also in the database.
        alice.pinMessage(hello, true, pin.status);
        assertTrue(pin.value());
        assertEquals(hello.getId(), changed(MilatroChange.Type.UPDATE).pinMsgId);
        assertEquals(hello.getId(), pair.pinMsgId);
        alice.pinMessage(hello, false, pin.status);
        assertTrue(pin.value());
        assertEquals("", changed(MilatroChange.Type.UPDATE).pinMsgId);
        assertEquals("", db.getConversation(pair.convId, "alice").pinMsgId);

        Got<Boolean> delete = new Got<>();
        alice.deleteMessage(oops, delete.status);
        assertTrue(delete.value());
        // The first change after deleting carries the deleted message, then an UPDATE whose last
        // message falls back to hello.
        MilatroChange change = changes.poll(WAIT, SECONDS);
        assertEquals(oops, change.getObject());
        assertTrue(db.getMessage(pair.convId, oops.getId(), "alice", false).deleted);
        assertEquals("hello", changed(MilatroChange.Type.UPDATE).lastMsg);
        // On the server, index 2 (oops) carries deletedStatus 1.
        assertEquals(1, pair.messages.get(2).getInt("deletedStatus"));
        // Search, load and fetch all still return the deleted message, flagged deleted, instead of
        // dropping it.
        List<Message> found = call(got -> alice.searchMessages("o", got));
        assertEquals(List.of("hello", "oops"), texts(found));
        assertFalse(found.get(0).deleted);
        assertTrue(found.get(1).deleted);
        for (List<Message> list : List.of(call(got -> alice.loadMessages(pair.convId, got)), this.<List<Message>>call(got -> alice.fetchMessagesSince(0, got)))) {
            assertEquals(List.of(false, false, true), List.of(list.get(0).deleted, list.get(1).deleted, list.get(2).deleted));
        }
    }

    @Test
    public void theUnreadConversationsAreCounted() throws Exception {
        conversation("bob", "", false, "bob", "alice");
        Messaging.Conversation team = conversation("carol", "Team", true, "carol", "alice");
        text(team, "carol", "seen");
        team.participants.get("alice").seen = 2;
        conversation("alice", "", false, "alice", "dave");
        conversation("bob", "Club", true, "bob", "alice");

        // Counts bob's pair and Club: alice has seen all of Team and created the one with dave
        // herself.
        assertEquals(Integer.valueOf(2), call(alice::getTotalUnreadConversations));
    }

    @Test
    public void usersInfoIsFetchedAndStored() throws Exception {
        messaging.profiles.put("bob", new JSONObject().put("displayName", "Bob").put("email", "bob@example.com").put("platform", "android"));

        // The unknown id is left out instead of failing the request, and the known profile is
        // stored.
        List<User> users = call(got -> alice.getUsersInfo(List.of("bob", "nobody"), got));

        assertEquals(1, users.size());
        assertEquals("Bob", users.get(0).getName());
        assertEquals("bob@example.com", db.getUser("bob").getEmail());
        assertEquals("android", db.getUser("bob").getPlatform());
    }

    @Test
    public void aTransferredChatReachesTheAgentAndItsChatRequests() throws Exception {
        MilatroClient agent = client("agent");
        BlockingQueue<ChatRequest> transfers = new LinkedBlockingQueue<>();
        agent.setLiveChatEventListener(transfers::add);
        Got<List<ChatRequest>> none = new Got<>();
        // Before any transfer the agent's list is empty and reported as error -3.
        agent.loadChatRequests(none);
        none.error(-3, "No chat request found.");

        // The transfer reaches the agent as a live-chat event, in the loaded requests and in
        // agent.chatRequests.
        messaging.transferChat("conv-9", "cust", "Carol", "alice", "agent");

        ChatRequest pushed = transfers.poll(WAIT, SECONDS);
        assertEquals("conv-9", pushed.convId);
        assertEquals("Carol", pushed.customerName);
        assertEquals("agent", pushed.agentId);
        assertEquals(ChatRequest.RequestType.TRANSFER, pushed.type);
        List<ChatRequest> requests = call(agent::loadChatRequests);
        assertEquals("cust", requests.get(0).customerId);
        assertEquals(ChatRequest.RequestType.TRANSFER, requests.get(0).type);
        assertEquals(ChatRequest.ChannelType.LIVE_CHAT, requests.get(0).channelType);
        assertEquals(pushed.convId, agent.chatRequests.get("conv-9").convId);
    }

    @Test
    public void conversationAndUserLookupsReportWhatFailed() throws Exception {
        // One Got is reused, its errors read in order; the raw CallbackListener casts let it stand
        // in for callbacks of different result types.
        Got<Object> got = new Got<>();
        alice.loadConversations((CallbackListener) got);
        got.error(-3, "No conversation found.");
        alice.getConversationWithUser("bob", (CallbackListener) got);
        got.error(-3, "No conversation found.");
        alice.getConversationFromServer("conv-x", (CallbackListener) got);
        got.error(-3, "No conversation found.");
        // An empty participant list makes creation fail.
        alice.createConversation("", Collections.emptyList(), true, false, (CallbackListener) got);
        got.error(1, "Failed to create a conversation");
        alice.removeParticipants("conv-x", List.of("bob"), (CallbackListener) got);
        got.error(1, "Conversation not found.");
        alice.getUsersInfo(List.of("nobody"), (CallbackListener) got);
        got.error(-3, "No user found");
    }

    @Test
    public void messageListsReportWhatFailed() throws Exception {
        Got<List<Message>> got = new Got<>();
        alice.loadMessages("conv-x", got);
        got.error(1, "Failed to load messages");
        conversation("alice", "", false, "alice", "bob");
        // With a conversation present, nothing is newer than Long.MAX_VALUE, giving -3, while an
        // empty search answers -100.
        alice.fetchMessagesSince(Long.MAX_VALUE, got);
        got.error(-3, "No message found.");
        alice.searchMessages("nothing", got);
        got.error(-100, "No message found.");
    }

    @Test
    public void messageOperationsReportWhatFailed() throws Exception {
        // A message that exists nowhere; each operation reports it with its own code and message.
        Message unknown = new Message();
        unknown.conversationId = "conv-x";
        unknown.id = "msg-x";
        Got<Boolean> got = new Got<>();
        alice.deleteMessage(unknown, got.status);
        got.error(1, "");
        alice.markAsRead(unknown, got.status);
        got.error(-1, "Failed to send a message report.");
        alice.pinMessage(unknown, true, got.status);
        got.error(1, "Message not found.");
        // Inside a real conversation the delete error changes from an empty message to Message not
        // found.
        unknown.conversationId = conversation("alice", "", false, "alice", "bob").convId;
        alice.deleteMessage(unknown, got.status);
        got.error(1, "Message not found.");
    }
}
