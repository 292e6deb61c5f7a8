/*
 * Saves and loads the app's backup bytes, held in the inherited mContent, as a private file in app
 * storage. write saves only when mContent is set, and read loads the whole file back into
 * mContent. Both go through one static lock shared by all instances.
 */
package com.dorrovo.v3x.cloud;

import android.content.Context;

import com.dorrovo.v3x.CloudBackupAPI;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackupDataImpl extends CloudBackupAPI {
	private static final String LOG_TAG = "BackupDataImpl";

	private Context mContext;

	public BackupDataImpl(Context in_Context) {
		mContext = in_Context;
	}

	@Override
	public void write() throws IOException {
		if (mContent != null) {
			writeOffline();
		}
	}

	@Override
	public boolean read() {
		return readOffline();
	}

	public final static String BACKUP_KEY = "APPSAVE";
	public final static String FILE_NAME = "APP.SAV";
	public final static int CLOUD_KEY = 0;
	/**
	 * A zero-length array used only as a monitor, so that reads and writes from different
	 * instances never overlap.
	 */
	public final static Object[] sDataLock = new Object[0];

	public void writeOffline() throws IOException {
		if (mContent != null) {
			synchronized (sDataLock) {

				// MODE_PRIVATE replaces any earlier save.
				final FileOutputStream fos = mContext.openFileOutput(FILE_NAME,
						Context.MODE_PRIVATE);

				if (fos != null) {
					try { fos.write(mContent); } finally { fos.close(); }
				}
			}
		}
	}

	public boolean readOffline() {
		boolean result = false;
		synchronized (sDataLock) {
			try {
				final FileInputStream fis = mContext.openFileInput(FILE_NAME);
				if (fis != null) {

					try {
						// The buffer is sized from the file's channel length, so a 2048-byte save
						// gives a 2048-byte mContent.
						mContent = new byte[(int) fis.getChannel().size()];
						fis.read(mContent);
					} finally {
						fis.close();
					}
					return true;
				}
			} catch (IOException e) {
				// A missing save file throws FileNotFoundException, which is an IOException, so
				// read returns false.
				result = false;
			}
		}

		return result;
	}
}
