package com.dorrovo.v3x.cloud.google;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import com.dorrovo.v3x.cloud.BackupDataImpl;

import java.io.IOException;

public class AppBackupAgentHelper extends BackupAgentHelper {

	@Override
	public void onCreate() {
		// The key BackupDataImpl.BACKUP_KEY prefixes this helper's entities in the backup set, so
		// renaming it leaves data stored under the old key unrestored.
		addHelper(BackupDataImpl.BACKUP_KEY, new FileBackupHelper(this, BackupDataImpl.FILE_NAME));
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
			throws IOException {
		// Backup and restore run under sDataLock, excluding any other code synchronized on that
		// lock.
		synchronized (BackupDataImpl.sDataLock) {
			super.onBackup(oldState, data, newState);
		}
		
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
			throws IOException {
		synchronized (BackupDataImpl.sDataLock) {
			super.onRestore(data, appVersionCode, newState);
		}
	}

}
