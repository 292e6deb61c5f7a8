/*
 * Bridges Amazon Fire TV input into the engine's GameControllerListener. Key and motion events go
 * first to the Amazon GameController library, and when it throws DeviceNotFoundException, key
 * events fall back to a remote-control table that reports buttons straight away. onUpdate polls up
 * to four players each frame, reporting each found controller as connected and then its buttons,
 * d-pad and axes through handleGameController. init must run before any event or update, since it
 * sets the listener and builds the static binding tables both paths read.
 */
package com.dorrovo.v3x.input.firetv;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.amazon.device.gamecontroller.GameController;
import com.dorrovo.v3x.input.GameControllerAPI;
import com.dorrovo.v3x.input.GameControllerListener;

public class FireTVInputController extends GameControllerAPI
{
	static final String LOG_TAG = "FireTVInputController";

	GameControllerListener mListener;

	private static SparseIntArray mButtonMapping = null;
	private static SparseIntArray mButtonMappingRemote = null;
	boolean isConnected;
	boolean mUsingRemote;
	
	final int EXTENDED_INPUT = 1;

	public static boolean isSupported()
	{
		// True only when the manufacturer contains "Amazon" and the model name starts with "AFT".
		return Build.MANUFACTURER.contains("Amazon") && Build.MODEL.startsWith("AFT");
	}

	private int SCALE_JOYSTICK(double v)
	{
		// Maps the range -1..1 onto 0..65534, so 0.0 gives 32767 and 1.0 gives 65534.
		return (int)((1.0 + v) * 32767.0);
	}

