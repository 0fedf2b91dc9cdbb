/*
 * Copies the app's database file to and from a "Restaurant Finder" folder on external storage. The
 * constructor creates that folder if it is missing. exportDB writes either a silent auto backup,
 * whose file doesAutoBackupExist looks for, or a user backup followed by a dialog that shows the
 * path and offers to email the file. importDB overwrites the current database file with a chosen
 * file. Both copies go through FileChannel.transferFrom and send an analytics event only when they
 * succeed.
 */
package com.solvirio.topplaces.saved;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.DatabaseUtils;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.log.SmartLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class DBImportExportManager {
	private Context context;
	private File directory;
	
	
	public DBImportExportManager(Context context) {
		this.context = context;
		
		// Only this last folder level is created; export writes its backups here.
		directory = new File(Environment.getExternalStorageDirectory() + "/Restaurant Finder");
		if (!directory.exists()) {
			directory.mkdir(); 
		}
	}
	
	public boolean doesAutoBackupExist() {
		try {
			File sd = Environment.getExternalStorageDirectory();
			File database = new File(sd, "/Restaurant Finder/AUTO Backup.db");
			return database.exists();
		} catch (Exception e) {
			SmartLog.e("DBImportExportManager", e);
		}
		return false;
	}
	
	/**
	 * Returns true only when dbPath exists, external storage is writable and both channels close;
	 * any exception shows a long toast and returns false.
	 */
	public boolean importDB(String dbPath) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) {
				File f = new File(dbPath);
				if (f.exists()) {
					File currentDB = DatabaseUtils.getCurrentDBFile();
					if (currentDB.exists()) {
						// The current database is removed before the copy starts.
						currentDB.delete();
					}
					FileChannel src = new FileInputStream(f).getChannel();
					FileChannel dst = new FileOutputStream(currentDB).getChannel();
					dst.transferFrom(src, 0, src.size());

					// A close that fails makes the import count as failed, so no analytics event
					// is sent.
					if (!Utils.closeLogWarning(dst)) {
						return false;
					}
					if (!Utils.closeLogWarning(src)) {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Throwable e) {
			String message = e.getLocalizedMessage();
			// Falls back to getMessage when the localized message is null.
			if (message == null) {
				message = e.getMessage();
			}
			Utils.makeToastLongSerious(context, message);
			return false;
		}
		
		Utils.sendEventToGa(context, "user_action", "import/export", "import", null);
		return true;
	}
	
	/**
	 * silent chooses the auto-backup name and skips the success dialog; errors still show a toast
	 * either way.
	 */
	public void exportDB(final boolean silent) {
		try {
			final File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) {
				String backupDBPath;
				if (silent) {
					backupDBPath = "/Restaurant Finder/AUTO Backup.db";
				} else {
					backupDBPath = "/Restaurant Finder/Restaurant Finder Backup.db";
				}
				File currentDB = DatabaseUtils.getCurrentDBFile();
				// With no database yet there is nothing to back up, so the method returns quietly.
				if (!currentDB.exists()) {
					return;
				}
				File backupDB = new File(sd, backupDBPath);
				if (backupDB.exists()) {
					backupDB.delete();
				}
				FileChannel src = new FileInputStream(currentDB).getChannel();
				FileChannel dst = new FileOutputStream(backupDB).getChannel();
				dst.transferFrom(src, 0, src.size());

				// Close results are ignored here, unlike in importDB.
				Utils.closeLogWarning(dst);
				Utils.closeLogWarning(src);
				Utils.sendEventToGa(context, "user_action", "import/export", "export", null);
				
				if (!silent) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.backup_successful);
					builder.setMessage(backupDB.toString())
						   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				               }
				           })
				           .setNeutralButton("Email", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int which) {
				            	    Intent i = new Intent(Intent.ACTION_SEND);
				            	    i.setType("application/text");
				            	    i.putExtra(Intent.EXTRA_SUBJECT, "Restaurant Finder Backup");
				            	    // Rebuilds the file from sd and backupDBPath at click time and
				            	    // attaches it as a file Uri for the chosen mail app.
				            	    i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sd, backupDBPath)));
				            	    context.startActivity(Intent.createChooser(i, "Send mail..."));
				            	    Utils.sendEventToGa(context, "user_action", "import/export", "exported to email", null);
				               }
				           });
					AlertDialog alert = builder.show();
					try {
						// Finds the dialog's platform message view by resource name to force black
						// text; if that lookup fails, the error is only logged and the dialog
						// stays.
						TextView msgView = (TextView)alert.findViewById(alert.getContext().getResources().getIdentifier("android:id/message", null, null));
						msgView.setTextColor(context.getResources().getColor(R.color.black));
					} catch (Throwable e) {
						SmartLog.e("DBImportExportManager", e);
					}
				}
			}
		} catch (Throwable e) {
			SmartLog.e("DBImportExportManager", e);
			String message = e.getLocalizedMessage();
			if (message == null) {
				message = e.getMessage();
			}
			Utils.makeToastLongSerious(context, message);
		}
	}
}
