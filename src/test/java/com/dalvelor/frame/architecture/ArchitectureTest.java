/*
 * Runs a whole architecture against a local ArchitectureServer and checks what it does. Commands
 * pass down a layer, agency and resource chain, debug text lands in the terminal, a null thread
 * registration leaves the polling threads alone, and log packets reach the server. The server must
 * be running and the client system property set before init, because init reads that property to
 * find the server.
 */
package com.dalvelor.frame.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalvelor.frame.architecture.client.ArchitectureClient;
import com.dalvelor.frame.architecture.server.ArchitectureServer;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.log.LogFramePacketPayload;

import org.junit.Test;

public class ArchitectureTest {

    /**
     * Counts live JVM threads by name, because the architecture's polling thread can only be
     * observed this way.
     */
    private static long polling_threads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("FrameArchitectureThreadHandler.thread")).count();
    }

    @Test(timeout = 60000)
    public void architectureRunsCommandsShowsDebugTextAndSendsItsLog() throws Exception {
        // Port 0 is passed, so the test reads the port actually in use from get_port when it
        // builds the address.
        ArchitectureServer server = new ArchitectureServer(0);
        Thread server_thread = new Thread(server);
        // A daemon thread cannot keep the JVM alive after the test ends.
        server_thread.setDaemon(true);
        server_thread.start();
        System.setProperty(ArchitectureClient.SERVER_PROPERTY, "127.0.0.1:" + server.get_port());
        Architecture architecture = new Architecture();
        try {
            // The property is cleared in finally, so it is needed only during init and cannot leak
            // into other tests.
            architecture.init("farm");
        } finally {
            System.clearProperty(ArchitectureClient.SERVER_PROPERTY);
        }

        FrameLayer layer = new FrameLayer();
        layer.init("reactive");
        architecture.add_layer(layer);
        Agency agency = new Agency();
        agency.init("body");
        layer.add_agency(agency);
        FrameResource legs = new FrameResource() {
            @Override
            public Object invoke_resource_command(String command) {
                // The answer joins the command with the architecture key, so the expected result
                // proves the resource reached the architecture through its agency and layer.
                return command + " in " + get_architecture().get_architecture_key();
            }
        };
        legs.init("legs");
        agency.add_resource(legs);
        // The command is routed by the layer, agency and resource names, giving "walk in farm".
        assertEquals("walk in farm", architecture.invoke_architecture_command("reactive", "body", "legs", "walk"));

        layer.remove_agency(agency);
        // After being removed from its layer, the agency still answers the same architecture
        // instance.
        assertTrue(agency.try_get_architecture() == architecture);

        ArchitectureTerminal terminal = architecture.get_terminal();
        // The add_layer call above wrote this line to the terminal.
        assertTrue(terminal.get_terminal_string().contains("Architecture add_layer (reactive) done."));
        // The leading newline starts a new line, so the last line's index is the count minus one.
        terminal.add_string("\nlast line");
        assertEquals("last line", terminal.get_line(terminal.get_line_count() - 1));

        // An entry without a Java thread leaves the polling threads running. The architecture's
        // own starts on a thread of its own, so it is waited for first.
        while (polling_threads() == 0) {
            Thread.sleep(20);
        }
        long polling = polling_threads();
        architecture.get_thread_handler().register_thread(null);
        // The pause gives any thread that the null entry might stop time to stop before the count
        // is compared.
        Thread.sleep(200);
        assertEquals(polling, polling_threads());

        String message;
        do {
            // Other log packets may come first, so packets are taken until the constructor message
            // appears; a null from the 10-second wait fails at once.
            FramePacket packet = server.take_packet(10000);
            assertNotNull(packet);
            message = ((LogFramePacketPayload) packet.get_payload()).get_message();
        } while (!message.contains("Architecture: constructor complete."));
    }
}
