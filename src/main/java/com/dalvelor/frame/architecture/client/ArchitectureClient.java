package com.dalvelor.frame.architecture.client;

import com.dalvelor.frame.architecture.Architecture;
import com.dalvelor.frame.architecture.ArchitectureException;
import com.dalvelor.frame.packet.FrameOutputStream;
import com.dalvelor.frame.packet.FramePacket;

import java.io.IOException;
import java.net.Socket;

/**
 * The architecture's connection to its server. Packets go to the server named by the system
 * property frame.architecture.server, as host:port; the connection is opened on the first packet.
 * With no server set, or none that answers, write_packet throws ArchitectureException and the
 * caller keeps the packet. It never logs through the architecture, since its log is sent here.
 */
public class ArchitectureClient
{
	public static final String SERVER_PROPERTY = "frame.architecture.server";

	Architecture architecture;
	String server;
	Socket socket;
	FrameOutputStream output_stream;

	public ArchitectureClient(Architecture architecture)
	{
		this.architecture = architecture;
		this.server = System.getProperty(SERVER_PROPERTY);
	}

	public synchronized void write_packet(FramePacket packet) throws ArchitectureException
	{
		if (server == null) { throw new ArchitectureException("no architecture server set (" + SERVER_PROPERTY + ")"); }
		try
		{
			if (output_stream == null)
			{
				int colon = server.lastIndexOf(':');
				socket = new Socket(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
				output_stream = new FrameOutputStream(socket.getOutputStream());
			}
			packet.write_to_stream(output_stream);
		}
		catch (IOException | IllegalArgumentException | IndexOutOfBoundsException e)
		{
			// The next packet tries a new connection.
			output_stream = null;
			try { if (socket != null) { socket.close(); } } catch (IOException ignored) { }
			throw new ArchitectureException("cannot write to architecture server (" + server + ")", e);
		}
	}
}
