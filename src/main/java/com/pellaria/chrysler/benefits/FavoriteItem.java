/*
 * A list row that can be swiped left to reveal a delete button a quarter of the screen wide. Touch
 * handling on the inner item_container reads and sets the swiping flag owned by FavoritesIndex,
 * and disables the list while a settle animation runs. A movement under 5 dp is turned into a
 * delayed click. Deleting slides the row out and calls back into the fragment, and also asks the
 * server to remove the favorite. On SDK above 11 the offset is a real translationX; otherwise a
 * TranslateAnimation holds it, and the translation field keeps track of the offset.
 */
package com.pellaria.chrysler.benefits;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.pellaria.chrysler.R;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.ViewHolder;

public class FavoriteItem extends RelativeLayout {
	/**
	 * Duration of the swipe animation.
	 */
	private static final int SWIPE_DURATION = 400;

	/**
	 * Last horizontal offset given to item_container; on the older path it is the only record of
	 * that offset, because a view animation leaves getTranslationX at zero.
	 */
	Float translation;

	public FavoriteItem(Context context) {
		super(context);
	}

	public FavoriteItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FavoriteItem(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
	}

	protected void setDeleteSwipe(final FavoritesIndex fragment, final Record record) {
		final ViewHolder viewHolder = ViewHolder.getViewHolder(this);
		final View item = viewHolder.get(R.id.item_container);
		final View btnDelete = viewHolder.get(R.id.btn_delete);

		// A quarter of the screen, e.g. 270 px on a 1080 px wide screen; the reveal threshold
		// below uses this width.
		btnDelete.getLayoutParams().width = ImageRecord.getScreenWidth(getContext()) / 4;

		// Resets any offset left over when a row view is reused for another record.
		translation = setTranslatioX(item, 0f);

		item.setOnTouchListener(new OnTouchListener() {

			private float mDownX;
			// -1 marks the touch slop as not yet read, so it is fetched once, on the first touch.
			private int mSwipeSlop = -1;

			@SuppressLint({"NewApi", "ClickableViewAccessibility"})
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				if (mSwipeSlop < 0)
					mSwipeSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

				switch (event.getAction()) {
	
					case MotionEvent.ACTION_DOWN:
						// While another row is swiping, the down event is consumed without
						// recording a start point.
						if (fragment.getSwiping()) return true;
	
						mDownX = event.getX();
						break;
	
					case MotionEvent.ACTION_UP: {
						if (Build.VERSION.SDK_INT > 11)
							translation = v.getTranslationX();
							
						// event.getX is relative to the shifted view, so adding the current offset
						// puts x in the same frame as mDownX.
						float x = event.getX() + translation;
						float deltaX = x - mDownX;
						float deltaXAbs = Math.abs(deltaX);
						
						// A total move under 5 dp counts as a tap, e.g. 15 px at density 3. The
						// click is posted 60 ms later and false is returned.
						if (deltaXAbs < 5 * Global.getDensity()) {
							new Handler().postDelayed(new Runnable() { public void run() { item.performClick(); } }, 60);
							
							return false;
						}
	
						if (fragment.getSwiping()) {
							float endX;
							float endAlpha;
							// The button is revealed only when the drag is left and wider than the
							// button. Example: button 270 px, row 1080 px, drag -300 gives endX
							// -270, endAlpha about 0.28 and duration about 289 ms. A drag of -100
							// snaps back with endAlpha about 0.91 and duration about 37 ms.
							if (deltaX < 0 && deltaXAbs > btnDelete.getWidth()) {
								// Reveal delete button
								endX = -btnDelete.getWidth();
								endAlpha = deltaXAbs / v.getWidth();
							} else {
								// Snap back
								endX = 0;
								endAlpha = 1 - deltaXAbs / v.getWidth();
							}
	
							// endAlpha only sets the duration: the farther the drag, the shorter
							// the reveal and the longer the snap back.
							long duration = (long) ((1 - endAlpha) * SWIPE_DURATION);
							final float finalEndX = endX;
	
							// The list stays disabled until the animation listener re-enables it
							// and clears the swiping flag.
							fragment.getListView().setEnabled(false);
							if (Build.VERSION.SDK_INT > 11) {
								v.animate()
								.setDuration(duration)
								.translationX(endX)
								.setListener(new Animator.AnimatorListener() { 
									public void onAnimationStart(Animator animation) {}
									public void onAnimationCancel(Animator animation) {}
									public void onAnimationRepeat(Animator animation) {}
									public void onAnimationEnd(Animator animation) {
										fragment.getListView().setEnabled(true);
										fragment.setSwiping(false);
									} });
							} else {
								translation = setTranslatioX(v, endX, duration, new Animation.AnimationListener() {
									public void onAnimationStart(Animation animation) {
										// With view animations the real bounds do not move, so
										// z-order decides which view gets taps. The item is raised
										// when snapping back; the button is raised after a reveal.
										if(finalEndX == 0 ) v.bringToFront();
									}
									public void onAnimationRepeat(Animation animation) {}
									public void onAnimationEnd(Animation animation) {
										fragment.getListView().setEnabled(true);
										if (finalEndX != 0) btnDelete.bringToFront();
										fragment.setSwiping(false);
									}
								});
							}
						}
						break;
					}
	
					case MotionEvent.ACTION_MOVE: {
						if (Build.VERSION.SDK_INT > 11)
							translation = v.getTranslationX();
						
						float x = event.getX() + translation;
						float deltaX = x - mDownX;
						float deltaXAbs = Math.abs(deltaX);

						// A swipe starts once movement passes the touch slop; the list is then
						// told not to intercept, so it does not scroll mid-drag.
						if ((fragment.getSwiping() == false) && (deltaXAbs > mSwipeSlop)) {
							fragment.setSwiping(true);
							fragment.getListView().requestDisallowInterceptTouchEvent(true);
						}

						if (fragment.getSwiping()) 
							translation = setTranslatioX(v, deltaX < 0 ? deltaX : 0);
						
						break;
					}
					
					case MotionEvent.ACTION_CANCEL: {
						// A cancelled gesture returns the row to rest without animation.
						translation = setTranslatioX(v, 0);
						break;
					}
				}

				return true;
			}
		});
		
