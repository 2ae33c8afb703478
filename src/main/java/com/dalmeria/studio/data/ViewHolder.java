package com.dalmeria.studio.data;

import android.view.View;

import java.util.HashMap;

/**
 * Per-row cache kept in the view's tag: the layout id it was inflated from and its sub views by
 * string key.
 */
public class ViewHolder
{
	/**
	 * Layout id of the item
	 */
	int mItemLayout = 0;
	
	/**
	 * The item View
	 */
	View mItem;
	
	/**
	 * HashMap of sub views by key
	 */
	HashMap<String, View> mListOfSubItems;

	
	public ViewHolder(View item)
	{
		this.mItem = item;
		this.mListOfSubItems = new HashMap<String, View>();
	}
	
	public ViewHolder(View item, int itemLayout)
	{
		this.mItem = item;
		this.mItemLayout = itemLayout;
		this.mListOfSubItems = new HashMap<String, View>();
	}
	
	/**
	 * Put on [key, value]
	 */
	public void put(Object key, View value)
	{
		// Keys are stored by toString(), so 5 and "5" are the same entry.
		this.mListOfSubItems.put(key.toString(), value);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends View> T get(Object key)
	{
		return (T) this.mListOfSubItems.get(key.toString());
	}
	
	public void setItemLayout(int id)
	{
		mItemLayout = id;
	}
	
	public int getItemLayout()
	{
		return mItemLayout;
	}
	
	/**
	 * Return the View Holder of the view, creating one if needed
	 * @return ViewHolder
	 */
	public static ViewHolder getViewHolder(View v)
	{
		return getViewHolder(v, 0);
	}
	
	/**
	 * Return the View Holder of the view, creating one if needed
	 * @param layout id
	 * @return ViewHolder, or null if the view has another tag
	 */
	public static ViewHolder getViewHolder(View v, int layout)
	{
		if (v == null)
			return null;
		
		Object wrapper = v.getTag();
		if (wrapper == null) // if not holder set new one
		{
			wrapper = new ViewHolder(v, layout);
		}
		else if (!(wrapper instanceof ViewHolder)) 
		{
			// The other tag is left unchanged and null is returned.
			return null;	
		}
		
		v.setTag(wrapper);
		return (ViewHolder) wrapper;
	}
	
	/**
	 * @param key The key in the ViewHolder object
	 * @return Boolean if found key
	 */
	public boolean containsKey(Object key)
	{
		return this.mListOfSubItems.containsKey(key.toString());
	}

	/**
	 * Check if the layout_id is from this View/ViewGroup
	 * @return true if it's this layout
	 */
	public boolean isThisMyLayout(Integer layoutId) 
	{
		// A null layoutId throws when unboxed.
		return this.mItemLayout == layoutId;
	}

	public void addCustomViews(View convertView, Integer[] customItemViews) 
	{
		for (Integer id : customItemViews)
		{
			View subitem = convertView.findViewById(id);
			if (subitem != null)
			{
				// Ids not present in the layout are skipped, and stored keys are the id as text.
				this.put(id+"", subitem);
			}
		}
	}
}
