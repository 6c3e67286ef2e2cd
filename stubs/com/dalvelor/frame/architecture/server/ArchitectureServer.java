package com.dalvelor.frame.architecture.server;

import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FrameStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the architecture server, which commands agents and is not rebuilt here. It listens
 * on 127.0.0.1, accepts each ArchitectureClient's connection, reads its packets with the library's
 * own reader and prints each one.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=com.dalvelor.frame.architecture.server.ArchitectureServer -Dexec.args=7070
 */
public class ArchitectureServer implements Runnable
{
	final ServerSocket server_socket;
	final BlockingQueue<FramePacket> packets = new LinkedBlockingQueue<FramePacket>();

	/** Port 0 takes a free port. */
	public ArchitectureServer(int port) throws IOException
	{
		server_socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int get_port() { return server_socket.getLocalPort(); }

	/** The next packet received, or null after the timeout. */
	public FramePacket take_packet(long timeout_milliseconds) throws InterruptedException
	{
		return packets.poll(timeout_milliseconds, TimeUnit.MILLISECONDS);
	}

	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				Socket socket = server_socket.accept();
				Thread connection = new Thread(() -> read_packets(socket), "ArchitectureServer-connection");
				connection.setDaemon(true);
				connection.start();
			}
		}
		catch (IOException e) { System.out.println("ArchitectureServer stopped: " + e); }
	}

	void read_packets(Socket socket)
	{
		FrameStream stream = new FrameStream();
		byte[] buffer = new byte[4096];
		try (InputStream in = socket.getInputStream())
		{
			for (int count; (count = in.read(buffer)) > 0; )
			{
				stream.write(buffer, 0, count);
				for (FramePacket packet; (packet = FramePacket.try_read_from_stream(stream)) != null; )
				{
					System.out.println("ArchitectureServer received " + packet);
					packets.add(packet);
				}
			}
		}
		catch (IOException e) { System.out.println("ArchitectureServer connection closed: " + e); }
	}

	public static void main(String[] args) throws IOException
	{
		ArchitectureServer server = new ArchitectureServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("ArchitectureServer listening on 127.0.0.1:" + server.get_port());
		server.run();
	}
}