	private static void InitBindings()
	{
		// setting button mappings (engine button ids)
		mButtonMapping = new SparseIntArray(17);
		// Engine button ids for a gamepad; handleGameController walks every entry in this table
		// each frame.
		mButtonMapping.put(KeyEvent.KEYCODE_BUTTON_Y, 0);
		mButtonMapping.put(KeyEvent.KEYCODE_BUTTON_B, 1);
		mButtonMapping.put(KeyEvent.KEYCODE_BUTTON_A, 2);
		mButtonMapping.put(KeyEvent.KEYCODE_BUTTON_X, 3);
		mButtonMapping.put(KeyEvent.KEYCODE_BUTTON_L1, 11);
		mButtonMapping.put(KeyEvent.KEYCODE_BUTTON_R1, 13);

		mButtonMappingRemote = new SparseIntArray(17);
		// The d-pad ids 4 to 7 match the ones handleGameController derives from the hat axes.
		// PLAY_PAUSE and BUTTON_A both report id 2.
		mButtonMappingRemote.put(KeyEvent.KEYCODE_DPAD_LEFT, 6);
		mButtonMappingRemote.put(KeyEvent.KEYCODE_DPAD_RIGHT, 7);
		mButtonMappingRemote.put(KeyEvent.KEYCODE_DPAD_UP, 4);
		mButtonMappingRemote.put(KeyEvent.KEYCODE_DPAD_DOWN, 5);
		mButtonMappingRemote.put(KeyEvent.KEYCODE_DPAD_CENTER, 1);
		mButtonMappingRemote.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2);
		mButtonMappingRemote.put(KeyEvent.KEYCODE_MEDIA_REWIND, 3);
		mButtonMappingRemote.put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0);
		mButtonMappingRemote.put(KeyEvent.KEYCODE_BUTTON_A, 2);
	}

	@Override
	public void init(Context inContext, GameControllerListener inListener)
	{
		Log.v(LOG_TAG, "init");

		GameController.init(inContext);
		this.mListener = inListener;

		// Rebuilds both static tables on every init call.
		InitBindings();

	}

	@Override
	public boolean setup(int inFlags)
	{
		return false;
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public boolean isConnected()
	{
    // Always reports connected; the isConnected field is not read here.
    return true;
	}

	private boolean handleRemoteController (int inKeyCode, int down)
	{
		boolean handled = false;

		switch (inKeyCode)
		{
    		case KeyEvent.KEYCODE_DPAD_LEFT:
    		case KeyEvent.KEYCODE_DPAD_RIGHT:
    		case KeyEvent.KEYCODE_DPAD_UP:
    		case KeyEvent.KEYCODE_DPAD_DOWN:
    		case KeyEvent.KEYCODE_DPAD_CENTER:
    		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
    		case KeyEvent.KEYCODE_MEDIA_REWIND:
    		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
    		case KeyEvent.KEYCODE_BUTTON_A:
    
    			// Every case above has an entry in the remote table, so the -1 default is not
    			// reached. The id carries no player bits, so it reports as player 0.
    			int key = mButtonMappingRemote.get(inKeyCode, -1);
    			mListener.onJoystickButton(key, down != 0 ? 128 : 0);
    			// onUpdate reads this to tell the engine whether player 1 is using the remote.
    			mUsingRemote = true;
    			handled = true;
    			break;
		}
		
		
		return handled;
	}

	@Override
	public boolean onKeyDown(int inKeyCode, KeyEvent inKey)
	{
		boolean handled = false;

		try
		{
			handled = GameController.onKeyDown(inKeyCode, inKey);
		}
		catch(GameController.DeviceNotFoundException e)
		{
			// The event did not come from an Amazon game controller, so it is treated as remote
			// input.
			handled = handleRemoteController(inKeyCode, 1);
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(int inKeyCode, KeyEvent inKey)
	{
		boolean handled = false;

		try
		{
			handled = GameController.onKeyUp(inKeyCode, inKey);
		}
		catch(GameController.DeviceNotFoundException e)
		{
			handled = handleRemoteController(inKeyCode, 0);
		}

		return handled;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent inMotionEvent)
	{
		boolean handled = false;

		try
		{
			handled = GameController.onGenericMotionEvent(inMotionEvent);
		}
		catch(GameController.DeviceNotFoundException e)
		{
			// Not an Amazon Game Controller event.
			handled = false;
		}

		return handled;
	}

    private int ConvertValue (float val)
    {
        int ret = (int)((1.f + val) * 32767.f);
        return ret;
    }

	private int ConvertValueY (float val)
	{
		// Inverts the axis, so 1.0 gives 0 and -1.0 gives 65534.
		int ret = (int)((1.f - val) * 32767.f);
		return ret;
	}	

	private void handleGameController (int playerNum, GameController player)
	{
		// Shifts the player index above the six bits used for button ids; player 2 gives 128, so
		// button A (id 2) becomes 130.
		int p = playerNum << 6;

		if (player == null)
			return;
		
		isConnected = true;

		for (int i = 0; i < mButtonMapping.size(); i++)
		{
			int key					= mButtonMapping.keyAt(i);
			int keyEngine	= mButtonMapping.get(key, -1);

			mListener.onJoystickButton(p | keyEngine, player.isButtonPressed(key) ? 0x80 : 0);
		}

		// Hat axes count as pressed only beyond ±0.5.
		float dpadX = player.getAxisValue(MotionEvent.AXIS_HAT_X);
		float dpadY = player.getAxisValue(MotionEvent.AXIS_HAT_Y);

		mListener.onJoystickButton(p|7,	dpadX > 0.5 ? 0x80:0);
		mListener.onJoystickButton(p|6,	dpadX < -0.5 ? 0x80:0);
		mListener.onJoystickButton(p|5,		dpadY > 0.5 ? 0x80:0);
		mListener.onJoystickButton(p|4,	dpadY < -0.5 ? 0x80:0);

		// Stick numbers 0 (left), 1 (Z/RZ) and 2 (brake/gas) carry no player bits.
		mListener.onJoystickAxisMoved (0, SCALE_JOYSTICK(player.getAxisValue(MotionEvent.AXIS_X)), SCALE_JOYSTICK(player.getAxisValue(MotionEvent.AXIS_Y)));
		mListener.onJoystickAxisMoved (1, SCALE_JOYSTICK(player.getAxisValue(MotionEvent.AXIS_Z)), SCALE_JOYSTICK(player.getAxisValue(MotionEvent.AXIS_RZ)));

		mListener.onJoystickAxisMoved (2, SCALE_JOYSTICK(player.getAxisValue(MotionEvent.AXIS_BRAKE)), SCALE_JOYSTICK(player.getAxisValue(MotionEvent.AXIS_GAS)));
	}

	@Override
	public void onUpdate()
	{
		// Returns before startFrame when no controller is reported.
		if (GameController.getPlayerCount() == 0)
		{
			// nothing plugged in
			return;
		}
		
		// Starts a polling frame before any controller is queried.
		GameController.startFrame();
		for (int i = 0; i < 4; i++)
		{
			int	p = i << 6;
			
			try
			{
				// The library numbers players from 1, while the loop counts from 0.
				GameController controller = GameController.getControllerByPlayer(i + 1);
				if(controller != null)
				{
					// Sets bit 8 for the connection report; player index 1 gives 64|8|1 = 73.
					p |= 8;
					mUsingRemote = false;
					mListener.onJoystickConnected(17, p | 1, 1);
					handleGameController (i, controller);
				}
			}
			catch(GameController.PlayerNumberNotFoundException e)
			{
				// Only the first slot reports the remote, connected only if a remote key was seen
				// since the last gamepad was found.
				if (i == 0)
					mListener.onJoystickConnected(17, 0, mUsingRemote ? 1: 0);
				continue;
			}
			catch(Exception e)
			{
			}
		}
	}

}
