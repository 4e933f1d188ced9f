package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Database helpers.
 * @see Context#databaseList()
 */
public class JSADatabaseUtil {
	
	/**
	 * Email all db files as attachments.
	 * <p>Defaults to the root of the SD card, in a folder named 'temp'. This method 
	 * does not delete the temporary files afterwards, or check the database files for 
	 * consistency. It may take a long time if the files are large, as they are copied 
	 * before the chooser is shown.
	 * <p>This method will just return {@code false} if an error occurs.
	 * @param context A context instance.
	 * @return Whether the operation was performed successfully.
	 * @see #emailDatabase(Context, String, String)
	 */
	public static boolean emailDatabase(final Context context) {
		
		final String folderRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Both short overloads copy into the same temp folder under the external storage root.
		final String copyFolder = JSAFileUtil.buildFolderStructure(folderRoot, "temp");
		
		// A null address leaves the recipient unset for the user to fill in.
		return emailDatabase(context, copyFolder, null);
	}
	
	/**
	 * Email all db files as attachments.
	 * <p>Defaults to the root of the SD card, in a folder named 'temp'. This method 
	 * does not delete the temporary files afterwards, or check the database files for 
	 * consistency. It may take a long time if the files are large, as they are copied 
	 * before the chooser is shown.
	 * <p>This method will just return {@code false} if an error occurs.
	 * @param context A context instance.
	 * @param emailAddress An address to send the email to.
	 * @return Whether the operation was performed successfully.
	 * @see #emailDatabase(Context, String, String)
	 */
	public static boolean emailDatabase(final Context context, final String emailAddress) {
		
		final String folderRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		final String copyFolder = JSAFileUtil.buildFolderStructure(folderRoot, "temp");
		
		return emailDatabase(context, copyFolder, emailAddress);
	}
	
	/**
	 * Email all db files as attachments.
	 * <p>This method does not delete the temporary files afterwards, or check the database 
	 * files for consistency. It may take a long time if the files are large, as they are 
	 * copied before the chooser is shown.
	 * <p>This method will just return {@code false} if an error occurs.
	 * <p>Consider prompting the user for confirmation.
	 * @param context The context.
	 * @param copyFolder The folder to store the files.
	 * @param emailAddress An address to send the email to.
	 * @return Whether the operation was performed successfully.
	 */
	public static boolean emailDatabase(final Context context, 
			final String copyFolder, final String emailAddress) {
		
		try {
			
			final File destFolder = new File(copyFolder);
			
			final ArrayList<Uri> attachments = new ArrayList<Uri>();
			for(String dbName : context.databaseList()) {
				
				final File src = context.getDatabasePath(dbName);
				// Only the file name is kept, so a copy replaces any same-named file already in
				// the folder.
				final File dest = new File(
						JSAFileUtil.buildLocalUrl(destFolder.getAbsolutePath(), src.getName()));
				
				// Copies are made before the intent is built. A failure aborts with false, no
				// chooser is shown, and files already copied stay behind.
				JSAFileUtil.copyFile(src, dest);
				attachments.add(Uri.fromFile(dest));
			}
			
			final Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			// The wildcard type lets the chooser offer any app accepting multiple streams, not
			// just mail apps.
			sendIntent.setType("*/*");
			final String subject = context.getPackageName() + " database files";
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// EXTRA_EMAIL expects a String array, even for one address.
			if(emailAddress != null) {
				
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
			}
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
			context.startActivity(Intent.createChooser(sendIntent, "send email"));
			
			// True only means the chooser was started, not that any mail was sent.
			return true;
		} catch(Exception e) {
			JSALogUtil.e("error emailing databases", e, JSADatabaseUtil.class);
			return false;
		}
	}
	
	/**
	 * Close the cursor on a separate thread.
	 * <p>A new {@code Thread} is created and the cursor is closed on it; errors are logged.
	 * @param cursor The cursor object to close.
	 */
	public static void closeCursorOnNewThread(final Cursor cursor) {
		
		// The close happens off the calling thread, so the caller must not use the cursor after
		// this call.
		final Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					
					// A null cursor throws here; the exception is caught and logged on the new
					// thread.
					cursor.close();
				} catch(Exception e) {
					JSALogUtil.e("error closing cursor", e, JSADatabaseUtil.class);
				}
			}
		});
		
		thread.start();
	}
}
