/*
 * Submits and fetches leaderboard scores against ScoreServer, which records each submission's
 * query, through engine request slots 36 (board) and 37 (score). The results arrive on other
 * threads in uploadReturn and getReturn, so each check waits for them.
 */
package com.LorraLor.BlastZone2;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

	private ScoreServer server;
	private BlastZone2Renderer renderer;

	@Before
	public void start() throws Exception {
		server = new ScoreServer();
		renderer = Play.Start().get().mGLView.mRenderer;
		Play.Frames(renderer, 5);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aSubmittedScoreReachesTheServerSignedAndItsRankComesBackAndNoRequestSendsNothing() throws Exception {
		BlastZone2Lib.lbName = "Ace Pilot";
		// Only 37 is set, and ClearEngine leaves 36 at -1, so these two frames must send nothing;
		// the one recorded submission below proves it.
		BlastZone2Lib.requests[37] = 900;
		Play.Frames(renderer, 2);

		assertEquals("1", Submit(2, 500));
		assertEquals(1, server.submissions.size());
		Map<String, String> query = server.submissions.get(0);
		assertEquals("Ace Pilot", query.get("name"));
		assertEquals("500", query.get("score"));
		// Board 2 goes out as category 102.
		assertEquals("102", query.get("category"));
		// The key is the MD5 of name, score, category and a fixed suffix joined together, written
		// as 32 lowercase hex digits with leading zeros kept.
		byte[] md5 = MessageDigest.getInstance("MD5").digest("Ace Pilot500102LEADERBOARD_SALT_PLACEHOLDER".getBytes("UTF-8"));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), query.get("key"));
	}

	@Test
	public void aFetchReturnsTheBoardsScoresBestFirst() throws Exception {
		BlastZone2Lib.lbName = "Ace";
		assertEquals("1", Submit(0, 300));
		BlastZone2Lib.lbName = "Bob";
		assertEquals("1", Submit(0, 700));
		assertEquals("1", Submit(1, 100));

		BlastZone2Lib.requests[36] = 0;
		Play.Frames(renderer, 1);
		Play.Await(() -> BlastZone2Lib.getReturn != null);
		// Only board 0 is listed, best first: Bob's 700 comes ahead of Ace's 300, and Bob's
		// board-1 score is left out.
		assertEquals("Bob 700\nAce 300\n", BlastZone2Lib.getReturn.replace(System.lineSeparator(), "\n"));
	}

	// Board and score through the engine's requests; answers the rank that comes back
	private String Submit(int board, int score) throws Exception {
		// It is cleared first, so Await waits for this submission's answer and not the previous
		// one.
		BlastZone2Lib.uploadReturn = null;
		BlastZone2Lib.requests[36] = board;
		BlastZone2Lib.requests[37] = score;
		Play.Frames(renderer, 1);
		Play.Await(() -> BlastZone2Lib.uploadReturn != null);
		return BlastZone2Lib.uploadReturn.trim();
	}
}
