package com.dorrovo.v3x.cloud.playjam;

import android.content.Context;
import android.util.Log;

import com.dorrovo.v3x.CloudBackupAPI;
import com.dorrovo.v3x.PlayJamServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

// This version always stores data into a file before sending it to the server
public class PlayJamBackupData extends CloudBackupAPI
{
	private static final String TAG = "PlayJamBackupData";

    /**
     * Fixed name shared by write() and read(), so both use the same file in the app's external
     * files directory.
     */
    public static final String FILE_NAME = "GAME.SAV";

    Context                   mContext;

	public PlayJamBackupData(Context in_Context)
	{
        mContext = in_Context;
	}


    /**
     * Replaces any existing file of that name with the whole array. If external storage is
     * unavailable, getExternalFilesDir returns null and this throws before anything is written.
     */
    private void saveLocally(byte[] in_Content, String in_CurrentSaveName ) throws IOException
    {
        // TODO : will require to parse the filename
        File file = new File(mContext.getExternalFilesDir(null).getAbsolutePath(), in_CurrentSaveName);
        FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
        if (fos  != null)
        {
            try { fos.write(in_Content); } finally { fos.close(); }
        }
    }

    /**
     * Asynchronously write the cloud data.
     *
     */
    @Override
    public void write() throws IOException
    {
        if ( mContent != null)
        {
            //TODO : force saving on the local device
            try
            {
                // The local save comes first. Any failure is thrown before the server call, so data
                // is sent only after the local write succeeded.
                saveLocally(mContent, FILE_NAME );
            }
            catch( Throwable t)
            {
                Log.i(TAG, "write failed : " + t);
                throw new IOException(t);
            }
            // send data to the server
            PlayJamServices.mService.Game_SaveState(mContent, 0);
        }
    }

    private byte[] readLocally( String in_CurrentSaveName ) throws IOException
    {
        byte[] data = null;

        // TODO : will require to parse the filename
        File file = new File(mContext.getExternalFilesDir(null).getAbsolutePath(), in_CurrentSaveName);
        FileInputStream fis = new FileInputStream(file.getAbsolutePath());
        if (fis  != null)
        {
            // Sets mContent as a side effect and returns that same array. The buffer is sized from
            // the file length, cast to int.
            try {
                mContent = new byte[(int)fis.getChannel().size()];
                //read file into bytes[]
                fis.read(mContent);
            } finally {
                fis.close();
            }
            data = mContent;
        }
        return data;
    }

    /**
     * Asynchronously read the cloud data.
     */
	@Override
	public boolean read()
	{
        // TODO : first read the file locally to start before getting authorization with the remote server
        try
        {
            // A missing or unreadable file returns false here, so the server load is never
            // requested.
            mContent = readLocally( FILE_NAME );
        }
        catch( Throwable t)
        {
            Log.i(TAG, "read failed : " + t);
            return false;
        }

        // The server reply arrives later in Game_LoadState_Response, which overwrites mContent.
        PlayJamServices.mService.Game_LoadState(0);

		// Returns false on both paths. Loaded data is reached only through mContent.
		return false;
	}

    /**
     * Reads the stream to its end. available() only counts the bytes already buffered, so the
     * buffer starts from it and grows while the stream goes on.
     */
    public static byte[] getBytesFromInputStream(InputStream inStream) throws IOException
    {
        long streamLength = inStream.available();

        byte[] bytes = new byte[ (int)streamLength + 4096 ];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        while ( ( numRead=inStream.read( bytes, offset, bytes.length-offset ) ) >= 0 )
        {
            offset += numRead;
            if ( offset == bytes.length ) bytes = Arrays.copyOf( bytes, bytes.length * 2 );
        }

        // Ensure all the bytes have been read in
        if ( offset < streamLength )
        {
            // The stream ended before the bytes it said it held. The stream is left open on this
            // path.
            throw new IOException( "Could not completely read file " );
        }
        // Close the input stream and return bytes
        inStream.close();
        return Arrays.copyOf( bytes, offset );
    }


    /**
     * Game_LoadState raw asynchronous response.
     *
     * @param in_Response
     *            The raw response data.
     */
    public void Game_LoadState_Response( InputStream in_Response )
    {
        Log.d(TAG, "Game_LoadState_Response");
        try
        {
            // On IOException the assignment is skipped and mContent keeps its previous value.
            mContent = PlayJamBackupData.getBytesFromInputStream(in_Response);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Game_SaveState raw asynchronous response.
     */
    public void Game_SaveState_Response()
    {
        Log.d(TAG, "Game_SaveState_Response");
    }

}
