/*
 * A Spinner that fills itself from a string array or an array resource, using fixed layouts for
 * the closed view and the dropdown rows. A string array stored with setListString before the view
 * is attached is applied when it attaches, and the first entry is selected.
 */
package com.pellaria.chrysler.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.pellaria.chrysler.R;

public class ChryslerSpinner extends Spinner 
{
	private int mItem;
	private String[] mItemString = null;
	private final Context mConext;
	public static final int SPINNER_LAYOUT_RESOURSE = R.layout.base_list__spinner;
	public static final int SPINNER_LAYOUT_RESOURSE_ITEM = R.layout.base_list__spinner_item;
	
	public ChryslerSpinner(Context context) 
	{
		super(context);
		mConext = context;
	}

	public ChryslerSpinner(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mConext = context;
	}

	public ChryslerSpinner(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		mConext = context;
	}
	
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// Only a list stored through setListString is applied here. Without one, the adapter stays
		// unset until a caller uses one of the configureSpinner overloads.
		if(getListString() != null)
			configureSpinner(getListString(), true);
	}
	
	public void configureSpinner(String[] list, boolean ASC)
	{
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayAdapter<String> mAdapter = new ArrayAdapter(mConext, SPINNER_LAYOUT_RESOURSE, list);
		mAdapter.setDropDownViewResource(SPINNER_LAYOUT_RESOURSE_ITEM);
		if(mAdapter != null)
		{
		    setAdapter(mAdapter);
		    // ASC selects the first entry and otherwise the last. For example, a three-item list
		    // with ASC false selects index 2, and passing false to setSelection means no
		    // animation.
		    if(ASC)
		    	setSelection(0, false);
		    else
		    	setSelection(list.length-1, false);
		}
	}
	
	/**
	 * list is an array resource ID. This overload uses the same two layouts as the String[]
	 * overload and always selects the first entry.
	 */
	public void configureSpinner(int list)
	{
		@SuppressWarnings({"unchecked", "rawtypes" })
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), list, SPINNER_LAYOUT_RESOURSE);
		adapter.setDropDownViewResource(SPINNER_LAYOUT_RESOURSE_ITEM);
		if(adapter != null)
		{
		    setAdapter(adapter);
		    setSelection(0, false);
		}
	}
	
	public void setListItems(int list)
	{
		this.mItem = list;
	}
	
	public int getListItems()
	{
		return this.mItem;
	}
	
	protected int getDefaultSelection()
	{
		return 0;
	}
	
	public String[] getListString()
	{
		return this.mItemString;
	}
	
	public void setListString(String[] list)
	{
		this.mItemString = list;
	}
}
