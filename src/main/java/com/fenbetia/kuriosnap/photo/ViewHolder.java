/*
 * Inflates a list-item layout once and tags the inflated view with its holder, so a recycled view
 * gives back the same holder and its cache. The cache is a sparse array of child views keyed by
 * id. get() is the entry point: it builds a new holder when there is no convert view or no tag,
 * and otherwise reuses the tagged holder with an updated position. The setters find a child
 * through getView and return the holder, so calls can be chained.
 */
package com.fenbetia.kuriosnap.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder
{
	private final SparseArray<View> mViews;
	public int mPosition;
	private View mConvertView;
	
	
	private ViewHolder(Context context, ViewGroup parent, int layoutId, int position)
	{
		this.mPosition = position;
		this.mViews = new SparseArray<View>();
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent,
				false);
		mConvertView.setTag(this);
	}
	
	
	public static ViewHolder get(Context context, View convertView,
			ViewGroup parent, int layoutId, int position)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			// A fresh holder inflates its own view, so the caller must return getConvertView() and
			// not its own convertView.
			holder = new ViewHolder(context, parent, layoutId, position);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
			if(holder==null)
			{
				// An untagged convertView is not reused; a new view is inflated in its place.
				holder = new ViewHolder(context, parent, layoutId, position);
			}
			holder.mPosition = position;
		}
		return holder;
	}
	
	public View getConvertView()
	{
		return mConvertView;
	}
	
	/**
	 * The cast is unchecked, so an id of the wrong kind fails with ClassCastException where the
	 * result is assigned, for example setText on an ImageView id.
	 */
	public <T extends View> T getView(int viewId)
	{
		View view = mViews.get(viewId);
		if (view == null)
		{
			view = mConvertView.findViewById(viewId);
			// A null lookup is stored too, and the next call searches again because the cached
			// value is null.
			mViews.put(viewId, view);
		}
		return (T) view;
	}
	
	public ViewHolder setText(int viewId, String text)
	{
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}
	
	public ViewHolder setImageResource(int viewId, int resId)
	{
		ImageView view = getView(viewId);
		view.setImageResource(resId);
		return this;
	}
	
	public ViewHolder setImageBitmap(int viewId, Bitmap bm)
	{
		ImageView view = getView(viewId);
		view.setImageBitmap(bm);
		return this;
	}
	
	/**
	 * isLocalFile must not be null, since unboxing it throws; true uses the file loader and false
	 * uses the other loader, both fetched through getInstance with the same arguments.
	 */
	public ViewHolder setImageByUrl(int viewId, String url,Boolean isLocalFile,Context mContext)
	{
		if(isLocalFile)
		{
			ImageLoader_file.getInstance(3,
				ImageLoader_file.Type.LIFO).loadImage(url, getView(viewId),mContext);
		}else{
			ImageLoader.getInstance(3,
					ImageLoader.Type_1.LIFO).loadImage(url, getView(viewId),mContext);
		}
		return this;
	}
	
	public int getPosition()
	{
		return mPosition;
	}
	

}
