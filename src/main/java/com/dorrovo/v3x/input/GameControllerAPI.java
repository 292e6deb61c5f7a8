package com.dorrovo.v3x.input;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Game controller backend: AppActivity hands it the input events, the engine calls init and then
 * onUpdate once a frame.
 */
public abstract class GameControllerAPI
{
    public abstract void init(Context inContext, GameControllerListener inListener);
    public abstract boolean setup(int inFlags);
    public abstract void onPause();
    public abstract void onResume();
    public abstract void onDestroy();
    public abstract boolean isConnected();
    public abstract boolean onKeyDown(int inKeyCode, KeyEvent inKey);
    public abstract boolean onKeyUp(int inKeyCode, KeyEvent inKey);
    public abstract boolean onGenericMotionEvent(MotionEvent inMotionEvent);
    public abstract void onUpdate();
}
