package com.dalvelor.giar.lite.futurable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The NPC threads never end and the pool has one per NPC, so the NPCs' whole life is one test.
 */
@RunWith(RobolectricTestRunner.class)
public class NpcLifeTest {

    static String percept(String npc, String vp) {
        return percept(npc, "", vp);
    }

    static String percept(String npc, String carries, String vp) {
        String self = "{\"object-name\":\"" + npc + "\",\"position\":\"-180.5,0.0,-90.2\",\"health\":\"100\",\"iq\":\"5\",\"sq\":\"5\","
                + "\"uq\":\"5.0\",\"money\":\"20.0\",\"hunger\":\"10\",\"strength\":\"50.0\",\"tired\":\"10\",\"carries\":\"" + carries + "\"}";
        return "{\"gametime\":\"480\",\"self\":" + quote(self) + ",\"vp\":" + quote(vp) + ",\"hp\":\"[]\"}";
    }

    static String quote(String json) {
        return "\"" + json.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static final String BOX1_WITH_TOOL1 = "[{\"object-type\":\"box\",\"object-name\":\"Box1\",\"position\":\"-181.0,0.0,-91.0\",\"isOpen\":\"true\","
            + "\"isEmpty\":\"false\",\"contains\":\"Tool1\",\"amountOfCorn\":\"3\",\"held-by\":\"\",\"used-by\":\"\"},"
            + "{\"object-type\":\"tool\",\"object-name\":\"Tool1\",\"position\":\"-181.0,0.0,-91.0\",\"held-by\":\"\",\"containedBy\":\"Box1\"}]";

    /** Box1 open and empty; Tool1 held by holder, or on the ground where holder is empty. */
    static String box1AndTool1(String holder) {
        return "[{\"object-type\":\"box\",\"object-name\":\"Box1\",\"position\":\"-181.0,0.0,-91.0\",\"isOpen\":\"true\","
                + "\"isEmpty\":\"true\",\"contains\":\"\",\"amountOfCorn\":\"3\",\"held-by\":\"\",\"used-by\":\"\"},"
                + "{\"object-type\":\"tool\",\"object-name\":\"Tool1\",\"position\":\"-180.6,0.0,-90.3\",\"held-by\":\"" + holder + "\",\"containedBy\":\"\"}]";
    }

    private static String poi(int idx) {
        return "move-to " + MainActivity.FARM_POIS.get(idx).getFirst() + " " + MainActivity.FARM_POIS.get(idx).getSecond();
    }

    /**
     * Sends John's percept up to three times until the expected command comes, and returns the last command.
     * MCP moves on with another action when it finds no plan within the step GiAR gives it.
     */
    private static String commandFor(MainActivity activity, UnityMessages unity, String percept, String expected) throws InterruptedException {
        String command = "";
        for (int i = 0; i < 3 && !command.equals(expected); i++) {
            activity.addPercept("John", percept);
            command = unity.nextFor("John", 30).split("\t")[2];
        }
        return command;
    }

    @Test(timeout = 180000)
    public void npcsPlanActAndSearch() throws Exception {
        PrintStream out = System.out;
        UnityMessages unity = new UnityMessages(out);
        System.setOut(unity);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.addPercept("", percept("John", "Tool1", box1AndTool1("John")));
            Set<String> acting = new HashSet<String>();
            for (int i = 0; i < 5; i++) {
                String line = unity.next(30);
                assertNotNull("only " + acting + " acted", line);
                assertEquals(line, "receiveAction", line.split("\t")[1]);
                acting.add(line.split("\t")[0]);
            }
            assertEquals(Set.of("John", "Gordon", "Irene", "Worker1", "Worker2"), acting);

            // John's hands are empty now and Tool1 lies beside him.
            assertEquals("pick-up-tool Tool1", commandFor(activity, unity, percept("John", box1AndTool1("")), "pick-up-tool Tool1"));

            // John holds Tool1 again; Box1 should be in sight but is not: John searches the farm's points,
            // starting at the one nearest to where he believed his box to be.
            assertEquals(poi(5), commandFor(activity, unity, percept("John", "Tool1", "[]"), poi(5)));
            assertEquals(poi(6), commandFor(activity, unity, percept("John", "Tool1", "[]"), poi(6)));
            activity.addPercept("John", percept("John", BOX1_WITH_TOOL1));
            assertFalse(unity.nextFor("John", 30).split("\t")[2].equals(poi(7)));
        } finally {
            System.setOut(out);
        }
    }
}
