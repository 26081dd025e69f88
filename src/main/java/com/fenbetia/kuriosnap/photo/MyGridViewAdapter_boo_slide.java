package com.fenbetia.kuriosnap.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenbetia.data.Boomerang_file;
import com.fenbetia.kuriosnap.BooSlideActivity;
import com.fenbetia.kuriosnap.Picture_Video_Activity;
import com.fenbetia.kuriosnap.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of boomerang (.extension) and slideshow (.ssfs, .asfx) files for the "ppt" tab. Cells look
 * like MyGridViewAdapter_floder_file's file cells; the selection lives in Picture_Video_Activity.
 */
public class MyGridViewAdapter_boo_slide extends BaseAdapter {

	private Context mContext = null;
	/**
	 * Holds its own copy, so later changes to the caller's list reach the grid only through
	 * set_data_change.
	 */
	private List<String> mList = new ArrayList<String>();
	private int width = 0;

	/**
	 * Copies the caller's list; a null list leaves the adapter empty. Cells are 4.5 per screen
	 * width, as the file modes of the other adapter.
	 */
	public MyGridViewAdapter_boo_slide(Context context, List<String> list) {
		mContext = context;
		if (list != null)
			mList.addAll(list);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 2/9 of the screen width is 4.5 cells per row. For example, 1080 px gives 240 px cells.
		width = dm.widthPixels * 2 / 9;
	}

	@Override
	public int getCount() {
		return mList.size();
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
	 * Replaces every item; a null list leaves the adapter empty.
	 */
	public void set_data_change(List<String> list) {
		mList.clear();
		if (list != null)
			mList.addAll(list);
		this.notifyDataSetChanged();
	}

	/**
	 * Only redraws: the marks are read again from the activity's selection on every bind.
	 */
	public void clear_select() {
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String path = mList.get(position);
		ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent,
				R.layout.grid_item, position);
		final ImageView imageview = viewHolder.getView(R.id.image_view1);
		final ImageView select = viewHolder.getView(R.id.image_xuanzhe);

		// This cast holds only while image_view1 in grid_item sits directly in a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageview
				.getLayoutParams();
		params.width = width;
		params.height = width;
		imageview.setLayoutParams(params);

		// Reset first, since a recycled view still holds the previous cell's state.
		imageview.setImageResource(R.drawable.pictures_no);
		// Clears the dimming a selected earlier cell may have left on this view.
		imageview.setColorFilter(null);
		select.setImageResource(R.drawable.picture_unselected);

		// A boomerang shows its first frame; a slideshow, or a boomerang without a readable
		// frame, keeps the placeholder.
		if (path.endsWith(".extension")) {
			Bitmap frame = first_frame(path);
			if (frame != null)
				imageview.setImageBitmap(frame);
		}

		imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, BooSlideActivity.class);
				intent.putExtra("path", path);
				// The context may be the application context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});

		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result says whether the path ends up selected. The cell is updated in place,
				// without notifyDataSetChanged.
				if (Picture_Video_Activity.set_select_path(path)) {
					select.setImageResource(R.drawable.pictures_selected);
					// #77000000 is black at alpha 0x77, about 47%, so the selected picture is
					// dimmed.
					imageview.setColorFilter(Color.parseColor("#77000000"));
				} else {
					select.setImageResource(R.drawable.picture_unselected);
					imageview.setColorFilter(null);
				}
			}
		});
		// Applied after the reset above, so a recycled cell bound to a selected path shows the
		// marks.
		if (Picture_Video_Activity.isSelect(path)) {
			select.setImageResource(R.drawable.pictures_selected);
			imageview.setColorFilter(Color.parseColor("#77000000"));
		}
		return viewHolder.getConvertView();
	}

	/**
	 * First non-null frame of a boomerang file, or null. Decoded on every bind; the files hold at
	 * most five small frames.
	 */
	private static Bitmap first_frame(String path) {
		for (Bitmap bm : new Boomerang_file(path).getBitmap()) {
			if (bm != null)
				return bm;
		}
		return null;
	}
}
