/*
 * Pairs the media file paths found in one folder with that folder's absolute path.
 */
package com.fenbetia.kuriosnap.thread;

import java.util.ArrayList;
import java.util.List;

public class FileInfo
{
	public List<String> file_path=new ArrayList<String>();
	public String floder_path = null;
	
}
