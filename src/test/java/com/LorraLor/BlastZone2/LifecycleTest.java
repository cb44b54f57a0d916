/*
 * Checks that pausing stops frames and counts one engine pause, that resume finds gamepads both at
 * once and later on, and that request 38 moves the task to the back.
 */
package com.LorraLor.BlastZone2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputManager;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	@Test
	public void pauseStopsTheFramesAndResumeLooksForGamepadsNowAndAfterTwoSeconds() throws Exception {
		ActivityController<BlastZone2Activity> controller = Play.Start();
		BlastZone2Renderer renderer = controller.get().mGLView.mRenderer;
		Play.Frames(renderer, 6);

		controller.pause();
		assertEquals(1, BlastZone2Lib.pauses);
		int steps = BlastZone2Lib.steps, frames = BlastZone2Lib.frames;
		// Frames drawn while paused must leave both the step counter and the frame counter
		// unchanged.
		Play.Frames(renderer, 2);
		assertEquals(steps, BlastZone2Lib.steps);
		assertEquals(frames, BlastZone2Lib.frames);

		ShadowInputManager input = shadowOf(controller.get().getSystemService(InputManager.class));
		// Device 3 is added while paused and never announced; the count of 1 right after resume
		// shows that resume scans the devices itself.
		input.addInputDevice(InputDeviceBuilder.newBuilder().setId(3).setSources(InputDevice.SOURCE_GAMEPAD).build());
		controller.resume();
		assertEquals(1, BlastZone2Lib.gamepads);
		Play.Frames(renderer, 1);
		assertEquals(frames + 1, BlastZone2Lib.frames);

		// Device 4 is not announced either, so the count can reach 2 only through the later
		// rescan; Await allows up to 10 s for it.
		input.addInputDevice(InputDeviceBuilder.newBuilder().setId(4).setSources(InputDevice.SOURCE_JOYSTICK).build());
		Play.Await(() -> BlastZone2Lib.gamepads == 2);
		assertEquals(2, BlastZone2Lib.gamepads);
	}

	@Test
	public void request38MovesTheGameToTheBack() throws Exception {
		BlastZone2Activity activity = Play.Start().get();
		Play.Frames(activity.mGLView.mRenderer, 5);
		// The request takes effect on the next frame.
		BlastZone2Lib.requests[38] = 1;
		Play.Frames(activity.mGLView.mRenderer, 1);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}
}
