/*
 * Drives MainActivity under Robolectric and reads what it sends to Unity. setUp swaps System.out
 * for a UnityMessages stream before building the activity, so each UnitySendMessage line lands in
 * a queue that reply reads with a five-second limit. tearDown restores the stream and clears the
 * server property. The tests cover the NPC reasoners built at creation, offline chat, scripted
 * scenes, the job interview, server chat and disconnect, the connection-failure dialog, and speech
 * input.
 */
package com.dalvelor.giar.lite.futurable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.RecognizerIntent;

import com.dalvelor.futurable.chat.AICoREConnection;
import com.dalvelor.futurable.chat.server.ConversationServer;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tearDown can restore it, and handed to UnityMessages so captured lines still print.
     */
    private final PrintStream out = System.out;
    private UnityMessages unity;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        unity = new UnityMessages(out);
        // Swapped before the activity is built, so any message sent while it starts is caught too.
        System.setOut(unity);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        System.setOut(out);
        System.clearProperty("aicore.server");
    }

    /** The text of the next message to obj, checking its method. */
    private String reply(String method) throws InterruptedException {
        String line = unity.next(5);
        assertNotNull(line);
        // The limit of -1 keeps trailing empty fields, so an empty text still gives parts[2] as
        // "", which the end of a scripted scene relies on.
        String[] parts = line.split("\t", -1);
        assertEquals(line, "obj", parts[0]);
        assertEquals(line, method, parts[1]);
        return parts[2];
    }

    private List<String> talk(String charName, String sentence, int type) throws InterruptedException {
        activity.talkToNPC("obj", charName, sentence, type);
        // Each talk is expected to send exactly two messages to obj: the speaker's name, then the
        // reply.
        return List.of(reply("SetUserName"), reply("TalkBack"));
    }

    @Test
    public void onCreateBuildsTheFiveReasoners() {
        // The reasoners sit in a static map keyed by lower-case NPC name, and each one must have a
        // planner.
        assertEquals(Set.of("john", "gordon", "irene", "worker1", "worker2"), MainActivity.NPC_REASONERS.keySet());
        for (GiAR reasoner : MainActivity.NPC_REASONERS.values()) {
            assertNotNull(reasoner.getPlanner());
        }
        // A problem that doesn't parse leaves no reasoner without a planner.
        GiAR john = MainActivity.NPC_REASONERS.get("john");
        // A parse failure surfaces from the constructor as an IOException, so no reasoner is left
        // half built.
        assertThrows(IOException.class, () -> new GiAR("John", "mcp", john.getDomain(), "(define (problem broken"));
    }

    @Test
    public void offlineChat() throws Exception {
        activity.requestFirstSentence("obj", "John", 0);
        assertEquals("John", reply("SetUserName"));
        assertEquals("Hi.", reply("firstSentence"));
        assertEquals(List.of("John", "My name is John"), talk("John", "what is your name", 0));
        // The time reply is checked by pattern, since its digits depend on the clock.
        assertTrue(talk("John", "What time is it?", 0).get(1).matches("It's \\d\\d:\\d\\d"));
        assertEquals(List.of("John", "Sorry, I can't understand you."), talk("John", "Where is the moon?", 0));
        // Empty input gets its own reply, distinct from the one for a sentence that isn't
        // understood.
        assertEquals(List.of("John", "Execuse me?"), talk("John", "", 0));
    }

    @Test
    public void scriptedScenesRunToTheirEnd() throws Exception {
        // Indexed by scene type, and only entries 1 and 3 are used. The loop makes lines[type] - 1
        // talks after the first sentence: 11 for type 1 and 6 for type 3.
        int[] lines = { 0, 12, 0, 7 };
        for (int type : new int[] { 1, 3 }) {
            activity.requestFirstSentence("obj", "Tony", type);
            assertEquals(type == 1 ? "AIME" : "Guide", reply("SetUserName"));
            reply("firstSentence");
            List<String> last = null;
            for (int i = 1; i < lines[type]; i++) {
                last = talk("", "", type);
            }
            assertEquals(type == 1 ? List.of("AIME", ",,,") : List.of("Guide", "It is done. Welcome and have a good time in Summer City."), last);
            // One more talk past the end of a scene gives an empty name and an empty text.
            assertEquals(List.of("", ""), talk("", "", type));
        }
    }

    @Test
    public void interviewEndsWithTheClosingLines() throws Exception {
        activity.requestFirstSentence("obj", "Charles", 2);
        assertEquals("Charles", reply("SetUserName"));
        assertEquals("Hi there. I got a call from the Visitor Center about your job search.", reply("firstSentence"));
        assertEquals("Why do you want to work here?", talk("Charles", "Hello", 2).get(1));
        assertEquals("Have you ever worked on a farm?", talk("Charles", "I like farms.", 2).get(1));
        assertEquals("Do you have a car?", talk("Charles", "No, I didn't.", 2).get(1));
        assertEquals("Are you available to work on a full-time basis?", talk("Charles", "Yes", 2).get(1));
        assertEquals("Do you do some exercise?", talk("Charles", "No", 2).get(1));
        // The trailing CRLF must not stop the last answer counting as yes. With no farm, car yes,
        // full-time no and exercise yes, the reply matches the one in InterviewTest.
        assertEquals(List.of("Charles", "I will hire you even though you have no experience at all."), talk("Charles", "Yes\r\n", 2));
        // One more talk after the verdict gives the closing line.
        assertEquals("You will have my full support to help you improve. Your cooperation will be needed.", talk("Charles", "", 2).get(1));
    }

    @Test
    public void serverChatAndDisconnect() throws Exception {
        ConversationServer server = new ConversationServer(0);
        server.start();
        try {
            System.setProperty("aicore.server", "http://127.0.0.1:" + server.getPort());
            activity.loginWithIdToken("token");
            assertEquals(List.of("John", "John heard you say: Good morning"), talk("John", "Good morning", 0));
            // Pausing, stopping and destroying the activity is expected to end the server session.
            controller.pause().stop().destroy();
            // The session's user ("player1") is forgotten, so the server refuses to talk.
            try {
                // The failure is expected as an ExecutionException from talk.
                new AICoREConnection(RuntimeEnvironment.getApplication()).talk("player1", "obj", "John", "Hello");
                throw new AssertionError("the server still knows the user");
            } catch (ExecutionException expected) {
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRefusedOrUnreachedLoginOffersOfflinePlay() throws Exception {
        ConversationServer server = new ConversationServer(0);
        server.start();
        try {
            System.setProperty("aicore.server", "http://127.0.0.1:" + server.getPort());
            activity.setConvCore(true);
            // An empty token is refused by the server, as AICoREConnectionTest shows, so the
            // failure dialog appears.
            activity.loginWithIdToken("");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Connection Failure", shadowOf(dialog).getTitle().toString());
            // The positive button chooses offline play. Idling the main looper runs the click's
            // posted work before the next talk.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("John", "My name is John"), talk("John", "What is your name?", 0));
        } finally {
            server.stop();
        }
        // A server that can't be reached is offered the same way.
        activity.loginWithIdToken("tok-evening-shift");
        AlertDialog unreached = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(unreached.isShowing());
        assertEquals("Connection Failure", shadowOf(unreached).getTitle().toString());
    }

    @Test
    public void endGameFinishesTheActivity() {
        activity.showConErrorDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is labelled End Game, and clicking it must leave the activity
        // finishing.
        assertEquals("End Game", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void speechInputGoesToUnity() throws Exception {
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a recognizer activity for the speech intent so that requestSR has something to
        // start.
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(recognizer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(recognizer, filter);
        // With activity checking on, Robolectric throws when no activity resolves an intent, as it
        // does in the toast test below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        activity.requestSR("obj");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(List.of("hello farm", "yellow farm")));
        // Of the two results, only the first must reach Unity.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals("hello farm", reply("setTextBarSR"));
    }

    @Test
    public void speechInputWithoutARecognizerShowsAToast() {
        // No recognizer is registered here, so requestSR is expected to fall back to a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.requestSR("obj");
        assertEquals("Your device doesn't support Speech to Text", ShadowToast.getTextOfLatestToast());
    }
}
