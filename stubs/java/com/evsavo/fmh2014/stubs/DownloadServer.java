/*
 * Stand-in for the game's download server, which is not rebuilt here: a small HTTP file server over
 * a folder on 127.0.0.1. The URL path is the file's path below the folder; a missing file is a 404.
 * While it runs, the JVM's http.proxyHost / http.proxyPort point the app's HTTP at it, so the URLs
 * in installState stay as they are and no name is resolved.
 */
package com.evsavo.fmh2014.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DownloadServer implements AutoCloseable {

	private final HttpServer server;

	public DownloadServer(File root) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			}
			else {
				byte[] body = Files.readAllBytes(file.toPath());
				// -1 sends Content-Length: 0; a length of 0 would mean a chunked reply
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	@Override
	public void close() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
