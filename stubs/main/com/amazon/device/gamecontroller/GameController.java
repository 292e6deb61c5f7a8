// Stand-in for the Amazon game controller library (not served by any registry): a device stand-in
// that tracks the buttons and axes of events whose source is a gamepad or joystick. Players are
// numbered from 1 in the order their device first sends an event. startFrame latches the tracked
// state, which isButtonPressed and getAxisValue then read.
package com.amazon.device.gamecontroller;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class GameController
{
    public static class DeviceNotFoundException extends Exception
    {
    }

    public static class PlayerNumberNotFoundException extends Exception
    {
    }

    private static final int[] AXES = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_BRAKE,
            MotionEvent.AXIS_GAS};

    /** Controllers by device id, and the device id of each player, player 1 first. */
    private static SparseArray<GameController> sControllers = new SparseArray<GameController>();
    private static SparseArray<GameController> sPlayers = new SparseArray<GameController>();

    private final SparseBooleanArray mButtons = new SparseBooleanArray();
    private final float[] mAxes = new float[AXES.length];
    private SparseBooleanArray mFrameButtons = new SparseBooleanArray();
    private float[] mFrameAxes = new float[AXES.length];

    public static void init(Context context)
    {
        sControllers = new SparseArray<GameController>();
        sPlayers = new SparseArray<GameController>();
    }

    private static GameController controllerOf(InputEvent event) throws DeviceNotFoundException
    {
        int source = event.getSource();
        if ((source & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (source & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK)
            throw new DeviceNotFoundException();
        GameController controller = sControllers.get(event.getDeviceId());
        if (controller == null)
        {
            controller = new GameController();
            sControllers.put(event.getDeviceId(), controller);
            sPlayers.put(sPlayers.size() + 1, controller);
        }
        return controller;
    }

    public static boolean onKeyDown(int keyCode, KeyEvent event) throws DeviceNotFoundException
    {
        controllerOf(event).mButtons.put(keyCode, true);
        return true;
    }

    public static boolean onKeyUp(int keyCode, KeyEvent event) throws DeviceNotFoundException
    {
        controllerOf(event).mButtons.put(keyCode, false);
        return true;
    }

    public static boolean onGenericMotionEvent(MotionEvent event) throws DeviceNotFoundException
    {
        GameController controller = controllerOf(event);
        for (int i = 0; i < AXES.length; i++)
            controller.mAxes[i] = event.getAxisValue(AXES[i]);
        return true;
    }

    public static int getPlayerCount()
    {
        return sPlayers.size();
    }

    public static void startFrame()
    {
        for (int i = 0; i < sPlayers.size(); i++)
        {
            GameController controller = sPlayers.valueAt(i);
            controller.mFrameButtons = controller.mButtons.clone();
            controller.mFrameAxes = controller.mAxes.clone();
        }
    }

    public static GameController getControllerByPlayer(int player) throws PlayerNumberNotFoundException
    {
        GameController controller = sPlayers.get(player);
        if (controller == null)
            throw new PlayerNumberNotFoundException();
        return controller;
    }

    public boolean isButtonPressed(int keyCode)
    {
        return mFrameButtons.get(keyCode);
    }

    public float getAxisValue(int axis)
    {
        for (int i = 0; i < AXES.length; i++)
        {
            if (AXES[i] == axis)
                return mFrameAxes[i];
        }
        return 0;
    }
}
