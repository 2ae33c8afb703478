/*
 * Shows a RecordSet in whichever list widget it is given (GridView, ListView, Spinner or
 * HorizontalListView) and attaches itself as that widget's adapter. Each row's layout is picked
 * through getItemLayoutType and the mListItems map, then filled by the activity's
 * applyRecordOnLayout and passed to the overridable each, onClick and onLongClick hooks. For
 * GridView and ListView, scrolling near the end calls onListScrollEnding, which triggers the
 * paginator from definePaginator; a ListView also gets that paginator's footer. Every
 * notifyDataSetChanged also shows or hides the empty view whose id is set through the static
 * setEmpty.
 */
package com.dalmeria.studio.data;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.view.HorizontalListView;

import java.util.Map;

public class RecordSetAdapter extends ArrayAdapter<Record> 
{
	/**
	 * Example for a ListView: firstVisibleItem 10 and visibleItemCount 6 give 16, and a
	 * totalItemCount of 20 minus 4 is also 16, so more items are requested.
	 */
	private final static int PRELOAD_OFFSET = 4; // items before the end before the list is requesting new items

	protected View mListView;	
	protected RecordSet mRecords;
	public RecordSetPaginator mPaginator;
	public View mPaginatorLayout; // loading, preloader

	/**
	 * Shared by every adapter instance: -1 means unset and makes the constructor warn, 0 turns the
	 * empty view off, and a positive value is a view id looked up in the list's parent.
	 */
	private static int mEmpty = -1;
	protected DalmeriaActivity mContext = null;
	/**
	 * Maps a view type returned by getItemLayoutType to a layout resource; the entry at key 0 is
	 * also the default layout handed to ArrayAdapter.
	 */
	protected SparseIntArray mListItems;
	
