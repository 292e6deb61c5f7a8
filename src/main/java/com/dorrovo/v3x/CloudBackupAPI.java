package com.dorrovo.v3x;

import java.io.IOException;

/**
 * The save data the engine writes and reads: the save's bytes are in mContent.
 */
public abstract class CloudBackupAPI
{
    public byte[] mContent;

    public abstract void write() throws IOException;

    public abstract boolean read();
}
