/*
 * Exercises the chat connection against a local ConversationServer started on a system-chosen
 * port. connectTo passes the server address through the aicore.server system property. tearDown
 * clears that property and stops any server the test started. The tests cover login, init,
 * talking, disconnect, refused tokens, unknown users and a port with nothing listening.
 */
package com.dalvelor.futurable.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvelor.futurable.chat.server.ConversationServer;

import java.net.ServerSocket;
import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AICoREConnectionTest {

    private ConversationServer server;

    private AICoREConnection connectTo(int port) {
        // Points the property at the loopback address and the given port before the connection is
        // built with the Robolectric application.
        System.setProperty("aicore.server", "http://127.0.0.1:" + port);
        return new AICoREConnection(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Cleared so that one test's server address does not leak into the next test in the same
        // JVM.
        System.clearProperty("aicore.server");
        // The server stays null in the test that never starts one.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loginInitTalkAndDisconnect() throws Exception {
        // Port 0 lets the system choose a free port, and getPort reports the one chosen.
        server = new ConversationServer(0);
        server.start();
        AICoREConnection connection = connectTo(server.getPort());
        UserInfo user = connection.runLogin("token-1");
        // The id doubles as the failure message, so a wrong id is shown when the check fails.
        assertTrue(user.id, user.id.endsWith("@127.0.0.1"));
        assertTrue(connection.runInit(user));
        // Talking uses only the part of the id before the @.
        String userId = user.id.split("@")[0];
        assertEquals("John heard you say: Hello there", connection.talk(userId, "npc", "John", "Hello there"));
        connection.runDisconnect();
        // A fresh connection must fail to init the same user after the disconnect, which shows the
        // server has dropped it.
        assertFalse(connectTo(server.getPort()).runInit(user));
    }

    @Test
    public void refusedTokensAndUnknownUsers() throws Exception {
        server = new ConversationServer(0);
        server.start();
        AICoREConnection connection = connectTo(server.getPort());
        // An empty token is refused with a null user rather than an exception.
        assertNull(connection.runLogin(""));
        UserInfo stranger = new UserInfo();
        stranger.id = "nobody@127.0.0.1";
        stranger.password = "guess";
        assertFalse(connection.runInit(stranger));
    }

    @Test(timeout = 15000)
    public void noServerGivesAnExecutionException() throws Exception {
        int port;
        // Binds a system-chosen port and closes it at once, leaving a port where nothing is likely
        // to be listening.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try {
            connectTo(port).runLogin("token");
            // Reached only if login returns normally. The expected outcome is an
            // ExecutionException, and the 15-second timeout bounds the wait.
            throw new AssertionError("login without a server returned");
        } catch (ExecutionException expected) {
        }
    }
}
