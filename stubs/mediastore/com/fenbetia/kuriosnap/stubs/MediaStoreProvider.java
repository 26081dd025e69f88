package com.fenbetia.kuriosnap.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Test and start helper, not part of the app: a stand-in for the system media store (authority
 * "media"), which Robolectric lacks. It answers the image and video queries of ScanImageThread and
 * ScanVideoThread with the matching files found under the external storage directory, sorted by
 * path. Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider
{
	private static final String[] IMAGE_EXT = { ".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp" };
	private static final String[] VIDEO_EXT = { ".mp4", ".mov" };
	private static final String[] ALL_COLUMNS = { "_data", "_id", "title", "_display_name", "_size",
			"mime_type" };

	@Override
	public boolean onCreate()
	{
		return true;
	}

	/**
	 * Matches MediaStore.Images.Media.EXTERNAL_CONTENT_URI (.../images/...) and
	 * MediaStore.Video.Media.EXTERNAL_CONTENT_URI (.../video/...); anything else gives null.
	 * Selection and sort order are ignored. A column named twice gets the same value twice; an
	 * unknown column is null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		String uriPath = uri.getPath();
		if (uriPath == null)
			return null;
		String[] exts;
		if (uriPath.contains("/images/"))
			exts = IMAGE_EXT;
		else if (uriPath.contains("/video/"))
			exts = VIDEO_EXT;
		else
			return null;

		List<File> files = new ArrayList<File>();
		collect(Environment.getExternalStorageDirectory(), exts, files);
		Collections.sort(files);

		String[] columns = (projection != null) ? projection : ALL_COLUMNS;
		MatrixCursor cursor = new MatrixCursor(columns, files.size());
		for (int i = 0; i < files.size(); i++)
		{
			File f = files.get(i);
			Object[] row = new Object[columns.length];
			for (int c = 0; c < columns.length; c++)
				row[c] = value(columns[c], f, i + 1);
			cursor.addRow(row);
		}
		return cursor;
	}

	private static Object value(String column, File f, long id)
	{
		String name = f.getName();
		switch (column)
		{
		case "_data":
			return f.getAbsolutePath();
		case "_id":
			return id;
		case "title":
			int dot = name.lastIndexOf('.');
			return (dot > 0) ? name.substring(0, dot) : name;
		case "_display_name":
			return name;
		case "_size":
			return f.length();
		case "mime_type":
			return mimeType(name);
		default:
			return null;
		}
	}

	private static String mimeType(String name)
	{
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
			return "image/jpeg";
		if (n.endsWith(".png"))
			return "image/png";
		if (n.endsWith(".gif"))
			return "image/gif";
		if (n.endsWith(".webp"))
			return "image/webp";
		if (n.endsWith(".bmp"))
			return "image/bmp";
		if (n.endsWith(".mp4"))
			return "video/mp4";
		if (n.endsWith(".mov"))
			return "video/quicktime";
		return null;
	}

	/**
	 * Walks dir recursively without following links; the extension test ignores case. Unreadable
	 * folders are skipped.
	 */
	private static void collect(File dir, String[] exts, List<File> out)
	{
		File[] children = (dir != null) ? dir.listFiles() : null;
		if (children == null)
			return;
		for (File f : children)
		{
			if (java.nio.file.Files.isSymbolicLink(f.toPath()))
				continue; // no loops through links
			if (f.isDirectory())
			{
				collect(f, exts, out);
			} else if (f.isFile())
			{
				String n = f.getName().toLowerCase(Locale.ROOT);
				for (String ext : exts)
				{
					if (n.endsWith(ext))
					{
						out.add(f);
						break;
					}
				}
			}
		}
	}

	@Override
	public String getType(Uri uri)
	{
		// Always null here, where the system media store gives the item's MIME type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Stores nothing and gives null, unlike the system media store, which adds a row and
		// returns its uri.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
