package com.dorrovo.v3x.input;

/**
 * The engine's listener for joystick input, handed in through GameControllerAPI.init.
 */
public interface GameControllerListener
{
    void onJoystickButton(int button, int value);

    void onJoystickAxisMoved(int axis, int x, int y);

    void onJoystickConnected(int type, int id, int connected);
}
