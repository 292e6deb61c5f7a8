/*
 * Feeds key and motion events to the activity as on a Fire TV and records, as text, what the game
 * controller layer reports through its listener. Remote keys reach the listener straight away as a
 * button id with 128 for press and 0 for release. Gamepad and joystick events are held until
 * onUpdate, which first reports the controller as connected and then its buttons and axes.
 */
package com.dorrovo.v3x.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.AppStartTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FireTVInputTest
{
    AppActivity mActivity;
    final List<String> mHeard = new ArrayList<String>();

    @Before
    public void fireTV()
    {
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("AFTMM");
        mActivity = AppStartTest.open().get();
        mActivity.mGameController.init(mActivity, new GameControllerListener()
        {
            public void onJoystickButton(int button, int value) { mHeard.add("button " + button + " " + value); }
            public void onJoystickAxisMoved(int axis, int x, int y) { mHeard.add("axis " + axis + " " + x + " " + y); }
            public void onJoystickConnected(int type, int id, int on) { mHeard.add("connected " + type + " " + id + " " + on); }
        });
    }

    static KeyEvent key(int action, int code, int source)
    {
        // All events come from device id 7, with no repeat, meta state, scan code or flags; only
        // action, key code and source vary.
        return new KeyEvent(0, 0, action, code, 0, 0, 7, 0, 0, source);
    }

    @Test
    public void remoteKeys()
    {
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, InputDevice.SOURCE_DPAD)));
        assertTrue(mActivity.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, InputDevice.SOURCE_DPAD)));
        // Play/pause from a keyboard source reports as button 2, the same id that button A gets
        // below.
        mActivity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, InputDevice.SOURCE_KEYBOARD));
        // Button A of a device that is no Amazon game controller is the controller's A.
        mActivity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_KEYBOARD));
        assertEquals("[button 6 128, button 6 0, button 2 128, button 2 128]", mHeard.toString());
    }

    @Test
    public void gamepadOverAFrame()
    {
        mActivity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, 1f);
        // X at 0.5 and hat X at 1 arrive as one joystick frame from the same device id 7.
        assertTrue(mActivity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 7, 0,
                InputDevice.SOURCE_JOYSTICK, 0)));
        // Nothing from the gamepad is heard before this frame update, which is why the connection
        // comes first.
        mActivity.mGameController.onUpdate();
        assertEquals("connected 17 9 1", mHeard.get(0));
        assertTrue(mHeard.toString(), mHeard.contains("button 2 128"));
        assertTrue(mHeard.contains("button 0 0"));
        // Hat X at 1 presses button 7 and releases button 6, the id that D-pad left uses.
        assertTrue(mHeard.contains("button 7 128"));
        assertTrue(mHeard.contains("button 6 0"));
        // Axis 0 carries X and Y. An X of 0.5 gives 49150, matching 32767 + 0.5 × 32767 = 49150.5
        // rounded down, and the unset Y gives 32767.
        assertTrue(mHeard.contains("axis 0 49150 32767"));
    }
}
