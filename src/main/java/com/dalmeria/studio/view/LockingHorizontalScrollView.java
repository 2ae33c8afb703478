/*
 * A paging horizontal scroller: every page is a child of one inner WideLinearLayout, and page n
 * sits at offset n times the width captured on first measure. Touches go through a GestureDetector
 * that locks each gesture to one axis on its first scroll step; vertical gestures are not
 * intercepted, and on release the view snaps to a page while flings choose the next page. An
 * optional EndListener supplies preloader views and new pages, added in setEndListener and during
 * flings near either end. Position changes notify OnChangeListeners and repaint linear controls,
 * and a position requested before measuring is stored and applied in onLayout.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.util.ArrayList;

public class LockingHorizontalScrollView extends HorizontalScrollView {

    private static final String TAG = "LockingHorizontalScrollView";

    /**
     * Move codes for the listener callbacks. setPosition and smoothScrollTo report 0, the value of
     * CLICK; onFling reports TO_LEFT for a positive X velocity and TO_RIGHT otherwise.
     */
    public static final int CLICK = 0;
    public static final int TO_LEFT = -1;
    public static final int TO_RIGHT = 1;

    /**
     * Receives onActive or onInactive for each control in refreshControls; nothing is repainted
     * unless both this and linearControls are set.
     */
    private LienarControlsManager linearControlsManager;
    private View[] linearControls;

    /**
     * The last curentPage that onLayout acted on. When curentPage differs from it, the next layout
     * re-applies the page, so a page chosen by a fling is scrolled to again once the inserted
     * pages are laid out.
     */
    private int prevCurentPage = -1;

    /**
     * Filled in init, which every constructor calls, so addOnChangeListener can be used right
     * after construction.
     */
    private ArrayList<OnChangeListener> onChangeListeners = null;
    private EndListener endListener = null;

    /**
     * page is a page index; move is 0 for programmatic moves or TO_LEFT/TO_RIGHT for a fling.
     */
    public interface OnChangeListener {
        void onChange(LockingHorizontalScrollView wrapper, Integer page, Integer move);
    }

    public interface LienarControlsManager {
        void onActive(View view, Integer position);

        void onInactive(View view, Integer position);
    }

    /**
     * setPrevPreloader and setNextPreloader are called once, in setEndListener, and a null return
     * means no preloader on that side. setNewView gets the child index its view will take; onFling
     * skips a null view, but setEndListener adds the result without checking it.
     */
    public interface EndListener {
        public android.view.View setNextPreloader();

        public android.view.View setPrevPreloader();

        public android.view.View setNewView(Integer position, Integer move);
    }

    /**
     * onHorizontall or onVertical fires once per gesture, at its first scroll step; onCancel fires
     * on every ACTION_UP or ACTION_CANCEL seen by either touch handler.
     */
    public interface ScrollingListener {
        public void onHorizontall();

        public void onVertical();

        public void onCancel();
    }

    public interface ScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * When false, both touch handlers skip gesture detection and return false. A "scrollable"
     * entry in the view tag can also set it when the view is attached.
     */
    Boolean mScrollable = true;
    /**
     * setEndListener copies a positive prescrolls into both beforePrescrolls and afterPrescrolls;
     * middlePrescrolls is never set from it.
     */
    public int prescrolls = 0;
    public int beforePrescrolls = 0;
    public int afterPrescrolls = 0;
    public int middlePrescrolls = 0;
    /**
     * Upper bound on page indices used to drop the next preloader; the MAX_VALUE default never
     * reaches that bound in practice.
     */
    public int sizeOfscrolls = Integer.MAX_VALUE;

    public final int BACKWARD = -1;
    public final int FORWARD = 1;

    public void setScrollable(Boolean scrollable) {
        this.mScrollable = scrollable;
    }

    public void setAfterScrollsListener(AfterScrollsListener afterScrollsListener) {
        this.afterScrollsListener = afterScrollsListener;
    }

    public interface AfterScrollsListener {
        void onAfterScrollsLoaded(LockingHorizontalScrollView scrollView);
    }

    /**
     * Returns null until the inner container has been resolved by onMeasure or by one of the
     * editing methods.
     */
    public View getElementAt(int i) {
        if (this.wide != null) {
            return this.wide.getChildAt(i);
        } else {
            return null;
        }
    }


    /**
     * Resolves the inner container lazily from the first child, so it needs that child to be a
     * WideLinearLayout; the cast fails otherwise.
     */
    public void removeViewAt(int i) {
        if (this.wide == null) {
            if (this.getChildAt(0) != null) {
                this.wide = (WideLinearLayout) this.getChildAt(0);
            }
        }
        wide.removeViewAt(i);
    }

    public void clearAll() {
        if (this.wide == null) {
            if (this.getChildAt(0) != null) {
                this.wide = (WideLinearLayout) this.getChildAt(0);
            }
        }
        wide.removeAllViews();
    }

    /**
     * isLast measures the position from the scroll offset, while isFirst reads curentPage, which
     * only onFling and onLayout update.
     */
    public boolean isLast() {
        return getPosition() == wide.getChildCount() - 1;
    }

    public boolean isFirst() {
        return curentPage == 0;
    }

    public void appendView(View vi) {
        if (this.wide == null) {
            if (this.getChildAt(0) != null) {
                this.wide = (WideLinearLayout) this.getChildAt(0);
            }
        }
        wide.addView(vi);
    }

    /**
     * Inserts at index x and shifts later pages right; it does not replace the page already at x.
     */
    public void setViewAt(Integer x, View vi) {
        if (this.wide == null) {
            if (this.getChildAt(0) != null) {
                this.wide = (WideLinearLayout) this.getChildAt(0);
            }
        }
        wide.addView(vi, x);
    }

    public void setOnScrollChangedListener(ScrollChangedListener l) {
        mListener = l;
    }

    private GestureDetector mGestureDetector;

    /**
     * While true (the default), a release within 20 px of either screen edge rounds to the nearest
     * page instead of snapping by scroll direction.
     */
    public void setInsensitiveEdges(boolean value) {
        mInsensitiveEdges = value;
    }

    public LockingHorizontalScrollView(Context context) {
        super(context);
        init(context);
    }

    public LockingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LockingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * XML children are added after the constructor runs, so getChildAt(0) is normally null here
     * and the inner container is resolved later on demand.
     */
    protected void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener());
        this.wide = (WideLinearLayout) this.getChildAt(0);
        onChangeListeners = new ArrayList<OnChangeListener>();
    }

    public void addOnChangeListener(OnChangeListener onChangeListener) {
        onChangeListeners.add(onChangeListener);
    }

    /**
     * Control i stands for page i. Controls are repainted at once for the current position, and
     * with allowClick each control smoothly scrolls to its page when tapped.
     */
    public void setLinearControls(final View[] linearControls, boolean allowClick,
                                  final LienarControlsManager linearControlsManager) {
        this.linearControlsManager = linearControlsManager;
        this.linearControls = linearControls;
        refreshControls(getPosition());
        if (allowClick) {
            int i = 0;
            for (final View view : linearControls) {
                final int position = i++;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPosition(position, true);
                    }
                });
            }
        }
    }

    /**
     * Clamps the position into the control range before repainting. For example, position 7 with 5
     * controls activates control 4, and every other control gets onInactive with its own index;
     * the post-increment and i - 1 pass the index of the current control.
     */
    private void refreshControls(int position) {
        int i = 0;
        if (linearControls != null && linearControlsManager != null) {
            if (position >= linearControls.length) {
                position = linearControls.length - 1;
            } else if (position < 0) {
                position = 0;
            }

            for (View view : linearControls) {
                if (position == i++) {
                    linearControlsManager.onActive(view, i - 1);
                } else {
                    linearControlsManager.onInactive(view, i - 1);
                }
            }
        }
    }

    private ScrollChangedListener mListener;
    /**
     * Created in setEndListener, where Records mark the preloader slots.
     */
    public RecordSet scrolls;
    public WideLinearLayout wide = null;

    /**
     * Axis lock for the current gesture; at most one is true, and both are cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    boolean mScrollingHorizontally = false;
    boolean mScrollingVertically = false;

    /**
     * Width from the first measure pass and the unit for every page offset; 0 means not yet
     * measured, and setPosition then defers.
     */
    int mScreenWidth = 0;
    int mScheduledPosition = -1;

    private boolean mInsensitiveEdges = true;
    /**
     * GestureDetector's distanceX is the previous X minus the current X, so it is positive when
     * the finger moves left and the content moves forward.
     */
    float mLastScrollDelta = 0;
    /**
     * onTouchEvent skips its own snap for 100 ms after this time so that it does not override the
     * fling's target.
     */
    long mLastFlingTimestamp = 0;

    /**
     * Makes afterScrollsListener fire only once, on the first layout with no EndListener and a
     * listener set.
     */
    boolean been = false;

    private AfterScrollsListener afterScrollsListener = null;

    private ScrollingListener mScrollingListener = null;

    /**
     * Needs the inner container to be child 0 already. The previous preloader goes at index 0 and
     * the next one at the end, left pages are inserted just after the previous preloader, and
     * middle and after pages just before the next preloader. Each setNewView call is given the
     * index where its view lands.
     */
    public void setEndListener(EndListener endListener) {
        this.endListener = endListener;
        this.scrolls = new RecordSet();

        if (this.prescrolls > 0) {
            this.beforePrescrolls = this.prescrolls;
            this.afterPrescrolls = this.prescrolls;
        }

        ViewGroup viewGroup = (ViewGroup) getChildAt(0);

        this.prevPreloader = endListener.setPrevPreloader();
        if (this.prevPreloader != null) {
            viewGroup.addView(this.prevPreloader, 0);
            this.scrolls.add(0, new Record("id", "PreloaderStart"));
        }

        this.nextPreloader = endListener.setNextPreloader();
        if (this.nextPreloader != null) {
            viewGroup.addView(this.nextPreloader, viewGroup.getChildCount());
            this.scrolls.add(this.scrolls.size(), new Record("id", "PreloaderEnd"));
        }

        // Each insertion at the same index pushes earlier left pages toward the middle, so the
        // page created last sits next to the previous preloader.
        if (this.beforePrescrolls > 0) {
            for (int i = this.beforePrescrolls; i-- >= 0; ) {
                viewGroup.addView(endListener.setNewView(
                        this.prevPreloader != null ? 1 : 0,
                        TO_LEFT
                ), (this.prevPreloader != null ? 1 : 0));
            }
        }

        if (this.middlePrescrolls > 0) {
            for (int i = this.middlePrescrolls; i-- >= 0; ) {
                // Both index arguments are evaluated before addView runs, so setNewView is told
                // exactly the slot just before the next preloader, or the end when there is none.
                viewGroup.addView(endListener.setNewView(
                        this.nextPreloader != null ? viewGroup.getChildCount() - 1 : viewGroup.getChildCount(),
                        TO_RIGHT
                ), this.nextPreloader != null ? viewGroup.getChildCount() - 1 : viewGroup.getChildCount());
            }
        }

        if (this.afterPrescrolls > 0) {
            // With sizeOfscrolls 5, middle 1 and after 3, the sum 4 equals 5 - 1, so the next
            // preloader is removed and the after pages are then appended at the end. A larger sum
            // adds no after pages and only removes the preloader.
            if (this.middlePrescrolls + this.afterPrescrolls <= this.sizeOfscrolls - 1) {
                if (this.middlePrescrolls + this.afterPrescrolls == this.sizeOfscrolls - 1) {
                    this.deleteNextPreloader();
                }
                for (int i = this.afterPrescrolls; i-- >= 0; ) {
                    viewGroup.addView(endListener.setNewView(
                            this.nextPreloader != null ? viewGroup.getChildCount() - 1 : viewGroup.getChildCount(),
                            TO_RIGHT
                    ), this.nextPreloader != null ? viewGroup.getChildCount() - 1 : viewGroup.getChildCount());
                }
            } else {
                this.deleteNextPreloader();
            }
        }
    }

    /**
     * The id is looked up with this view's findViewById, so the dots container must be a
     * descendant of this scroll view.
     */
    public void setDotedLayout(
            Context context,
            int dotsParent,
            int activeDot,
            int inactiveDot,
            int defaultPosition
    ) {
        setDotedLayout(context, findViewById(dotsParent), activeDot, inactiveDot, defaultPosition, null);
    }

    public void setDotedLayout(
            Context context,
            View dotsParent,
            int activeDot,
            int inactiveDot,
            int defaultPosition
    ) {
        setDotedLayout(context, dotsParent, activeDot, inactiveDot, defaultPosition, null);
    }

    /**
     * Jumps to defaultPosition before the dot listener is registered, so that first move paints no
     * dots through it. One dot is created for each child the inner container has at call time.
     */
    public void setDotedLayout(
            Context context,
            View dotsParent,
            int activeDot,
            int inactiveDot,
            int defaultPosition,
            final OnChangeListener listener
    ) {
        final ViewGroup dots = (ViewGroup) dotsParent;

        setPosition(defaultPosition);

        ImageView image;
        int size = ((ViewGroup) this.getChildAt(0)).getChildCount();
        for (int i = 0; i < size; i++) {
            image = new ImageView(context);
            image.setImageResource(i == defaultPosition ? activeDot : inactiveDot);
            image.setPadding(2, 2, 2, 2);
            dots.addView(image);
        }

        addOnChangeListener(new OnChangeListener() {
            // Latched on the first change, so repainting covers the child count at that moment.
            int size = -1;

            @Override
            public void onChange(LockingHorizontalScrollView wrapper, Integer page, Integer move) {
                if (size == -1) {
                    size = ((ViewGroup) getChildAt(0)).getChildCount();
                }
                // A failure while repainting dots is printed and swallowed so that the caller's
                // listener below still runs.
                try {
                    for (int i = 0; i < size; i++) {
                        ((ImageView) dots.getChildAt(i)).setImageResource(inactiveDot);
                    }
                    // getChildAt returns null for an index outside the dots, so a page with no dot
                    // leaves every dot inactive.
                    View view = dots.getChildAt(page);
                    if (view != null) {
                        ((ImageView) view).setImageResource(activeDot);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onChange(wrapper, page, move);
                }
            }
        });
    }

    public void onChange(LockingHorizontalScrollView wrapper, Integer page, Integer move) {

    }

    /**
     * Left empty, so children cannot stop this view from intercepting touches, and the request is
     * not passed on to parents either.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the first measure captures the width; later passes keep it, and the inner container
        // is told the same page width.
        if (mScreenWidth == 0) {
            mScreenWidth = MeasureSpec.getSize(widthMeasureSpec);
            if (getChildCount() > 0) {
                if (this.wide == null) {
                    if (this.getChildAt(0) != null) {
                        if (this.getChildAt(0) instanceof WideLinearLayout) {
                            this.wide = (WideLinearLayout) this.getChildAt(0);
                        }
                    }
                }
                wide.setScreenWidth(mScreenWidth);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (getTag() != null) {
            // Tag entries are separated by semicolons; for example "scrollable:false;position:2"
            // disables scrolling and schedules page 2. A position entry that is not a number makes
            // parseInt throw.
            for (String tag : getTag().toString().split(";")) {
                if (tag.contains("scrollable")) {
                    mScrollable = tag.contains("true");
                } else if (tag.contains("position")) {
                    mScheduledPosition = Integer.parseInt(tag.replace("position:", "").toString());
                }
            }
        }
    }

    View nextPreloader;
    View prevPreloader;
    int curentPage = -1;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after super.onLayout, so the stored position scrolls with children already sized.
        if (mScheduledPosition != -1) {
            setPosition(mScheduledPosition);
            mScheduledPosition = -1;
        }

        if (this.endListener != null) {
            if (this.prevCurentPage != this.curentPage) {
                this.prevCurentPage = this.curentPage;
                if (curentPage != -1) {
                    setPosition(curentPage);
                } else {
                    // First layout with an EndListener: start past the previous preloader and the
                    // left and middle pages. For example, a previous preloader with
                    // beforePrescrolls 2 and middlePrescrolls 1 gives page 4.
                    curentPage = (this.prevPreloader == null ? 0 : 1);
                    curentPage += this.beforePrescrolls + this.middlePrescrolls;

                    setPosition(curentPage);
                }
            }
        } else if (!been) {
            if (this.afterScrollsListener != null) {
                been = true;
                this.afterScrollsListener.onAfterScrollsLoaded(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;

        // The detector also sees intercepted events, so the axis lock can form before a child gets
        // the gesture; once the lock is vertical, this view stops intercepting.
        if (mScrollable) {
            mGestureDetector.onTouchEvent(ev);

            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mScrollingHorizontally = false;
                    mScrollingVertically = false;
                    if (mScrollingListener != null) {
                        mScrollingListener.onCancel();
                    }
                    break;
            }

            if (!mScrollingVertically) {
                result = super.onInterceptTouchEvent(ev);
            }
        }

        return result;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;

        if (mScrollable) {
            mGestureDetector.onTouchEvent(ev);

            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mScrollingHorizontally = false;
                    mScrollingVertically = false;
                    if (mScrollingListener != null) {
                        mScrollingListener.onCancel();
                    }
                    // When a fling ends the gesture, the detector has just set mLastFlingTimestamp
                    // from this same ACTION_UP, so the snap below is skipped and the fling's
                    // target stands.
                    if (SystemClock.uptimeMillis() - mLastFlingTimestamp > 100) {
                        float x = ev.getRawX();
                        // A release near the screen edges snaps to the nearest page
                        if (mInsensitiveEdges && (x < 20 || x > mScreenWidth - 20)) {
                            // Rounds to the nearest page: offset 1600 with width 1000 gives (1600
                            // + 500) / 1000 = 2.
                            int position = (computeHorizontalScrollOffset() + mScreenWidth / 2) / mScreenWidth;
                            setPosition(position);
                        } else {
                            completeScroll(mLastScrollDelta);
                        }
                    }
                    break;
            }

            // ACTION_UP is consumed without reaching HorizontalScrollView.onTouchEvent, so its
            // built-in release fling does not start and the snap above decides the final offset.
            result = ev.getAction() == MotionEvent.ACTION_UP || super.onTouchEvent(ev);
        }

        return result;
    }

    /**
     * Takes a pixel offset; listeners get it divided by the page width, so 2000 with width 1000
     * reports page 2 with move 0. Linear controls are not repainted here.
     */
    public void smoothScrollTo(int position) {
        super.smoothScrollTo(position, 0);


        if (onChangeListeners.size() != 0) {
            for (OnChangeListener onChangeListener : onChangeListeners) {
                onChangeListener.onChange(this, position / mScreenWidth, 0);
            }
        }
    }

    OnBeforeChangeListener onBeforeChangeListener = null;

    public void beforeChange(int position) {
        if (onBeforeChangeListener != null) {
            onBeforeChangeListener.onBeforeChange(this, position);
        }
    }

    public void setOnBeforeChangeListener(OnBeforeChangeListener onBeforeChangeListener) {
        this.onBeforeChangeListener = onBeforeChangeListener;
    }

    public interface OnBeforeChangeListener {
        void onBeforeChange(LockingHorizontalScrollView wrapper, int position);
    }

    /**
     * Stops at page 0; both methods step from getPosition, not curentPage.
     */
    public void scrollLeft() {
        int position = getPosition() - 1;

        if (position >= 0) {
            smoothScrollTo(mScreenWidth * position);
        }
    }

    public void scrollRight() {
        int position = getPosition() + 1;

        smoothScrollTo(mScreenWidth * position);
    }

    /**
     * Subtracts real child widths until the offset goes negative. With 1000-wide pages, offset
     * 2500 gives 1500, 500, then -500, so page 2. An offset past every child returns 0.
     */
    public int getPosition() {
        if (mScreenWidth != 0) {
            int x = computeHorizontalScrollOffset();
            for (int i = 0; i < wide.getChildCount(); ++i) {
                if ((x -= wide.getChildAt(i).getMeasuredWidth()) < 0) {
                    return i;
                }
            }
            return 0;
        } else {
            Log.w(TAG, "getPosition() while mScreenWidth=0");
            return 0;
        }
    }

    public void setPosition(int position) {
        setPosition(position, false);
    }

    /**
     * Before measuring, the position is only stored for onLayout. Otherwise listeners get move 0
     * and controls are repainted, but curentPage is left unchanged.
     */
    public void setPosition(int position, boolean smooth) {
        if (mScreenWidth == 0) {
            mScheduledPosition = position;
        } else {
            if (smooth) {
                smoothScrollTo(mScreenWidth * position);
            } else {
                scrollTo(mScreenWidth * position, 0);
            }
            if (onChangeListeners.size() != 0) {
                for (OnChangeListener onChangeListener : onChangeListeners) {
                    onChangeListener.onChange(this, position, 0);
                }
            }
            refreshControls(position);
        }
    }

    /**
     * delta is the last onScroll distanceX: offset 1300, width 1000 goes to 2000 when delta is
     * positive (a forward drag), else to 1000.
     */
    public void completeScroll(float delta) {
        // Does nothing before the first measure.
        if (mScreenWidth != 0) {
            int x = computeHorizontalScrollOffset();
            int position = x / mScreenWidth + (delta > 0 ? 1 : 0);
            int index = position * mScreenWidth;

            smoothScrollTo(index);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Forwards every offset change, including programmatic scrolls and snapping animations.
        if (mListener != null) {
            mListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Acts only once the inner container is resolved. Clearing the field makes fling and insertion
     * code stop reserving a slot for the preloader.
     */
    public void deleteNextPreloader() {
        if (this.wide != null) {
            if (this.nextPreloader != null) {
                this.wide.removeView(this.nextPreloader);
                this.nextPreloader = null;
            }
        }
    }

    public void setScrollingListener(ScrollingListener scrollingListener) {
        mScrollingListener = scrollingListener;
    }

    /**
     * Every return value here is ignored, because both touch handlers discard the detector's
     * result.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mLastScrollDelta = distanceX;

            // The axis is decided once per gesture from the larger step; equal steps, such as dx 5
            // and dy 5, count as vertical.
            if (!mScrollingHorizontally && !mScrollingVertically) {
                mScrollingHorizontally = Math.abs(distanceX) > Math.abs(distanceY);
                mScrollingVertically = !mScrollingHorizontally;

                if (mScrollingListener != null) {
                    if (mScrollingHorizontally) {
                        mScrollingListener.onHorizontall();
                    } else {
                        mScrollingListener.onVertical();
                    }
                }
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocity, float velocity2) {
            // Target page: the floor of the current page, plus 1 unless velocityX is positive.
            // Offset 1300, width 1000 and velocity -800 give 1 + 1 = 2.
            if (mScreenWidth != 0 && !mScrollingVertically) {
                int x = computeHorizontalScrollOffset();
                int position = x / mScreenWidth + (velocity > 0 ? 0 : 1);

                if (endListener != null) {
                    ViewGroup viewGroup = (ViewGroup) getChildAt(0);

                    // Once the target reaches the last allowed index, or the one before it while a
                    // next preloader remains, the preloader is removed so no further page is
                    // requested on the right.
                    if (position == sizeOfscrolls - 1 - (nextPreloader != null ? 1 : 0)) {
                        deleteNextPreloader();
                    }

                    if (position == (sizeOfscrolls - 1)) {
                        deleteNextPreloader();
                    }

                    // Without buffers, landing on the next preloader's slot inserts a new page
                    // there and pushes the preloader right. Landing on index 0 with a previous
                    // preloader moves the target to 1 and inserts a new page in that slot.
                    if (afterPrescrolls <= 0 && beforePrescrolls <= 0) {
                        if (nextPreloader != null && viewGroup.getChildCount() - 1 == position) {
                            View view = endListener.setNewView(position,
                                    velocity > 0 ? TO_LEFT : TO_RIGHT);

                            if (view != null) {
                                viewGroup.addView(view, position);
                            }
                        }

                        if (prevPreloader != null) {
                            if (position == 0) {
                                View view = endListener.setNewView(++position,
                                        velocity > 0 ? TO_LEFT : TO_RIGHT);

                                if (view != null) {
                                    viewGroup.addView(view, 1);
                                }
                            }
                        }
                    } else {
                        if (afterPrescrolls > 0) {
                            if ((velocity > 0 ? TO_LEFT : TO_RIGHT) == TO_RIGHT) {
                                // Adds a page when exactly afterPrescrolls pages remain ahead of
                                // the target. For example, 6 children with a preloader,
                                // afterPrescrolls 2 and position 3 give 5 == 5, so a page is added
                                // at index 5, just before the preloader.
                                if (viewGroup.getChildCount() - (nextPreloader != null ? 1 : 0) == afterPrescrolls + position) {
                                    if (afterPrescrolls + position <= sizeOfscrolls - 1) {
                                        View view = endListener.setNewView(
                                                afterPrescrolls + position,
                                                TO_RIGHT
                                        );

                                        if (view != null) {
                                            viewGroup.addView(view, afterPrescrolls + position);
                                        }
                                    }
                                }
                            }
                        }

                        if (beforePrescrolls > 0) {
                            if ((velocity > 0 ? TO_LEFT : TO_RIGHT) == TO_LEFT) {
                                if (position < beforePrescrolls + (prevPreloader != null ? 1 : 0)) {
                                    // Inserting a page before the target shifts it one slot right,
                                    // so the target is recomputed as the floor of the current page
                                    // plus 1 to keep the same page.
                                    position = x / mScreenWidth + 1;
                                    View view = endListener.setNewView(
                                            prevPreloader != null ? 1 : 0,
                                            TO_LEFT
                                    );
                                    if (view != null) {
                                        viewGroup.addView(view,
                                                prevPreloader != null ? 1 : 0);
                                    }
                                }
                            }
                        }
                    }
                }

                if (LockingHorizontalScrollView.this.getChildCount() > 0) {
                    // Keeps the target on an existing child after any insertions or preloader
                    // removal.
                    position = Math.min(position, ((ViewGroup) LockingHorizontalScrollView.this.getChildAt(0)).getChildCount() - 1);
                }

                if (onChangeListeners.size() != 0) {
                    for (OnChangeListener onChangeListener : onChangeListeners) {
                        onChangeListener.onChange(LockingHorizontalScrollView.this, position, velocity > 0 ? TO_LEFT : TO_RIGHT);
                    }
                }

                refreshControls(position);
                int index = position * mScreenWidth;

                smoothScrollTo(index);
                mLastFlingTimestamp = SystemClock.uptimeMillis();

                // Recorded so that onLayout, when an EndListener is set, scrolls to this page
                // again after the inserted views are laid out.
                curentPage = position;
            }

            return false;
        }
    }
}
