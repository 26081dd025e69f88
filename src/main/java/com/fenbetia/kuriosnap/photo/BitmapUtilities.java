package com.fenbetia.kuriosnap.photo;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Uri helpers for handing local files to other apps.
 */
public class BitmapUtilities
{
	// Must match the provider authority declared in the manifest.
	public static final String AUTHORITY = "com.fenbetia.kuriosnap.fileprovider";

	/**
	 * From Android 7 a file:// uri may not leave the app, so the FileProvider content uri is used;
	 * older versions get the plain file uri. The file must lie under a path the provider's xml
	 * declares, otherwise getUriForFile throws IllegalArgumentException.
	 */
	public static Uri getFileUrl(File file, Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			return Uri.fromFile(file);
		}
		// Other apps can read this content uri only if they are granted access to it, for example
		// with FLAG_GRANT_READ_URI_PERMISSION on the intent.
		return FileProvider.getUriForFile(context, AUTHORITY, file);
	}
}
