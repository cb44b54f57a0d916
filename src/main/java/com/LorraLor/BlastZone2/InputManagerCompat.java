package com.LorraLor.BlastZone2;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.view.InputDevice;

import java.util.HashMap;
import java.util.Map;

// Input devices for the game view, backed by the system's InputManager, so that devices and hot-plug are real
public class InputManagerCompat {

	public interface InputDeviceListener extends InputManager.InputDeviceListener {
	}

	public static class Factory {
		public static InputManagerCompat getInputManager(Context context) {
			return new InputManagerCompat((InputManager) context.getSystemService(Context.INPUT_SERVICE));
		}
	}

	private final InputManager mInputManager;
	private final Map<InputDeviceListener, Handler> mListeners = new HashMap<InputDeviceListener, Handler>();

	private InputManagerCompat(InputManager inputManager) {
		mInputManager = inputManager;
	}

	public InputDevice getInputDevice(int id) {
		return mInputManager.getInputDevice(id);
	}

	public int[] getInputDeviceIds() {
		return mInputManager.getInputDeviceIds();
	}

	public void registerInputDeviceListener(InputDeviceListener listener, Handler handler) {
		mListeners.put(listener, handler);
		mInputManager.registerInputDeviceListener(listener, handler);
	}

	// Hot-plug events stop while the game is paused and start again on resume
	public void onPause() {
		for(InputDeviceListener listener : mListeners.keySet())
			mInputManager.unregisterInputDeviceListener(listener);
	}

	public void onResume() {
		for(Map.Entry<InputDeviceListener, Handler> entry : mListeners.entrySet())
			mInputManager.registerInputDeviceListener(entry.getKey(), entry.getValue());
	}
}
