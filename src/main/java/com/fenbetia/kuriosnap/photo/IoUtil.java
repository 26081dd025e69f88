package com.fenbetia.kuriosnap.photo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small stream helpers.
 */
public class IoUtil
{
	/**
	 * Opens the file for reading. A null path, a missing file or one that cannot be read gives
	 * null; the caller closes the stream.
	 */
	public static InputStream getInputStream(String path)
	{
		if (path == null)
			return null;
		try
		{
			// FileNotFoundException covers both a missing file and one that cannot be opened for
			// reading.
			return new FileInputStream(path);
		} catch (IOException | SecurityException e)
		{
			return null;
		}
	}
}
