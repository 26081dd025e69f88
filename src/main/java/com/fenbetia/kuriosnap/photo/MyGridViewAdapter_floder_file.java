/*
 * Shows a grid of photo and video paths in one of four modes chosen at construction. The two
 * floder modes draw one tile per folder, with its name and file count read from
 * Picture_Video_Activity.image_info or video_info at the same position. The two file modes draw a
 * thumbnail with a tap-to-open action and a tap-to-select mark. Selection is kept twice: in this
 * adapter's mSelectedImage and in Picture_Video_Activity through set_select_path and isSelect, and
 * tiles are drawn from the activity's answer. Tile size is fixed once from the screen width.
 */
package com.fenbetia.kuriosnap.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbetia.kuriosnap.Picture_Video_Activity;
import com.fenbetia.kuriosnap.R;
import com.fenbetia.kuriosnap.thread.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class MyGridViewAdapter_floder_file extends BaseAdapter {

	/**
	 * Values passed as the constructor's mode and compared in getView; a mode outside 1 to 4 makes
	 * getView return null.
	 */
	public static int image_floder_mode = 1;
	public static int image_file_mode = 2;
	public static int video_floder_mode = 3;
	public static int video_file_mode = 4;

	private Context mContext = null;
	/**
	 * Filled element by element in the constructor and set_data_change, so later edits to the
	 * caller's list do not reach the grid.
	 */
	private List<String> mList = new ArrayList<String>();
	private int mMode = 0;
	/**
	 * Paths selected through this adapter's select marks; set_data_change and clear_select empty
	 * it, and get_select hands out a copy.
	 */
	private List<String> mSelectedImage = new ArrayList<String>();
	private int width = 0;
	/**
	 * Position of the floder tile drawn with the highlighted background; it starts at 0, so the
	 * first tile is highlighted until set_floder_position is called.
	 */
	private int floder_position = 0;

	public MyGridViewAdapter_floder_file(Context context, List<String> list,
			int mode) {
		mContext = context;
		if (list != null) {
			mList.clear();
			for (int i = 0; i < list.size(); i++)
				mList.add(list.get(i));
		}
		mMode = mode;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Example on a 1080 px wide screen: floder tiles are 1080 / 3 = 360 px and file tiles are
		// 1080 * 2 / 9 = 240 px. Multiplying before the integer division keeps the result exact.
		if (mMode == image_floder_mode || mMode == video_floder_mode) {
			width = dm.widthPixels / 3;
		} else {
			width = dm.widthPixels * 2 / 9;
		}
	}

	@Override
	public int getCount() {
		try {
			return mList.size();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the paths and drops the local selection, but does not touch the selection held by
	 * Picture_Video_Activity.
	 */
	public void set_data_change(List<String> list) {
		mList.clear();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (mMode == image_file_mode)
					Log.d("", "===========file_path=" + i + list.get(i));
				mList.add(list.get(i));
			}
		}
		mSelectedImage.clear();
		this.notifyDataSetChanged();

	}

	public void clear_select() {
		mSelectedImage.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * Returns null, not an empty list, when nothing is selected, so callers must check for null.
	 */
	public List<String> get_select() {
		List<String> list = null;
		if (mSelectedImage.size() > 0) {
			list = new ArrayList<String>();
			for (int i = 0; i < mSelectedImage.size(); i++)
				list.add(mSelectedImage.get(i));
		}
		return list;
	}

	/**
	 * notifyDataSetChanged makes the grid redraw, so both the old and the new highlighted tile get
	 * their backgrounds updated.
	 */
	public void set_floder_position(int floder_position) {
		this.floder_position = floder_position;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mMode == image_floder_mode || mMode == video_floder_mode) {
			ViewHolder viewHolder = floder_view_holder(position, convertView,
					parent);
			View view = viewHolder.getConvertView();
			// In this branch mMode is a floder mode, so the fallback inflate always picks
			// grid_item.
			if (view != null)
				return view;
			else
				return LayoutInflater.from(mContext).inflate(
						(mMode != video_file_mode) ? R.layout.grid_item
								: R.layout.video_item, null);

		} else if (mMode == image_file_mode || mMode == video_file_mode) {
			ViewHolder viewHolder = imagefile_view_holder(position,
					convertView, parent);
			return viewHolder.getConvertView();
		}
		return null;
	}

	/**
	 * Builds a file tile from grid_item in image_file_mode or video_item in video_file_mode; both
	 * layouts must hold image_view1 and image_xuanzhe.
	 */
	private final ViewHolder imagefile_view_holder(final int position,
			View convertView, ViewGroup parent) {
		final ViewHolder viewHolder = ViewHolder.get(mContext, convertView,
				parent, (mMode == image_file_mode) ? R.layout.grid_item
						: R.layout.video_item, position);
		final ImageView imageview = viewHolder.getView(R.id.image_view1);
		final ImageView select = viewHolder.getView(R.id.image_xuanzhe);

		// The cast needs image_view1's parent to be a RelativeLayout; the image is forced square
		// at the width computed in the constructor.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageview
				.getLayoutParams();
		params.width = width;
		params.height = width;
		imageview.setLayoutParams(params);

		viewHolder.setImageResource(R.id.image_view1, R.drawable.pictures_no);
		viewHolder
				.setImageByUrl(R.id.image_view1, mList.get(position), true, mContext);
		// Resets the mark and the tint to unselected first, so a reused tile shows as selected
		// only when the isSelect check below says so.
		select.setImageResource(R.drawable.picture_unselected);
		imageview.setColorFilter(null);
		imageview.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mContext != null) {
				String file_path = mList.get(position);
				File Fname = new File(file_path);
				// A path whose file no longer exists shows a toast and starts no activity.
				if (!Fname.exists()) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.no_file_title), Toast.LENGTH_LONG).show();
					return;
				}else{
					Fname = new File(mList.get(position));
				}
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri u = BitmapUtilities.getFileUrl(Fname, mContext);
				// The extension test is case-sensitive on exactly four forms; "clip.Mp4" falls
				// through to the image branch.
				if (file_path.endsWith(".MP4") || file_path.endsWith(".mp4") || file_path.endsWith(".MOV") || file_path.endsWith(".mov")) {
				// From API 24 the uri from getFileUrl is kept and read access is granted; on older
				// versions it is replaced by a plain file uri.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					//nougat
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}else {
					u = Uri.fromFile(Fname);
				}
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(u, "video/*");
				mContext.startActivity(intent);
			}else{
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(u, "image/*");
				mContext.startActivity(intent);
			}
		}}
		});

		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// set_select_path's result decides the toggle: true adds the path and marks the
				// tile, false removes the first equal path and clears the mark, keeping both
				// selection stores in step.
				if (Picture_Video_Activity.set_select_path(mList.get(position))) {
					mSelectedImage.add(mList.get(position));
					select.setImageResource(R.drawable.pictures_selected);
					// "#77000000" is a semi-transparent black overlay that darkens selected
					// thumbnails.
					imageview.setColorFilter(Color.parseColor("#77000000"));
				} else {
					mSelectedImage.remove(mList.get(position));
					select.setImageResource(R.drawable.picture_unselected);
					imageview.setColorFilter(null);
				}
			}
		});
		if (Picture_Video_Activity.isSelect(mList.get(position))) {
			select.setImageResource(R.drawable.pictures_selected);
			imageview.setColorFilter(Color.parseColor("#77000000"));
		}
		return viewHolder;

	}
	
	
	  /**
	   * Gives 0 for a missing file; otherwise the count FileInputStream.available() reports. The
	   * stream closes through try-with-resources.
	   */
	  public static long getFileSize(File file) throws Exception
	  {
	    long size = 0;
	    if (file.exists())
	    {
	      try (FileInputStream fis = new FileInputStream(file)) {
	        size = fis.available();
	      }
	    }
	    return size;
	  }


	private final ViewHolder floder_view_holder(final int position,
			View convertView, ViewGroup parent) {

		// 缓存
		final ViewHolder viewHolder = ViewHolder.get(mContext, convertView,
				parent, R.layout.floder_item, position);
		ImageView imageView = viewHolder.getView(R.id.image_view_floder);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
				.getLayoutParams();
		params.width = width;
		params.height = width;
		imageView.setLayoutParams(params);
		imageView.setColorFilter(null);
		viewHolder.setImageResource(R.id.image_view_floder,R.drawable.pictures_no);
		viewHolder.setImageByUrl(R.id.image_view_floder, mList.get(position),false, mContext);

		TextView text = viewHolder.getView(R.id.floder_name);
		TextView size = viewHolder.getView(R.id.floder_size);

		RelativeLayout layout = viewHolder.getView(R.id.layout_image);
		// Only the tile at floder_position gets the pressed-style background.
		layout.setBackgroundResource((floder_position == position) ? R.drawable.shape_gray_square_bg_p
				: R.drawable.shape_gray_square_bg);

		if (mMode == image_floder_mode) {

			// Assumes the grid positions line up with the activity's info list; when the list is
			// shorter, the name and count are left unset.
			if (position < Picture_Video_Activity.image_info.size()) {
				FileInfo info = Picture_Video_Activity.image_info.get(position);
				// The name is the text after the last '/', e.g. "/sdcard/DCIM/Camera" gives
				// "Camera". The count is the number of entries in file_path.
				text.setText("" + info.floder_path.substring(info.floder_path.lastIndexOf("/") + 1));
				size.setText(""+info.file_path.size());
			}
		} else if (mMode == video_floder_mode) {
			if (position < Picture_Video_Activity.video_info.size()) {
				FileInfo info = Picture_Video_Activity.video_info.get(position);
				text.setText("" + info.floder_path.substring(info.floder_path.lastIndexOf("/") + 1));
				size.setText(""+info.file_path.size());
			}
		}

		return viewHolder;
	}

}
