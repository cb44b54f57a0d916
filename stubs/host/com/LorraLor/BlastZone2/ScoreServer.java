/*
 * Leaderboard server stand-in: the game's score server (scores.example) can't be had here. This plain HTTP
 * server keeps the scores of each category on this machine, and the JVM's proxy setting points the
 * renderer's requests at it.
 */
package com.LorraLor.BlastZone2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

	private final HttpServer server;
	private final Map<String, List<String[]>> boards = new HashMap<String, List<String[]>>();

	// Every score submission that arrived: name, score, category and key
	public final List<Map<String, String>> submissions = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	// Starts on a free port of this machine and points the JVM's HTTP proxy at it
	public ScoreServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/leaderboards/new_score.php", exchange -> {
			Map<String, String> query = ReadQuery(exchange);
			submissions.add(query);
			List<String[]> board = Board(query.get("category"));
			String[] entry = {query.get("name"), query.get("score")};
			synchronized(board){
				board.add(entry);
				board.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
				Reply(exchange, (board.indexOf(entry) + 1) + "\n");
			}
		});
		server.createContext("/leaderboards/get_score_raw.php", exchange -> {
			List<String[]> board = Board(ReadQuery(exchange).get("category"));
			StringBuilder scores = new StringBuilder();
			synchronized(board){
				for(String[] entry : board)
					scores.append(entry[0]).append(' ').append(entry[1]).append('\n');
			}
			Reply(exchange, scores.toString());
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized List<String[]> Board(String category) {
		return boards.computeIfAbsent(category, c -> new ArrayList<String[]>());
	}

	private static Map<String, String> ReadQuery(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for(String pair : exchange.getRequestURI().getRawQuery().split("&")){
			String[] parts = pair.split("=", 2);
			query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
		}
		return query;
	}

	private static void Reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try(OutputStream out = exchange.getResponseBody()){
			out.write(bytes);
		}
	}
}
