/*
 * Sends synthetic touch, key and joystick events through the surface view and checks what reaches
 * the renderer's arrays. Touches are stored by pointer id, player 1's pad state goes to
 * gamepadInfo and player 2's to gamepadInfo2, and after request 41 key events edit the console
 * line. Gamepads come from Robolectric's shadow InputManager and are announced with
 * onInputDeviceAdded.
 */
package com.LorraLor.BlastZone2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputManager;

@RunWith(RobolectricTestRunner.class)
public class InputTest {

	private BlastZone2Activity activity;
	private BlastZone2SurfaceView view;
	private BlastZone2Renderer renderer;

	@Before
	public void start() {
		activity = Play.Start().get();
		view = activity.mGLView;
		renderer = view.mRenderer;
	}

	@Test
	public void twoFingersLandInTheTouchArraysByPointerId() {
		Touch(MotionEvent.ACTION_DOWN, 10, 20);
		// The pointer-index bits mark pointer index 1, id 5, as the one going down, and both
		// pointers' coordinates are sent.
		Touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40);
		assertEquals(2, renderer.TotalTouches);
		// Slots follow the pointer ids 2 and 5, not the pointer indexes 0 and 1.
		assertTrue(renderer.touchesActive[2] && renderer.touchesActive[5]);
		assertEquals(30f, renderer.touchArrayX[5], 0f);

		Touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41);
		assertArrayEquals(new float[]{11, 21, 31, 41}, new float[]{renderer.touchArrayX[2], renderer.touchArrayY[2], renderer.touchArrayX[5], renderer.touchArrayY[5]}, 0f);

		// Pointer 5 lifts at (32, 42): its active flag clears, but its last coordinates are still
		// written, as the y check shows.
		Touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 32, 42);
		assertEquals(1, renderer.TotalTouches);
		assertTrue(renderer.touchesActive[2]);
		assertFalse(renderer.touchesActive[5]);
		assertEquals(42f, renderer.touchArrayY[5], 0f);
		Touch(MotionEvent.ACTION_UP, 12, 22);
		assertEquals(0, renderer.TotalTouches);
		assertFalse(renderer.touchesActive[2]);
	}

	@Test
	public void gamepadsAreFoundSortedAndDriveTheirPlayersButtonsDpadAndStick() {
		ShadowInputManager input = shadowOf(activity.getSystemService(InputManager.class));
		input.addInputDevice(Device(7, InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE));
		input.addInputDevice(Device(8, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD, InputDevice.KEYBOARD_TYPE_ALPHABETIC));
		// Only device 8 is announced, yet the count is 1, so the view checks every device: the
		// joystick counts and the alphabetic keyboard with a d-pad does not.
		view.onInputDeviceAdded(8);
		assertEquals(1, BlastZone2Lib.gamepads);
		// A gamepad with a non-alphabetic keyboard type counts, which brings the total to 2.
		input.addInputDevice(Device(9, InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC));
		view.onInputDeviceAdded(9);
		assertEquals(2, BlastZone2Lib.gamepads);

		// The gamepad sorts ahead of the joystick: it is player 1
		Key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 9);
		Key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 7);
		Key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, 7);
		// The test expects button A at gamepadInfo[2], d-pad up as -255 on player 2's vertical
		// axis at index 1, and Start at index 13.
		assertEquals(1, renderer.gamepadInfo[2]);
		assertEquals(-255, renderer.gamepadInfo2[1]);
		assertEquals(1, renderer.gamepadInfo2[13]);
		Key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 9);
		Key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START, 7);
		assertEquals(0, renderer.gamepadInfo[2]);
		assertEquals(0, renderer.gamepadInfo2[13]);

		Stick(9, 0.5f, -1f);
		// X 0.5 becomes 127 and y -1 becomes -255, so the axis is scaled by 255 and truncated
		// (127.5 gives 127).
		assertArrayEquals(new int[]{127, -255}, new int[]{renderer.gamepadInfo[0], renderer.gamepadInfo[1]});
		Stick(9, 0.05f, 0f);
		// A value of 0.05 falls inside the dead zone and reads as 0 on both axes.
		assertArrayEquals(new int[]{0, 0}, new int[]{renderer.gamepadInfo[0], renderer.gamepadInfo[1]});
		// Player 2 holds the d-pad up: the stick's dead zone leaves it held
		Stick(7, 0f, 0.05f);
		assertEquals(-255, renderer.gamepadInfo2[1]);
	}

	@Test
	public void request41ShowsTheKeyboardAndKeysEditTheConsoleLine() throws Exception {
		InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
		Play.Frames(renderer, 5);
		BlastZone2Lib.requests[41] = 1;
		// The request is read on the next frame, and showSoftKeyboard posts its work to the main
		// thread, so the main looper must idle before the check.
		Play.Frames(renderer, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(keyboard).isSoftInputVisible());

		// Each key is sent as ACTION_UP, with shift only on G, so the line reads "Go 42x" until
		// DEL removes the x.
		for(int key : new int[]{KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_DEL})
			view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0, key == KeyEvent.KEYCODE_G ? KeyEvent.META_SHIFT_ON : 0));
		assertEquals("Go 42", BlastZone2Lib.console.toString());
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// Enter copies the line to consoleLine and hides the keyboard; the hide is posted through
		// runOnUiThread, so the looper idles again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Go 42", BlastZone2Lib.consoleLine);
		assertFalse(shadowOf(keyboard).isSoftInputVisible());

		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back throws away the unfinished "q" and leaves the last entered line in place.
		assertEquals("", BlastZone2Lib.console.toString());
		assertEquals("Go 42", BlastZone2Lib.consoleLine);
	}

	// Fingers 2 and 5, as many as the coordinates name
	private void Touch(int action, float... xy) {
		// One pointer for each x,y pair; the first always gets id 2 and any other gets id 5.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for(int i=0; i<properties.length; i++){
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i == 0 ? 2 : 5;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	private static InputDevice Device(int id, int sources, int keyboardType) {
		return InputDeviceBuilder.newBuilder().setId(id).setSources(sources).setKeyboardType(keyboardType).build();
	}

	private void Key(int action, int code, int deviceId) {
		// The gamepad source and the device id let the view map the key to a player.
		view.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD));
	}

	private void Stick(int deviceId, float x, float y) {
		// X and y go to the first pointer's axes, and the view reads them as the stick of the
		// given device.
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0, 0, 0, 1, 1, deviceId, 0);
		move.setSource(InputDevice.SOURCE_JOYSTICK);
		view.dispatchGenericMotionEvent(move);
	}
}