	public RecordSetAdapter(DalmeriaActivity context, RecordSet records, SparseIntArray resource, final View listView)
	{
		super(context, resource.get(0), records);
		mRecords = records;
		mListView = listView;
		mListItems = resource;
		mContext = context;

		if (mEmpty == -1)
			Log.w("RecordSetAdapter", "Empty list is not set, please use RecordSetAdapter.setEmpty(int). Set to 0 to disable this warning.");
		
		if (mListView != null) mListView.setVisibility(View.VISIBLE);
		
		// The adapter, paginator, footer and listeners are attached even when there are no records
		// yet, so rows added or set later are shown.
		toggleEmptyText();
		{
			try
			{
				// The paginator and its footer are built before the widget type is checked, so the
				// footer can be added before setAdapter, as older ListView versions require.
				mPaginator = this.definePaginator();
				
				if (mPaginator != null) 
					mPaginatorLayout = mPaginator.getFooterPreloader(this.getContext());
				
				// The throw goes to the catch below, which only prints it, so the adapter is still
				// built but attached to no widget.
				if (listView == null)
					throw new Exception("ListView cound not be found. Make sure to call setContentView() before adapter.");
				
				// A GridView gets no footer, and its scroll check asks for more items within 12 of
				// the end rather than PRELOAD_OFFSET.
				if (listView instanceof GridView)
				{
					((GridView)mListView).setAdapter(this);	
					((GridView)mListView).setOnScrollListener(new AbsListView.OnScrollListener() {
						
						public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {}
						
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
						{
							if (firstVisibleItem + visibleItemCount >= totalItemCount - 12 && !mLoadingMore)
								onListScrollEnding();
						}
					});
				}
				else if (listView instanceof ListView)
				{
					if (mPaginatorLayout != null) ((ListView)mListView).addFooterView(mPaginatorLayout);				
					
					((ListView)mListView).setAdapter(this);
					((ListView)mListView).setOnScrollListener(new AbsListView.OnScrollListener() {
						
						public void onScrollStateChanged(AbsListView view, int scrollState) {}
						
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
						{
							if (firstVisibleItem + visibleItemCount >= totalItemCount - PRELOAD_OFFSET && !mLoadingMore)
								onListScrollEnding();
						}
					});
				}
				else if (listView instanceof Spinner)
				{
					((Spinner)mListView).setAdapter(this);
					Spinner spinner = getSpinner();
					// A selection passes a null convertView to onClick, unlike row clicks from
					// getView.
					spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
						{
							// The list passed to this constructor, which set() refills.
							onClick(records.get(pos), pos, view, null);
						}

						public void onNothingSelected(AdapterView<?> parent) 
						{}
					});
				}
				else if (listView instanceof HorizontalListView)
				{
					((HorizontalListView)mListView).setAdapter(this);	
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}		
		}
	}
	
	public RecordSetAdapter()
	{
		// The cast selects the DalmeriaActivity/View overload, since a bare null would also match
		// the DalmeriaFragment one.
		this((DalmeriaActivity)null, null, 0, null);
	}
	
	public RecordSetAdapter(DalmeriaActivity context, RecordSet records, int resource, int listView)
	{
		// findViewById only finds the widget once the activity's content view has been set.
		this(context, records, RecordSetAdapter.getItems(resource), context.findViewById(listView));
	}	
	
	public RecordSetAdapter(DalmeriaFragment<?> context, RecordSet records, int resource, int listView)
	{
		// The fragment's view must already exist here, since findViewById is called on it.
		this(context.getAppActivity(), records, RecordSetAdapter.getItems(resource), context.getView().findViewById(listView));
	}
	
	public RecordSetAdapter(DalmeriaFragment<?> context, RecordSet records, SparseIntArray resources, int listView) 
	{
		this(context.getAppActivity(), records, resources, context.getView().findViewById(listView));
	}
	
	public RecordSetAdapter(DalmeriaActivity context, RecordSet records, SparseIntArray resources, int listView) 
	{
		this(context, records, resources, context.findViewById(listView));
	}
	
	public RecordSetAdapter(DalmeriaActivity context, RecordSet records, int resource, View listView) 
	{
		this(context, records, RecordSetAdapter.getItems(resource), listView);
	}
	
	public RecordSetAdapter(DalmeriaFragment<?> context, RecordSet records, int resource, View listView)
	{
		
		this(context.getAppActivity(), records, RecordSetAdapter.getItems(resource), listView);
	}
	
	/**
	 * Binds the resource (int) to the view type ID 0
	 */
	protected static SparseIntArray getItems(int resource)
	{
		// Key 0 matches the default getItemLayoutType, so a single-layout adapter needs no other
		// entries.
		SparseIntArray items = new SparseIntArray();	
		items.append(0, resource);
		return items;
	}
	
	public void add(RecordSet list)
	{
		// Each record goes through ArrayAdapter.add; the final call refreshes once more so the
		// empty view is updated after the whole batch.
		for(Record record : list) this.add(record); 
		this.notifyDataSetChanged();
	}
	
	public void set(RecordSet data)
	{
		// Refills the list given to the constructor, which ArrayAdapter's add(), clear() and
		// getItem() act on too.
		if (data != mRecords)
		{
			// Clearing first when data is the same list would empty both, leaving nothing to copy;
			// that is why the identity check comes first.
			mRecords.clear();
			mRecords.addAll(data);
		}
		this.notifyDataSetChanged();
	}
	
	public ListView getListView()
	{
		// The getters below are plain casts, so they throw ClassCastException when the widget is
		// of another type.
		return ((ListView)mListView);
	}
	
	public GridView getGridView()
	{
		return (GridView)mListView;
	}
	
	// allows the different views to define what data is correct
	public Record repackItem(Record data)
	{
		return data;
	}
	
	public Spinner getSpinner()
	{
		return (Spinner)mListView;
	}
	
	public void removeFooterView(View footerView)
	{
		((ListView)mListView).removeFooterView(footerView);
	}
	
	public void remove(int position)
	{
		// Removes by index straight from the shared list, then refreshes the widget and the empty
		// view.
		mRecords.remove(position);
		this.notifyDataSetChanged();
	}
	
	protected View inflate(Record record, Integer resource, View convertView)
	{
		// A recycled view is reused only if its holder recorded the same layout resource. A view
		// with no tag gets a new holder with layout 0, which matches no real resource, so it is
		// inflated again. A view whose tag is not a ViewHolder gets a null holder and is always
		// inflated again.
		boolean toInflate = true;
		
		// Try to recover holder view
		ViewHolder holder = ViewHolder.getViewHolder(convertView);
		if (holder != null)
		{
			if (holder.isThisMyLayout(resource))
			{
				toInflate = false;
			}
			else
			{
				toInflate = true;
			}
		}
		
		// If not found create it
		if (convertView == null || toInflate)
		{
			convertView = View.inflate(mContext, resource, null);
			holder = ViewHolder.getViewHolder(convertView);
			if (holder != null)
			{
				// Storing the resource lets the next recycle of this view compare layouts in
				// isThisMyLayout.
				holder.setItemLayout(resource); // Save View ID to avoid problems
				// Sub-views whose ids come from customItemViews are looked up once and kept in the
				// holder, keyed by the id as a string.
				holder.addCustomViews(convertView, this.customItemViews(record, convertView)); // Save the custom sub views
			}
		}		
		
		// Cancel all `unfinished` ImageRecords
		Object tmp = convertView.getTag();
		// If the view's tag is a Record, each ImageRecord value with a non-empty URL has its
		// loading cancelled.
		if (tmp != null && tmp instanceof Record)
		{
			Record combine = (Record) tmp;
			for (Map.Entry<String, Object> set : combine.entrySet()) 
			{
				Object value = set.getValue();
				if (value instanceof ImageRecord)
				{
					String tag = ((ImageRecord)value).getURL();
					if (!"".equals(tag)) ImageRecord.cancelLoading(tag);
				}
			}
		}
		
		return convertView;
	}
	
	/**
	 * Provide the Integer of the Views defined in the xml layout file
	 * @return Array of Integer with all the ids
	 */
	public Integer[] customItemViews(Record record, View convertView)
	{
		// The default gives no ids, so nothing extra is kept in the holder.
		return new Integer[]{
			
		};
	}
	
	@Override
	public void clear() 
	{
		// Resetting the flag lets scrolling request items again after the list is emptied.
		mLoadingMore = false; // clear the preloading state
		super.clear();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup row) 
	{
		// Rows are read from mRecords rather than getItem; a null record hands back convertView
		// unchanged, which may itself be null.
		final Record record = mRecords.get(position);
		
		if (record == null)
			return convertView;
		
		// The type from getItemLayoutType picks the layout from mListItems; a type with no entry
		// gives SparseIntArray's default of 0.
		convertView = inflate(record, mListItems.get(getItemLayoutType(record, convertView)), convertView);		
		
		// The row must contain a view with the id named item; without it the error is logged and
		// the row is returned unfilled and without listeners.
		int itemId = mContext.getResources().getIdentifier("item", "id", mContext.getPackageName());
		final View listItem = convertView.findViewById(itemId);
		
		if (listItem == null)
		{
			Log.e("RecordSetAdapter", "Could not found View with id @+id/item.");
			return convertView;
		}
		
		// The record is applied to the view from getItemToApply, which by default is the whole
		// row.
		mContext.applyRecordOnLayout(record, getItemToApply(record, convertView));
		final View viewHandle = convertView;
		
		// A HorizontalListView gets a single widget-level listener, replaced on each getView, that
		// reads the record at click time. Other widgets get a listener on each row's item view
		// that holds this call's record and position.
		if (mListView instanceof HorizontalListView)
		{
			final RecordSetAdapter adapter = this;
			((HorizontalListView)mListView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					adapter.onClick(mRecords.get(position), position, view.findViewById(itemId), view);
				}
			});
		}
		else 
		{
			final RecordSetAdapter adapter = this;
			listItem.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					adapter.onClick(record, position, listItem, viewHandle);
				}
			});
		}
		
		final RecordSetAdapter adapter = this;
		// Long-click is wired for every widget type, and onLongClick's result tells Android
		// whether the event was consumed.
		listItem.setOnLongClickListener(new View.OnLongClickListener() 
		{				
			@Override
			public boolean onLongClick(View v) 
			{
				return adapter.onLongClick(record, position, listItem, viewHandle);
			}
		});
		
		// each gets the final say and returns the view that is actually shown for the row.
		return each(record, position, listItem, convertView);
	}
	
	protected int getItemLayoutType(Record record, View convertView) { return 0; }
	
	protected View getItemToApply(Record record, View convertView)
	{
		return convertView;
	}
	
	public int size()
	{
		return mRecords.size();
	}
	
	/**
	 * 
	 * @return The array of records
	 */
	public RecordSet getRecords()
	{
		return mRecords;
	}
		
	// while set, scrolling to the end of the list does not request more items
	public boolean mLoadingMore = false;
	
	// Setup display of the given view when a list is empty.
	private boolean toggleEmptyText()
	{
		boolean isEmpty = true;
		
		// A missing widget skips this branch, so toggleEmptyText returns false and changes
		// nothing.
		if (this.mListView != null && this.size() < 1) 
		{
			isEmpty = true;
			if (RecordSetAdapter.mEmpty > 0)
			{
				View empty = ((View) this.mListView.getParent()).findViewById(RecordSetAdapter.mEmpty); 
				if (empty != null)
				{
					empty.setVisibility(View.VISIBLE);	
					
					// A ListView with header views stays visible, so its headers still show above
					// the empty view.
					if (mListView instanceof ListView && ((ListView)mListView).getHeaderViewsCount() == 0)
						this.mListView.setVisibility(View.GONE);
				}
			}
		} 
		else  
		{
			isEmpty = false;
			if (RecordSetAdapter.mEmpty > 0 && this.mListView != null)
			{
				View empty = ((View) this.mListView.getParent()).findViewById(RecordSetAdapter.mEmpty); 		
				if (empty != null)
				{
					empty.setVisibility(View.GONE);
					// The list is shown again here, since the empty branch may have hidden it.
					this.mListView.setVisibility(View.VISIBLE);
				}
			}
		}
		
		return isEmpty;
	}
	
	// ------------------- On Actions ------------------ 
		
	public View each(Record record, Integer position, View v, View convertView) 
	{
		return convertView;
	};	
	
	public void onClick(Record record, Integer position, View v, View convertView) 
	{}

	public void onListScrollEnding() 
	{
		// The paginator ignores the call while it is loading, after an error or once finished.
		if (mPaginator != null) mPaginator.trigger(this);
	}
	
	public boolean onLongClick(Record record, Integer position, View v, View convertView)
	{
		return false;
	}
	
	public RecordSetPaginator definePaginator()
	{
		// With the default null there is no footer, and reaching the end of the list does nothing.
		return (RecordSetPaginator) null;
	}
	
	public void setAnimation(LayoutAnimationController controller)
	{
		// A widget that is not a ViewGroup fails the cast, which is caught and logged.
		try
		{
			((ViewGroup)mListView).setLayoutAnimation(controller);
		}
		catch (Exception e)
		{
			Log.w("RecordSetAdapter", "Error applying animation to the list.");
			e.printStackTrace();
		}
	}
	
	public static void setEmpty(int id)
	{
		// Being static, the id applies to adapters created later and to every later empty check.
		RecordSetAdapter.mEmpty = id;
	}
	
	public boolean hasHeader()
	{
		return ((mListView instanceof ListView) && ((ListView)mListView).getHeaderViewsCount() != 0);
	}
	
	// ------------------- Overrite -------------------
	
	@Override
	public int getCount()
	{
		return this.mRecords.size();
	}
	
	// A Spinner's drop-down shows the adapter's own rows.
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// Drop-down rows go through getView, so they get the same layout, record binding and
		// listeners.
		return getView(position, convertView, parent);
	}
	
	@Override
	public void notifyDataSetChanged() 
	{
		super.notifyDataSetChanged();
		// ArrayAdapter's own add and clear call this method too, so the empty view follows every
		// change.
		toggleEmptyText();
	}
	
}
