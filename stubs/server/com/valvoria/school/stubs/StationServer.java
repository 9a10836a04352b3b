// Stand-in for the podcast host and the SHOUTCAST station, which can't be reached here: serves the
// files of stubs/server/www (feed, episodes, .pls playlists, streams, /7.html) on localhost only.
package com.valvoria.school.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StationServer
{
	public static final int DEFAULT_PORT = 8765;

	private final int port;
	private final File root;
	private HttpServer server;

	/** Port and folder from the system properties station.port and station.www. */
	public StationServer()
	{
		this(Integer.getInteger("station.port", DEFAULT_PORT), new File(System.getProperty("station.www", "stubs/server/www")));
	}

	public StationServer(int port, File root)
	{
		this.port = port;
		this.root = root;
	}

	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				serve(exchange);
			}
		});
		server.start();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		try
		{
			if (!"GET".equals(exchange.getRequestMethod()))
			{
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			String path = exchange.getRequestURI().getPath();
			File base = root.getCanonicalFile();
			File file = new File(base, path).getCanonicalFile();
			if (!file.toPath().startsWith(base.toPath()) || !file.isFile())
			{
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			// A stream file here is sent whole with a fixed length and then ends, unlike a live
			// SHOUTCAST stream, which keeps sending audio.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		finally
		{
			exchange.close();
		}
	}

	static String contentType(String name)
	{
		if (name.endsWith(".xml"))
			return "application/rss+xml";
		if (name.endsWith(".pls"))
			return "audio/x-scpls";
		if (name.endsWith(".html"))
			return "text/html";
		if (name.endsWith(".mp3") || !name.contains("."))
			return "audio/mpeg"; // episodes and the extension-less streams
		return "application/octet-stream";
	}

	public static void main(String[] args) throws Exception
	{
		StationServer server = args.length == 0 ? new StationServer()
				: new StationServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server/www"));
		server.start();
		System.out.println("StationServer: serving " + server.root.getAbsolutePath() + " on http://localhost:" + server.port + "/");
		Thread.currentThread().join();
	}
}
