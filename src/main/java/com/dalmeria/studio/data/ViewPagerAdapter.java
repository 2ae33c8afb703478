/*
 * Attaches itself to a ViewPager found by id in the activity and builds each page from the
 * overridable getFragment with the shared RecordSet. Fragments that currently exist are tracked by
 * position: getItem adds them and destroyItem removes them. The page count is mSize, with negative
 * values treated as 0, and page selections are forwarded to onPageChanged. slideShow advances
 * pages on a Timer, going back to the first page after the last record, and stops once the
 * activity is finishing.
 */
package com.dalmeria.studio.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ViewPagerAdapter extends FragmentStatePagerAdapter
{
	private DalmeriaActivity mContext;
	private ViewPager mPager;
	private int mSize;
	/**
	 * Holds only fragments that are currently instantiated, so getFragmentOnPosition returns null
	 * for pages that were never built or have been destroyed.
	 */
	private HashMap<Integer, Fragment> mList = new HashMap<Integer, Fragment>();
	private View mLayout;
	private RecordSet mData;
	private Timer mTimer;

	/**
	 * Leaves the pager, data and activity unset, so methods that use them need one of the other
	 * constructors.
	 */
	public ViewPagerAdapter(FragmentManager fm)
	{
		super(fm);
	}

	public ViewPagerAdapter(DalmeriaActivity context, Integer viewId, RecordSet data, int size)
	{
		super(context.getSupportFragmentManager());
		mContext = context;
		mPager = (ViewPager)mContext.findViewById(viewId);
		mPager.setHorizontalScrollBarEnabled(true);
		mData = data;
		mSize = size;
		mPager.setAdapter(this);
		mPager.setOffscreenPageLimit(1);
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int i)
			{
				onPageChanged(i);
			}
			@Override
			public void onPageScrolled(int i, float v, int i2) {}
			@Override
			public void onPageScrollStateChanged(int i) {}
		});
	}
	
	public ViewPagerAdapter(DalmeriaActivity context, Integer viewId, RecordSet data, int size, View layout)
	{
		super(context.getSupportFragmentManager());
		mLayout = layout;
		mContext = context;
		mPager = (ViewPager)mContext.findViewById(viewId);
		mPager.setHorizontalScrollBarEnabled(true);
		mData = data;
		mSize = size;
		// Keeps two pages on each side of the current one alive, against one page in the other
		// constructor.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(this);
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int i)
			{
				onPageChanged(i);
			}
			@Override
			public void onPageScrolled(int i, float v, int i2) {}
			@Override
			public void onPageScrollStateChanged(int i) {}
		});
	}
	
	/**
	 * Return a new Fragment on the position
	 * @param position
	 * @return Fragment
	 */
	public DalmeriaFragment<DalmeriaActivity> getFragment(RecordSet data, int position, ViewPager pager)
	{
		// The default returns null, so pages come from a subclass override.
		return null;
	}
	
	@Override
	public Fragment getItem(int position)
	{
		Fragment frag = getFragment(mData, position, mPager);
		mList.put(position, frag);
		return frag;
	}
	
	public Fragment getFragmentOnPosition(int position)
	{
		return mList.get(position);
	}
	
	public void onPageChanged(int position)
	{
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		super.destroyItem(container, position, object);
		// Removing after super keeps the map in step with the fragments the pager still holds.
		mList.remove(position);
	}
	
	@Override
	public int getCount()
	{
		return getSize();
	}
	
	public int getSize()
	{
		// A negative size gives 0 pages rather than a negative count.
		return ((this.mSize > 0) ? this.mSize : 0);
	}
	
	public int getCurrentPosition()
	{
		return mPager.getCurrentItem();
	}
	
	public void slideShow(final int speed)
	{
		// A second call replaces the running slideshow.
		if (mTimer != null)
			mTimer.cancel();
		// The task keeps its own timer, so it cancels that timer even after a later call has
		// replaced mTimer.
		final Timer timer = mTimer = new Timer();
		
		class SwitchPageTask extends TimerTask 
		{
			public void run() 
			{
				// Leaving the screen ends the slideshow, so the timer no longer holds the activity.
				if (mContext.isFinishing())
				{
					timer.cancel();
					return;
				}
				// Timer tasks run on the timer's own thread, so the page change is posted to the
				// UI thread.
				mContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() 
					{
						// Wrapping uses the number of records, not getCount; with 5 records, page
						// 4 goes back to page 0.
						if ((mPager.getCurrentItem() == (mData.size() - 1)))
							mPager.setCurrentItem(0, true);
						else
							mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
					}
				});				
			}
		}
		int startAfter = 2000; // wait 2 seconds before the first page switch
		// speed is in seconds: 3 switches every 3000 ms after a first wait of 2000 ms. A speed of
		// 0 or less makes Timer.schedule throw IllegalArgumentException.
		timer.schedule(new SwitchPageTask(), startAfter, speed*1000);
	}
	
	public void setAnimation(ViewPager.PageTransformer animation)
	{
		// Passing true draws pages in reverse order while the transformer runs.
		mPager.setPageTransformer(true, animation);
	}
	
	class Indicator extends View
	{
		public Indicator(Context context)
		{
			super(context);
		}
		@Override 
		public void onDraw(Canvas canvas)
		{
			// Draws an 80-pixel blue square at the view's center; a 200 by 100 view gets the
			// rectangle from (60,10) to (140,90).
			int dCenter = 40;
			int centerX = getWidth()/2;
			int centerY = getHeight()/2;
			
			Paint pnt = new Paint();
			pnt.setColor(Color.BLUE);
			Rect rectangle = new Rect(
					(centerX - dCenter), 
					(centerY - dCenter), 
					(centerX + dCenter), 
					(centerY + dCenter)
					);
			canvas.drawRect(rectangle, pnt);
		}
	}
}