		btnDelete.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {	
				// On newer SDKs the row slides out by its full width before animateRemoval runs;
				// on older ones the record is removed at once. The server delete at the end is
				// requested in both cases without waiting.
				if (Build.VERSION.SDK_INT > 11) {
					item.animate()
					.setDuration(FavoritesIndex.MOVE_DURATION)
					.translationX(-viewHolder.<View>get(R.id.item_container).getMeasuredWidth())
					.setListener(new Animator.AnimatorListener() { 
						public void onAnimationStart(Animator animation) {}
						public void onAnimationRepeat(Animator animation) {}
						public void onAnimationCancel(Animator animation) {}
						public void onAnimationEnd(Animator animation) {
							fragment.animateRemoval(item);
						} });
				} else
					fragment.remove(record);
				FavoritesIndex.delete(FavoriteItem.this.getContext(), record.getInt("id"));
			}
		});
	}
	
	/**
	 * Zero-duration form used for immediate placement during drags and resets.
	 */
	public Float setTranslatioX(View view, float x) {
		return setTranslatioX(view, x, 0, null);
	}

	@SuppressLint("NewApi")
	public Float setTranslatioX(View view, float x, long duration, Animation.AnimationListener listener) {
		// Returns x so callers can store it in translation. The fallback animates from x to x with
		// fillAfter, which holds the view at x for the given duration and afterwards.
		if (Build.VERSION.SDK_INT > 11)
			view.setTranslationX(x);
		else {
			TranslateAnimation anim;
			anim = new TranslateAnimation(x, x, 0, 0);
			anim.setFillAfter(true);
			anim.setDuration(Math.abs(duration));
			if (listener != null) anim.setAnimationListener(listener);
			view.startAnimation(anim);
		}
		return x;
	}

}
