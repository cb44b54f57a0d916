package com.LorraLor.BlastZone2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

// The start: Robolectric hosts the activity, and this class plays the part of GLSurfaceView's GL thread,
// which Robolectric does not run: surface created, surface changed, then frames
@RunWith(RobolectricTestRunner.class)
public class Play {

	// Launches the activity and hands its renderer a 1280x720 surface
	static ActivityController<BlastZone2Activity> Start() {
		// The engine's fields are static and would otherwise carry over from the last test.
		ClearEngine();
		ActivityController<BlastZone2Activity> controller = Robolectric.buildActivity(BlastZone2Activity.class).setup();
		controller.get().mGLView.mRenderer.onSurfaceCreated(null, null);
		// Called in the order GLSurfaceView uses, created then changed. The engine's init receives
		// 1280x720.
		controller.get().mGLView.mRenderer.onSurfaceChanged(null, 1280, 720);
		return controller;
	}

	// Draws frames, each followed by its update threads
	static void Frames(BlastZone2Renderer renderer, int count) throws Exception {
		for(int i=0; i<count; i++){
			renderer.onDrawFrame(null);
			// Each future is awaited so the test sees the frame's updates finished. A null future
			// has not started yet.
			for(Future<?> update : Arrays.asList(renderer.mainUpdateFuture, renderer.btSendPacketFuture, renderer.btRecvPacketFuture, renderer.particleFuture))
				if(update != null)
					update.get();
		}
	}

	// Waits up to 10 s for what another thread is to do
	static void Await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Gives up silently after 10 s. The caller's assertion reports the failure.
		while(!done.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	// The engine stand-in's records start empty for each run
	static void ClearEngine() {
		Arrays.fill(BlastZone2Lib.requests, 0);
		// -1 is the no-request value for board and score, the same as at class load.
		BlastZone2Lib.requests[36] = BlastZone2Lib.requests[37] = -1;
		BlastZone2Lib.outgoing.clear();
		BlastZone2Lib.received.clear();
		BlastZone2Lib.console.setLength(0);
		BlastZone2Lib.textures = null;
		BlastZone2Lib.surfaces = BlastZone2Lib.width = BlastZone2Lib.height = BlastZone2Lib.steps = BlastZone2Lib.frames = 0;
		BlastZone2Lib.explosions = BlastZone2Lib.pauses = 0;
		// -1 tells "never told" apart from zero gamepads found.
		BlastZone2Lib.gamepads = -1;
		BlastZone2Lib.uploadReturn = BlastZone2Lib.getReturn = BlastZone2Lib.consoleLine = null;
	}

	@Test
	public void play() throws Exception {
		BlastZone2Activity activity = Start().get();
		// 60 frames, well past the full load at the fifth.
		Frames(activity.mGLView.mRenderer, 60);
		int filled = 0;
		for(int texture : BlastZone2Lib.textures)
			if(texture != 0)
				filled++;
		System.out.println("BlastZone2 started: " + filled + " textures handed to the engine, init " + BlastZone2Lib.width + "x"
				+ BlastZone2Lib.height + ", " + BlastZone2Lib.frames + " frames rendered, sounds " + (ReflectionHelpers.<Boolean>getField(activity.mGLView.mRenderer, "SoundsLoaded") ? "loaded" : "missing"));
	}
}
