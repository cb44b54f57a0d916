/*
 * Checks that each drawn frame adds exactly one to the engine's step, frame and explosion
 * counters, and that request 40 makes a frame take longer.
 */
package com.LorraLor.BlastZone2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameLoopTest {

	@Test
	public void eachFrameStepsRendersAndUpdatesParticlesAndRequest40CapsTheRate() throws Exception {
		BlastZone2Renderer renderer = Play.Start().get().mGLView.mRenderer;
		Play.Frames(renderer, 5);
		// The counters are read only after five warm-up frames, so the deltas below cover steady
		// frames and not start-up.
		int steps = BlastZone2Lib.steps, frames = BlastZone2Lib.frames, explosions = BlastZone2Lib.explosions;
		Play.Frames(renderer, 3);
		assertEquals(steps + 3, BlastZone2Lib.steps);
		assertEquals(frames + 3, BlastZone2Lib.frames);
		assertEquals(explosions + 3, BlastZone2Lib.explosions);

		long uncapped = TimeFrame(renderer);
		BlastZone2Lib.requests[40] = 2;
		// One frame is drawn after setting the request before timing starts, so the timed frame
		// runs with the request already read.
		Play.Frames(renderer, 1);
		long capped = TimeFrame(renderer);
		// The capped frame has to take more than four times the uncapped frame; the message gives
		// both times when it fails.
		assertTrue(capped + " ns capped, " + uncapped + " ns uncapped", capped > 4 * uncapped);
	}

	private static long TimeFrame(BlastZone2Renderer renderer) throws Exception {
		long start = System.nanoTime();
		Play.Frames(renderer, 1);
		return System.nanoTime() - start;
	}
}
