/*
 * Hosts an OpenGL ES 2.0 renderer and turns touch, game controller and keyboard input into state
 * that the renderer reads, or into calls on BlastZone2Lib. Touch handlers write per-pointer
 * coordinates and active flags straight into the renderer's public arrays. Controller detection
 * lists the input devices, sorts them by kind, and treats slots 0 and 1 as players 1 and 2. Motion
 * and key events from those two devices then write axis and button values into gamepadInfo and
 * gamepadInfo2, while key releases from other sources go to the console functions. Detection
 * reports zero controllers until SetGenericGamepad(true) has been called, and it runs again on
 * resume, two seconds after resume, and on any device change.
 */
package com.LorraLor.BlastZone2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

class BlastZone2SurfaceView extends GLSurfaceView implements InputManagerCompat.InputDeviceListener
{
    /**
     * Saved for the renderer, and later cast to BlastZone2Activity when Enter is released in
     * onKeyUp, so that path needs the view to be created by that activity.
     */
    private Context			mContext;
    /**
     * Source of device ids and device details for detection; this view is registered on it as the
     * listener for device add, change and remove callbacks.
     */
    private final InputManagerCompat mInputManager;
    /**
     * Gate for DetectGamepads: while false, detection reports zero generic controllers and leaves
     * gamepadIds and gamepadTypes as they were.
     */
    private boolean gamepadEnabled = false;
    /**
     * D-pad held flags, set in onKeyDown and cleared in onKeyUp: indices 0-3 are player 1's up,
     * down, left and right, and 4-7 are the same for player 2. onGenericMotionEvent reads them so
     * that a centred stick does not zero the axes while a d-pad direction is held.
     */
    private boolean[] gamepadDirections = {false, false, false, false, false, false, false, false};
    /**
     * Number of non-mouse devices in slots 0 and 1, so 0 to 2, as last counted by DetectGamepads.
     */
    private int gamepadsGenericFound = 0;
    /**
     * Combined with the generic count in the value sent to BlastZone2Lib.setGamepad.
     */
    private boolean gamepadMogaFound = false;
    /**
     * Ten device slots, with -1 meaning empty, replaced as a whole by getGameControllerIds. Slot 0
     * holds player 1's device and slot 1 holds player 2's; input events are matched to a player
     * only by comparing ids with these two slots.
     */
    private int[] gamepadIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Parallel to gamepadIds and sorted in ascending order, so gamepads and joysticks come before
     * d-pad keyboards and mice.
     */
    private int[] gamepadTypes = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}; // type: 1 gamepad, 2 joystick, 3 dpad keyboard, 4 mouse
    private static final boolean gpDebug = false;

    //Keeps track of the Renderer class so that we can access it from other methods if needed
    public BlastZone2Renderer mRenderer;
	
    public BlastZone2SurfaceView(Context context, boolean isDemo) {   
    	//Initializes the super class
        super(context);
       
        //Keeps track of the context so that we can pass it along as needed
        mContext = context;
        
        // The renderer gets the context and demo flag before setRenderer attaches it, so it
        // already holds them when the GL thread starts calling it.
        mRenderer = new BlastZone2Renderer();
        
        //Passes along a context and the config flag to the renderer class
        mRenderer.PassInContext(mContext, isDemo);
       
        
        //Sets the underlying surface as the primary focus for input to the system
        this.setFocusable(true);
        // Lets the view hold focus in touch mode as well, which onKeyDown and onKeyUp need in
        // order to receive key events.
        this.setFocusableInTouchMode(true);
        
        // Created here rather than in a field initialiser because it needs the view's context.
        mInputManager = InputManagerCompat.Factory.getInputManager(this.getContext());
        // After this call, each device add, change or removal reruns the full DetectGamepads pass.
        mInputManager.registerInputDeviceListener(this, null);
        
        //Use OpenGL ES 2.0
       	this.setEGLContextClientVersion(2);
       	//Passes the above renderer defined to the basic surface
		this.setRenderer(mRenderer);
		//Keep the EGL context when the surface is paused
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			// setPreserveEGLContextOnPause exists from API 11, which is why the check is for
			// versions above GINGERBREAD_MR1 (API 10).
			this.setPreserveEGLContextOnPause(true);
		}
		//Tell the surface to redraw continuously
		this.setRenderMode(RENDERMODE_CONTINUOUSLY);
    }
		
    /**
     * Only stores the flag; it takes effect at the next DetectGamepads call, for example on
     * resume.
     */
    public void SetGenericGamepad(boolean configValue) {
    	gamepadEnabled = configValue;
    }

    /**
     * The gamepadMogaFound flag adds one to the count only while there are fewer than two generic
     * controllers. For example, 1 generic with gamepadMogaFound sends 2, 2 generic with it still
     * sends 2, 0 with it sends 1, and without it the count is sent unchanged.
     */
    public void SetGenericGamepadFound(int numFound) {
    	gamepadsGenericFound = numFound;
    	BlastZone2Lib.setGamepad(gamepadMogaFound && gamepadsGenericFound < 2 ? gamepadsGenericFound + 1 : gamepadsGenericFound);
    }

    /**
     * Uses the same formula as SetGenericGamepadFound, so whichever setter runs last sends the
     * combination of both current values.
     */
    public void SetMogaGamepadFound(boolean mogaFound) {
    	gamepadMogaFound = mogaFound;
    	BlastZone2Lib.setGamepad(gamepadMogaFound && gamepadsGenericFound < 2 ? gamepadsGenericFound + 1 : gamepadsGenericFound);
    }

    /**
     * Returns the generic count only, without the gamepadMogaFound adjustment.
     */
    public int GetGenericGamepadsFound() {
    	return gamepadsGenericFound;
    }

    @Override
    public void onPause(){
    	//Pauses the render thread, then passes the pause event along to the renderer and the input manager
		super.onPause();
		// Runs after super.onPause, so the GL thread has already been paused when the renderer
		// hears of it.
		mRenderer.onPause();
       	mInputManager.onPause();
    }
    
	@Override
	public void onResume(){
		//Passes the resume event along to the render thread and the input manager, then looks for gamepads again
		mRenderer.onResume();
		// The renderer is told first, before the superclass restarts the GL thread.
		super.onResume();
       	mInputManager.onResume();
       	// Detects controllers at once, then again 2000 ms later. The delayed call runs on the
       	// Timer's own thread, and each resume creates a new Timer.
       	DetectGamepads();
		new Timer().schedule( 
				new TimerTask() {
					@Override
					public void run() {
						DetectGamepads();
					}
				}, 
				2000 
		);
	}
	
	//This allows the UI thread to pass in an audio manager and set of sound pool sounds that we can then pass off to the render class
	public void PassInAudioManager(AudioManager audio, SoundPool sounds, int[] soundArray, MediaPlayer mp)
	{
		// Forwarded unchanged; this view keeps no reference to the audio objects.
		mRenderer.SoundsAreReady(audio, sounds, soundArray, mp);
	}
	
	/**
	 * Always returns true, so every touch event is consumed here. The renderer's arrays are
	 * indexed by pointer id, so they must be longer than any pointer id the system hands out.
	 */
	@Override public boolean onTouchEvent(MotionEvent e) {
		//Basic input processing for when the user touches the screen that just passed into the render thread
		
		//Get wether its a user touching initial screen, releasing it, or moving finger along screen while touching
		final int action = e.getAction();
		// Masks off the pointer-index bits. For example, action 0x0105 gives actionCode 5
		// (ACTION_POINTER_DOWN), and the index bits give pointer index 1.
		final int actionCode = action & MotionEvent.ACTION_MASK;
         // Get the pointer ID
        int pointerId;
        int pointerIndex;
        
        // The ID mask and shift are the older names for the same bits as the INDEX mask and shift,
        // so for ACTION_DOWN and ACTION_UP this yields index 0.
        pointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        pointerId = e.getPointerId(pointerIndex);
        
        switch (actionCode) {  
        	// A cancelled gesture has no matching up events, so all flags and the count are reset
        	// here rather than one pointer at a time.
        	case MotionEvent.ACTION_CANCEL:
        	//The whole gesture is cancelled, so no touch stays down
        		Arrays.fill(mRenderer.touchesActive, false);
        		mRenderer.TotalTouches = 0;
        		break;
        	case MotionEvent.ACTION_UP:
        	//A release
        	case MotionEvent.ACTION_POINTER_UP:
        	//A non-first release

             // Get the index of the pointer associated with the release
             pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
             // Gives the same index as the earlier computation, since both masks cover the same
             // bits.
             pointerId = e.getPointerId(pointerIndex);
            
             //Sets that a given touch ID was just released so we don't accidentally think it is still down 
             mRenderer.touchArrayX[pointerId] = e.getX(pointerIndex);
             mRenderer.touchArrayY[pointerId] = e.getY(pointerIndex);
             
             
 			 mRenderer.touchesActive[pointerId] = false;
			 // Paired with the increment on down; after a cancel the count restarts from zero.
			 mRenderer.TotalTouches--;
    		 break;                
        	case MotionEvent.ACTION_DOWN:
        	//An initial press
        	case MotionEvent.ACTION_POINTER_DOWN:
        	//A non-first press
        		//Set that this touch ID is now active, along with its associated X and Y coords
        		mRenderer.touchArrayX[pointerId] = e.getX(pointerIndex);
        		mRenderer.touchArrayY[pointerId] = e.getY(pointerIndex);
			 
				// The position is written before the flag is raised, so a newly active pointer
				// already has its own coordinates.
				mRenderer.touchesActive[pointerId] = true;
				mRenderer.TotalTouches++;
				break;
        	case MotionEvent.ACTION_MOVE:
        	//A finger has moved on the screen
        		for (pointerIndex = 0; pointerIndex < e.getPointerCount(); pointerIndex++) {
                    pointerId = e.getPointerId(pointerIndex);
                    
    	            //Updates the active status of a touch ID to include it's latest X and Y coordinates
    	            mRenderer.touchArrayX[pointerId] = e.getX(pointerIndex);
    	            mRenderer.touchArrayY[pointerId] = e.getY(pointerIndex);
    	            
    	            mRenderer.touchesActive[pointerId] = true; 
        		}
    	       break;
        }
        
        // Returning true asks the system to keep delivering the rest of this gesture to the view.
        return true;
    }
    
    /**
     * Builds fresh id and type arrays instead of editing the fields, then swaps them in at the
     * end. When a device reports several sources, gamepad takes priority over joystick, then
     * d-pad, then mouse.
     */
    public void getGameControllerIds() {    
	  int[] inputDeviceIds = mInputManager.getInputDeviceIds(); 
	  int arraySize = 10;
	  int deviceCount = 0;
	  
      int[] deviceIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}; 
      int[] deviceTypes = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}; 

	  for (int deviceId : inputDeviceIds) {  
	    InputDevice dev = mInputManager.getInputDevice(deviceId); 
	    int sources = dev.getSources();
        // The whole constant is compared after masking, because source constants include class
        // bits as well, and all of its bits must be present.
        boolean isGamepad = (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        boolean isJoystick = (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK; 
        boolean isDpad = (sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD; 
        boolean isMouse = (sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE; 
        
        if(isGamepad || isJoystick || isDpad || isMouse)
        {
	        int type;
	        if(isGamepad) type = 1;
	        else if(isJoystick) type = 2;
	        else if(isDpad) {
	        	// D-pad devices count only when their keyboard is non-alphabetic, so full
	        	// keyboards with arrow keys are skipped.
	        	if(dev.getKeyboardType() != InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC) continue;
	        	type = 3;
	        }
	        else type = 4;
	        
	        // Ids below 1 are never stored, so they can never become player 1 or player 2.
	        if(deviceId >= 1) {
	        	deviceTypes[deviceCount] = type;
	        	deviceIds[deviceCount] = deviceId;
		        deviceCount += 1;
		        // Stops at ten devices, the size of both arrays.
		        if (deviceCount >= arraySize) break;
	        }
	    }
	  }

// sort devices to put types 1 and 2 ahead of 3 and 4
	  if(deviceCount > 1) {
      boolean dirty;
       do {
          dirty = false;
          for(int i = 0; i < deviceCount - 1; i++) {
             if(deviceTypes[i] > deviceTypes[i+1]) {
                int temp = deviceTypes[i];
                deviceTypes[i] = deviceTypes[i+1];
                deviceTypes[i+1] = temp;
                temp = deviceIds[i];
                deviceIds[i] = deviceIds[i+1];
                deviceIds[i+1] = temp;
                dirty = true;
             }
          }
       } while (dirty);
     }
	     
	  // Empty slots stay -1. DetectGamepads skips them as empty, and event handlers return early
	  // for any device not in slot 0 or 1.
	  gamepadIds = deviceIds;
	  gamepadTypes = deviceTypes;
	} 
	
	@Override
	public void onInputDeviceChanged(int deviceId) {
		// Any change to any device triggers a full re-scan, whatever deviceId says.
		DetectGamepads();
	}

	@Override
	public void onInputDeviceRemoved(int deviceId) {
		DetectGamepads();
	}

	@Override
	public void onInputDeviceAdded(int deviceId) {
		DetectGamepads();
	}

    /**
     * Counts only slots 0 and 1, the two player slots. For example, types [1,4,...] give a count
     * of 1, and types [2,3,...] give 2.
     */
    public void DetectGamepads() {
    	if(!gamepadEnabled) {
    		SetGenericGamepadFound(0);
    		return;
    	}
		
	  getGameControllerIds();
	  int numGenericGamepads = 0;
	  // Mice sort last, so a mouse can occupy slot 0 or 1 only when there are fewer than two other
	  // devices. It is left out of the count, but its id stays in gamepadIds, and the handlers
	  // below match on ids alone.
	  if(gamepadIds[0] != -1 && gamepadTypes[0] < 4) {
		  numGenericGamepads += 1;
	  }
	  if(gamepadIds[1] != -1 && gamepadTypes[1] < 4) {
		  numGenericGamepads += 1;
	  }
	  
	  SetGenericGamepadFound(numGenericGamepads);
    }
    
	/**
	 * Maps the stick's X and Y to gamepadInfo[0] and [1] (or gamepadInfo2) on a -255 to 255 scale,
	 * the same range the d-pad writes in onKeyDown.
	 */
	@Override
	 public boolean onGenericMotionEvent(MotionEvent event)
	{
		
//The first detected device is player 1, the second one is player 2
int who = 0;
boolean hasAny = false;

int gamepadDeviceId = event.getDeviceId();
// Events with no device id are not matched against the slots.
if(gamepadDeviceId == -1)return super.onGenericMotionEvent( event );

// hasAny records whether this player has any d-pad direction held, so the dead-zone branch will
// not cancel a d-pad press.
if (gamepadDeviceId == gamepadIds[0])
{
	//Checks whether a d-pad direction of player 1 is held
	for(int i = 0; i < 4; i++) {
		if(gamepadDirections[i])hasAny = true;
	}
	
who = 1;
}
else if (gamepadDeviceId == gamepadIds[1])
{
	//Checks whether a d-pad direction of player 2 is held
	for(int i = 4; i < 8; i++) {
		if(gamepadDirections[i])hasAny = true;
	}

who = 2;
}
else
{
	// Devices not in slot 0 or 1 are ignored here.
	return super.onGenericMotionEvent( event );
}

int sources = event.getSource();

boolean isGamepad = (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
boolean isJoystick = (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK; 


// Only move events from gamepad or joystick sources change the axes; anything else falls through
// to the superclass.
if ( ( isGamepad || isJoystick) && event.getAction() == MotionEvent.ACTION_MOVE) 
{
	float axisX = event.getX();
	float axisY = event.getY();

	// The dead zone needs both axes strictly inside ±0.1. For example, (0.05, -0.08) counts as
	// centred, while (0.1, 0) does not.
	if ( (axisX < 0.1f) && (axisX > -0.1f) && (axisY < 0.1f) && (axisY > -0.1f) ){
		//Stick is in the dead zone, so release it unless the d-pad is holding a direction
		if(!hasAny)
		{
			if(who == 1)
			{
				mRenderer.gamepadInfo[0] = 0;
				mRenderer.gamepadInfo[1] = 0;
			}
			else if(who == 2)
			{
				mRenderer.gamepadInfo2[0] = 0;
				mRenderer.gamepadInfo2[1] = 0;
			}
		}
		// A centred stick returns false directly instead of passing the event to the superclass.
		return false;
	} else {
		if(who == 1)
		{
			// Scaling truncates toward zero: an axis of 0.5 gives 127 (from 127.5), and -1.0 gives
			// -255.
			mRenderer.gamepadInfo[0] = (int)(axisX*255.0f);
			mRenderer.gamepadInfo[1] = (int)(axisY*255.0f);
		}
		else if(who == 2)
		{
			mRenderer.gamepadInfo2[0] = (int)(axisX*255.0f);
			mRenderer.gamepadInfo2[1] = (int)(axisY*255.0f);
		}
	}
}

// Events that updated the axes are still passed to the superclass, and its result is returned.
return super.onGenericMotionEvent( event );
}

	/**
	 * Handles presses only from gamepad, joystick or d-pad sources. In gamepadInfo, index 0 is X,
	 * 1 is Y, and 2-17 are buttons set to 1; several key codes share one index. Keyboard letters
	 * are not handled here; console typing happens on release in onKeyUp.
	 */
	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
//The first detected device is player 1, the second one is player 2
int who = 0;

    if( (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK || (event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD )
	{
    	// A matching device id alone is not enough; the source check above must also pass.
    	if(event.getDeviceId() == gamepadIds[0])who = 1;
    	else if(event.getDeviceId() == gamepadIds[1])who = 2;
    	else return super.onKeyDown(keyCode, event);

    	// Cleared only by the default case, so only unmapped keys reach the superclass.
    	boolean stateChange = true;

    switch (keyCode) {
        case KeyEvent.KEYCODE_BUTTON_A:
        case KeyEvent.KEYCODE_BUTTON_1:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_MEDIA_REWIND:
        	// who is 1 or 2 at this point, because other devices have already returned, so the
        	// else branch is player 2.
        	if(who == 1)mRenderer.gamepadInfo[2] = 1;
        	else mRenderer.gamepadInfo2[2] = 1;
            break;
        case KeyEvent.KEYCODE_BUTTON_B:
        case KeyEvent.KEYCODE_BUTTON_2:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        	if(who == 1)mRenderer.gamepadInfo[3] = 1;
        	else mRenderer.gamepadInfo2[3] = 1;
            break;
        case KeyEvent.KEYCODE_BUTTON_X:
        case KeyEvent.KEYCODE_BUTTON_3:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        	if(who == 1)mRenderer.gamepadInfo[4] = 1;
        	else mRenderer.gamepadInfo2[4] = 1;
        	break;
        case KeyEvent.KEYCODE_BUTTON_Y:
        case KeyEvent.KEYCODE_BUTTON_4:
        case KeyEvent.KEYCODE_MENU:
        	if(who == 1)mRenderer.gamepadInfo[5] = 1;
        	else mRenderer.gamepadInfo2[5] = 1;
        	break;
        case KeyEvent.KEYCODE_BUTTON_C:
        case KeyEvent.KEYCODE_BUTTON_5:
        	if(who == 1)mRenderer.gamepadInfo[6] = 1;
        	else mRenderer.gamepadInfo2[6] = 1;
            break;
        case KeyEvent.KEYCODE_BUTTON_Z:
        case KeyEvent.KEYCODE_BUTTON_6:
    	    if(who == 1)mRenderer.gamepadInfo[7] = 1;
        	else mRenderer.gamepadInfo2[7] = 1;
            break;
        case KeyEvent.KEYCODE_BUTTON_L1:
        case KeyEvent.KEYCODE_BUTTON_7:
        	if(who == 1)mRenderer.gamepadInfo[8] = 1;
        	else mRenderer.gamepadInfo2[8] = 1;
            break;
        case KeyEvent.KEYCODE_BUTTON_R1:
        case KeyEvent.KEYCODE_BUTTON_8:
    	    if(who == 1)mRenderer.gamepadInfo[9] = 1;
        	else mRenderer.gamepadInfo2[9] = 1;
            break;
        case KeyEvent.KEYCODE_BUTTON_L2:
        case KeyEvent.KEYCODE_BUTTON_9:
    	  	if(who == 1)mRenderer.gamepadInfo[10] = 1;
        	else mRenderer.gamepadInfo2[10] = 1;
            break;
        case KeyEvent.KEYCODE_BUTTON_R2:
        case KeyEvent.KEYCODE_BUTTON_10:
    	    if(who == 1)mRenderer.gamepadInfo[11] = 1;
        	else mRenderer.gamepadInfo2[11] = 1;
            break;
        case KeyEvent.KEYCODE_BUTTON_SELECT:
        case KeyEvent.KEYCODE_BUTTON_11:
        	if(who == 1)mRenderer.gamepadInfo[12] = 1;
        	else mRenderer.gamepadInfo2[12] = 1;
            break;
        case KeyEvent.KEYCODE_BUTTON_START:
        case KeyEvent.KEYCODE_BUTTON_12:
    	    if(who == 1)mRenderer.gamepadInfo[13] = 1;
        	else mRenderer.gamepadInfo2[13] = 1;
            break;
        case KeyEvent.KEYCODE_BUTTON_THUMBL:
        case KeyEvent.KEYCODE_BUTTON_13:
    	    if(who == 1)mRenderer.gamepadInfo[14] = 1;
        	else mRenderer.gamepadInfo2[14] = 1;
            break;
        case KeyEvent.KEYCODE_BUTTON_THUMBR:
        case KeyEvent.KEYCODE_BUTTON_14:
    	    if(who == 1)mRenderer.gamepadInfo[15] = 1;
        	else mRenderer.gamepadInfo2[15] = 1;
            break;
        case KeyEvent.KEYCODE_BUTTON_MODE:
        case KeyEvent.KEYCODE_BUTTON_15:
    	    if(who == 1)mRenderer.gamepadInfo[16] = 1;
        	else mRenderer.gamepadInfo2[16] = 1;
            break;
            
        case KeyEvent.KEYCODE_BUTTON_16:
    	    if(who == 1)mRenderer.gamepadInfo[17] = 1;
        	else mRenderer.gamepadInfo2[17] = 1;
        	break;
        	
        // Up and left write -255, and down and right write +255, overriding any stick value until
        // release.
        case KeyEvent.KEYCODE_DPAD_UP:
        	if(who == 1) {
        		mRenderer.gamepadInfo[1] = -255;
        		// Player 2's flag is player 1's flag index plus four.
        		gamepadDirections[0] = true;
        	} else {
        		mRenderer.gamepadInfo2[1] = -255;
        		gamepadDirections[4] = true;
        	}
        	
        break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        	if(who == 1) {
        		mRenderer.gamepadInfo[1] = 255;
        		gamepadDirections[1] = true;
        	} else {
        		mRenderer.gamepadInfo2[1] = 255;
        		gamepadDirections[5] = true;
        	}
        break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        	if(who == 1) {
        		mRenderer.gamepadInfo[0] = -255;
        		gamepadDirections[2] = true;
        	} else {
        		mRenderer.gamepadInfo2[0] = -255;
        		gamepadDirections[6] = true;
        	}
        break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        	if(who == 1) {
        		mRenderer.gamepadInfo[0] = 255;
        		gamepadDirections[3] = true;
        	} else {
        		mRenderer.gamepadInfo2[0] = 255;
        		gamepadDirections[7] = true;
        	}
        break;
        default:
        	// Unmapped controller keys are reported as unhandled so the superclass can process
        	// them.
        	stateChange = false;
        break;
    }
    
    if(stateChange)
    	return true;
    else
    	return super.onKeyDown(keyCode, event);
    	
	}
    else{
    	
    	// Non-controller sources, such as a keyboard, are left to the superclass on press.
    	return super.onKeyDown(keyCode, event);
    }
}

/**
 * Controller releases mirror onKeyDown and write 0 to the same indices. Releases from other
 * sources go to the console: Back closes it, Enter completes it, Delete sends a backspace, and
 * letters, digits and space send characters.
 */
@Override
public boolean onKeyUp(int keyCode, KeyEvent event) {

    if( (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK || (event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD )
	{
    	int who = 0;
    	// A controller key from a device outside slots 0 and 1 goes to the superclass and never
    	// reaches the console.
    	if(event.getDeviceId() == gamepadIds[0])who = 1;
    	else if(event.getDeviceId() == gamepadIds[1])who = 2;
    	else return super.onKeyUp(keyCode, event);
    	
    	// Only the default case clears this, so only unmapped keys reach the superclass.
    	boolean stateChange = true;
    	
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_1:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            	if(who == 1)mRenderer.gamepadInfo[2] = 0;
            	else mRenderer.gamepadInfo2[2] = 0;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_2:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            	if(who == 1)mRenderer.gamepadInfo[3] = 0;
            	else mRenderer.gamepadInfo2[3] = 0;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_3:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            	if(who == 1)mRenderer.gamepadInfo[4] = 0;
            	else mRenderer.gamepadInfo2[4] = 0;
            	break;
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_4:
            case KeyEvent.KEYCODE_MENU:
            	if(who == 1)mRenderer.gamepadInfo[5] = 0;
            	else mRenderer.gamepadInfo2[5] = 0;
            	break;
            case KeyEvent.KEYCODE_BUTTON_C:
            case KeyEvent.KEYCODE_BUTTON_5:
            	if(who == 1)mRenderer.gamepadInfo[6] = 0;
            	else mRenderer.gamepadInfo2[6] = 0;
                break;
            case KeyEvent.KEYCODE_BUTTON_Z:
            case KeyEvent.KEYCODE_BUTTON_6:
        	    if(who == 1)mRenderer.gamepadInfo[7] = 0;
            	else mRenderer.gamepadInfo2[7] = 0;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_7:
            	if(who == 1)mRenderer.gamepadInfo[8] = 0;
            	else mRenderer.gamepadInfo2[8] = 0;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_8:
        	    if(who == 1)mRenderer.gamepadInfo[9] = 0;
            	else mRenderer.gamepadInfo2[9] = 0;
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_9:
        	  	if(who == 1)mRenderer.gamepadInfo[10] = 0;
            	else mRenderer.gamepadInfo2[10] = 0;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
            case KeyEvent.KEYCODE_BUTTON_10:
        	    if(who == 1)mRenderer.gamepadInfo[11] = 0;
            	else mRenderer.gamepadInfo2[11] = 0;
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_11:
            	if(who == 1)mRenderer.gamepadInfo[12] = 0;
            	else mRenderer.gamepadInfo2[12] = 0;
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_12:
        	    if(who == 1)mRenderer.gamepadInfo[13] = 0;
            	else mRenderer.gamepadInfo2[13] = 0;
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
            case KeyEvent.KEYCODE_BUTTON_13:
        	    if(who == 1)mRenderer.gamepadInfo[14] = 0;
            	else mRenderer.gamepadInfo2[14] = 0;
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
            case KeyEvent.KEYCODE_BUTTON_14:
        	    if(who == 1)mRenderer.gamepadInfo[15] = 0;
            	else mRenderer.gamepadInfo2[15] = 0;
                break;
            case KeyEvent.KEYCODE_BUTTON_MODE:
            case KeyEvent.KEYCODE_BUTTON_15:
        	    if(who == 1)mRenderer.gamepadInfo[16] = 0;
            	else mRenderer.gamepadInfo2[16] = 0;
                break;
                
            case KeyEvent.KEYCODE_BUTTON_16:
        	    if(who == 1)mRenderer.gamepadInfo[17] = 0;
            	else mRenderer.gamepadInfo2[17] = 0;
            	break;
            	
            case KeyEvent.KEYCODE_DPAD_UP:
            	if(who == 1) {
            		// Up and down share axis 1, so releasing one zeroes the axis even if the other
            		// is still held. The stick value is not restored; the next stick move outside
            		// the dead zone rewrites it.
            		mRenderer.gamepadInfo[1] = 0;
            		gamepadDirections[0] = false;
            	} else {
            		mRenderer.gamepadInfo2[1] = 0;
            		gamepadDirections[4] = false;
            	}
            	
            break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            	if(who == 1) {
            		mRenderer.gamepadInfo[1] = 0;
            		gamepadDirections[1] = false;
            	} else {
            		mRenderer.gamepadInfo2[1] = 0;
            		gamepadDirections[5] = false;
            	}
            break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            	if(who == 1) {
            		mRenderer.gamepadInfo[0] = 0;
            		gamepadDirections[2] = false;
            	} else {
            		mRenderer.gamepadInfo2[0] = 0;
            		gamepadDirections[6] = false;
            	}
            break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            	if(who == 1) {
            		mRenderer.gamepadInfo[0] = 0;
            		gamepadDirections[3] = false;
            	} else {
            		mRenderer.gamepadInfo2[0] = 0;
            		gamepadDirections[7] = false;
            	}
            break;
            default:
            	stateChange = false;
            break;
        }
    
    	if(stateChange)
    		return true;
    	else
    		return super.onKeyUp(keyCode, event);
	}
    else{
    
//if released key is back, space, enter, delete, a number or a letter, send it to the console 	
if (event.isShiftPressed()) {
// With Shift held, letters send upper case and return at once. Other keys leave this switch and
// continue below, so Shift with a digit sends the plain digit.
switch(keyCode) {
    case KeyEvent.KEYCODE_A:
	BlastZone2Lib.sendConsoleKey('A');
    return true;
    case KeyEvent.KEYCODE_B:
	BlastZone2Lib.sendConsoleKey('B');
    return true;
    case KeyEvent.KEYCODE_C:
	BlastZone2Lib.sendConsoleKey('C');
    return true;
    case KeyEvent.KEYCODE_D:
	BlastZone2Lib.sendConsoleKey('D');
    return true;
    case KeyEvent.KEYCODE_E:
	BlastZone2Lib.sendConsoleKey('E');
    return true;
    case KeyEvent.KEYCODE_F:
	BlastZone2Lib.sendConsoleKey('F');
    return true;
    case KeyEvent.KEYCODE_G:
	BlastZone2Lib.sendConsoleKey('G');
    return true;
    case KeyEvent.KEYCODE_H:
	BlastZone2Lib.sendConsoleKey('H');
    return true;
    case KeyEvent.KEYCODE_I:
	BlastZone2Lib.sendConsoleKey('I');
    return true;
    case KeyEvent.KEYCODE_J:
	BlastZone2Lib.sendConsoleKey('J');
    return true;
    case KeyEvent.KEYCODE_K:
	BlastZone2Lib.sendConsoleKey('K');
    return true;
    case KeyEvent.KEYCODE_L:
	BlastZone2Lib.sendConsoleKey('L');
    return true;
    case KeyEvent.KEYCODE_M:
	BlastZone2Lib.sendConsoleKey('M');
    return true;
    case KeyEvent.KEYCODE_N:
	BlastZone2Lib.sendConsoleKey('N');
    return true;
    case KeyEvent.KEYCODE_O:
	BlastZone2Lib.sendConsoleKey('O');
    return true;
    case KeyEvent.KEYCODE_P:
	BlastZone2Lib.sendConsoleKey('P');
    return true;
    case KeyEvent.KEYCODE_Q:
	BlastZone2Lib.sendConsoleKey('Q');
    return true;
    case KeyEvent.KEYCODE_R:
	BlastZone2Lib.sendConsoleKey('R');
    return true;
    case KeyEvent.KEYCODE_S:
	BlastZone2Lib.sendConsoleKey('S');
    return true;
    case KeyEvent.KEYCODE_T:
	BlastZone2Lib.sendConsoleKey('T');
    return true;
    case KeyEvent.KEYCODE_U:
	BlastZone2Lib.sendConsoleKey('U');
    return true;
    case KeyEvent.KEYCODE_V:
	BlastZone2Lib.sendConsoleKey('V');
    return true;
    case KeyEvent.KEYCODE_W:
	BlastZone2Lib.sendConsoleKey('W');
    return true;
    case KeyEvent.KEYCODE_X:
	BlastZone2Lib.sendConsoleKey('X');
    return true;
    case KeyEvent.KEYCODE_Y:
	BlastZone2Lib.sendConsoleKey('Y');
    return true;
    case KeyEvent.KEYCODE_Z:
	BlastZone2Lib.sendConsoleKey('Z');
    return true;
    case KeyEvent.KEYCODE_SHIFT_LEFT:
	// Releasing a Shift key sends nothing and continues to the checks below.
	break;
    case KeyEvent.KEYCODE_SHIFT_RIGHT:
	break;
}
}
// Back is checked only for non-controller sources, because a controller's Back falls into the
// default case above.
if (keyCode == KeyEvent.KEYCODE_BACK) {
	BlastZone2Lib.closeConsole();
	return true;
}
else if (keyCode == KeyEvent.KEYCODE_SPACE) {
		BlastZone2Lib.sendConsoleKey(' ');
		return true;
}
else if (keyCode == KeyEvent.KEYCODE_ENTER) {
// The console is completed first, and then the soft keyboard is hidden through the cast context.
BlastZone2Lib.completeConsole();
((BlastZone2Activity)mContext).hideSoftKeyboard();
return true;
}
else if (keyCode == KeyEvent.KEYCODE_DEL) {
	// Delete is mapped to a backspace in the console rather than a character.
	BlastZone2Lib.sendConsoleBackspace();
	return true;
}

// Without Shift, or for keys the Shift switch did not match, digits and lower-case letters are
// sent.
switch(keyCode) {
    case KeyEvent.KEYCODE_0:
	BlastZone2Lib.sendConsoleKey('0');
    return true;
    case KeyEvent.KEYCODE_1:
	BlastZone2Lib.sendConsoleKey('1');
    return true;
    case KeyEvent.KEYCODE_2:
	BlastZone2Lib.sendConsoleKey('2');
    return true;
    case KeyEvent.KEYCODE_3:
	BlastZone2Lib.sendConsoleKey('3');
    return true;
    case KeyEvent.KEYCODE_4:
	BlastZone2Lib.sendConsoleKey('4');
    return true;
    case KeyEvent.KEYCODE_5:
	BlastZone2Lib.sendConsoleKey('5');
    return true;
    case KeyEvent.KEYCODE_6:
	BlastZone2Lib.sendConsoleKey('6');
    return true;
    case KeyEvent.KEYCODE_7:
	BlastZone2Lib.sendConsoleKey('7');
    return true;
    case KeyEvent.KEYCODE_8:
	BlastZone2Lib.sendConsoleKey('8');
    return true;
    case KeyEvent.KEYCODE_9:
	BlastZone2Lib.sendConsoleKey('9');
    return true;

    case KeyEvent.KEYCODE_A:
	BlastZone2Lib.sendConsoleKey('a');
    return true;
    case KeyEvent.KEYCODE_B:
	BlastZone2Lib.sendConsoleKey('b');
    return true;
    case KeyEvent.KEYCODE_C:
	BlastZone2Lib.sendConsoleKey('c');
    return true;
    case KeyEvent.KEYCODE_D:
	BlastZone2Lib.sendConsoleKey('d');
    return true;
    case KeyEvent.KEYCODE_E:
	BlastZone2Lib.sendConsoleKey('e');
    return true;
    case KeyEvent.KEYCODE_F:
	BlastZone2Lib.sendConsoleKey('f');
    return true;
    case KeyEvent.KEYCODE_G:
	BlastZone2Lib.sendConsoleKey('g');
    return true;
    case KeyEvent.KEYCODE_H:
	BlastZone2Lib.sendConsoleKey('h');
    return true;
    case KeyEvent.KEYCODE_I:
	BlastZone2Lib.sendConsoleKey('i');
    return true;
    case KeyEvent.KEYCODE_J:
	BlastZone2Lib.sendConsoleKey('j');
    return true;
    case KeyEvent.KEYCODE_K:
	BlastZone2Lib.sendConsoleKey('k');
    return true;
    case KeyEvent.KEYCODE_L:
	BlastZone2Lib.sendConsoleKey('l');
    return true;
    case KeyEvent.KEYCODE_M:
	BlastZone2Lib.sendConsoleKey('m');
    return true;
    case KeyEvent.KEYCODE_N:
	BlastZone2Lib.sendConsoleKey('n');
    return true;
    case KeyEvent.KEYCODE_O:
	BlastZone2Lib.sendConsoleKey('o');
    return true;
    case KeyEvent.KEYCODE_P:
	BlastZone2Lib.sendConsoleKey('p');
    return true;
    case KeyEvent.KEYCODE_Q:
	BlastZone2Lib.sendConsoleKey('q');
    return true;
    case KeyEvent.KEYCODE_R:
	BlastZone2Lib.sendConsoleKey('r');
    return true;
    case KeyEvent.KEYCODE_S:
	BlastZone2Lib.sendConsoleKey('s');
    return true;
    case KeyEvent.KEYCODE_T:
	BlastZone2Lib.sendConsoleKey('t');
    return true;
    case KeyEvent.KEYCODE_U:
	BlastZone2Lib.sendConsoleKey('u');
    return true;
    case KeyEvent.KEYCODE_V:
	BlastZone2Lib.sendConsoleKey('v');
    return true;
    case KeyEvent.KEYCODE_W:
	BlastZone2Lib.sendConsoleKey('w');
    return true;
    case KeyEvent.KEYCODE_X:
	BlastZone2Lib.sendConsoleKey('x');
    return true;
    case KeyEvent.KEYCODE_Y:
	BlastZone2Lib.sendConsoleKey('y');
    return true;
    case KeyEvent.KEYCODE_Z:
	BlastZone2Lib.sendConsoleKey('z');
    return true;

    case KeyEvent.KEYCODE_SHIFT_LEFT:
	// Shift releases reach the superclass, as do all other unmatched keys.
	break;
    case KeyEvent.KEYCODE_SHIFT_RIGHT:
	break;

}
    return super.onKeyUp(keyCode, event);
}
}


}
