/*
 * Shows a scrollable program guide grid: one axis is time, converted to pixels from the adapter's
 * seconds per dip, and the other is a stack of channels whose sizes come from the adapter.
 * onLayout builds the channel metrics and content size. updateCells then asks the adapter for the
 * programs in the visible window and lays out recycled child views at content positions minus the
 * scroll offset, and refreshWaitZones fills the channel gaps that no program covers with wait
 * views. Scrolling does not use the View's own scroll: scrollTo moves the children directly,
 * clamps to the content, recomputes the visible channels and time, syncs the two attached list
 * views and requests layout. Touch handling covers drag detection, optional axis locking, flings
 * driven by a posted Scroller runnable, optional snapping to channel starts, and clicks passed to
 * a listener.
 */
package com.velnemex.util.ui.epg;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

import com.velnemex.util.ui.epg.EPGAdapter.ProgramInfo;
import com.velnemex.util.ui.epg.twlv.TwoWayAbsListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EPGView extends ViewGroup {

	/**
	 * In HORIZONTAL, time runs along x and channels stack down y, so mWidth comes from the
	 * duration and mHeight from the channel sizes; VERTICAL swaps the two axes.
	 */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	protected EPGAdapter mAdapter;
	/**
	 * Maps each program on screen to its child view; the scrap list keeps detached views for
	 * reuse.
	 */
	RecycleBin mRecycler = new RecycleBin();
	/**
	 * Holds the filler views laid over channel gaps; reused by position from one layout pass to
	 * the next.
	 */
	WaitRecycleBin mWaitRecycler = new WaitRecycleBin();
	private OnItemClickListener mOnItemClickListener;
	/**
	 * Full content size in pixels, set in onLayout; the scroll range on each axis is the content
	 * size minus the view size.
	 */
	private int mWidth, mHeight;
	/**
	 * Null means the grid must be rebuilt on the next layout; setAdapter and the data set observer
	 * set it to null.
	 */
	private ChannelMetrics[] mChannelMetrics;

	private static final String TAG = "EPGView";
	private static final int ANIMATED_SCROLL_GAP = 250;

	/**
	 * NOT_SET until the first move of a gesture picks an axis; NONE is chosen when both deltas are
	 * equal.
	 */
	private static final int SCROLL_LOCK_NOT_SET = 0;
	private static final int SCROLL_LOCK_NONE = -1;

	private static final int SCROLL_LOCK_VERTICAL = 1;
	private static final int SCROLL_LOCK_HORIZONTAL = 2;
	private ScrollerManager mScrollerManager;
	private float mLastMotionX;
	private float mLastMotionY;
	private float mFirstMotionX;
	private float mFirstMotionY;
	private ProgramInfo mSelectedProgramInfo;
	private int mTouchSlop;
	private int mMaximumVelocity;
	/**
	 * The view's own scroll offsets in content pixels; children are laid out already shifted by
	 * them, so the built-in View scroll stays unused.
	 */
	private int mScrollX;
	private int mScrollY;
	private TwoWayAbsListView mChannelListView;
	private TwoWayAbsListView mTimeListView;
	private boolean mIsBeingDragged = false;
	protected AdapterDataSetObserver mDataSetObserver;
	/**
	 * Time of the last smoothScrollBy call, compared with ANIMATED_SCROLL_GAP to choose between
	 * animating and jumping.
	 */
	private long mLastScroll;
	private boolean mScrollLockEnabled = false;
	private boolean mMagneticLockEnabled = false;
	private int mScrollLock = SCROLL_LOCK_NOT_SET;
	private int mMinimumVelocity;
	private VelocityTracker mVelocityTracker;
	private int mOrientation = HORIZONTAL;

	/**
	 * Seconds per physical pixel. Example: 30 seconds per dip on a density of 2 gives 15 seconds
	 * per pixel.
	 */
	private float mSecForOnePixel;
	/**
	 * Absolute start of the guide taken from the adapter; the visible times below are absolute
	 * too, and the first and last channel indices are inclusive.
	 */
	private long mStartTimeStamp;
	private long mDuration;
	private long mVisibleStartTime;
	private long mVisibleEndTime;
	private int mVisibleFirstChannel;
	private int mVisibleLastChannel;

	public EPGView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public EPGView(Context context) {
		this(context, null);
	}

	public EPGView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		mScrollerManager = new ScrollerManager();
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setWillNotDraw(false);
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		mScrollX = 0;
		mScrollY = 0;

	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	public void setScrollLockEnabled(boolean state) {
		mScrollLockEnabled = state;
	}

	public void setMagneticScrollEnabled(boolean state) {
		mMagneticLockEnabled = state;
	}

	public void setChannelListView(TwoWayAbsListView channelListView) {
		mChannelListView = channelListView;
	}

	public void setTimeListView(TwoWayAbsListView timeListView) {
		mTimeListView = timeListView;
	}

	/**
	 * Only stores the value; the axes swap when onLayout next rebuilds the channel metrics.
	 */
	public void setOrientation(int orientation) {
		switch (orientation) {
		case HORIZONTAL:
		case VERTICAL:
			mOrientation = orientation;
			break;
		default:
			throw new IllegalArgumentException("Orientation should only be HORIZONTAL or VERTICAL");
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Once a drag has started, every move goes to this view instead of the children.
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
			return true;
		}
		final float y = event.getY();
		final float x = event.getX();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			final int yDiff = (int) Math.abs(y - mLastMotionY);
			final int xDiff = (int) Math.abs(x - mLastMotionX);
			// Moving past the system touch slop on either axis turns the gesture into a drag.
			if (yDiff > mTouchSlop || xDiff > mTouchSlop) {
				mIsBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mLastMotionX = x;
			// A down while a fling is still running is treated as catching the fling, so it is
			// intercepted at once.
			mIsBeingDragged = !mScrollerManager.isFinished();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A down that starts on a screen edge is refused, so the rest of that gesture is not
		// delivered here.
		if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		final int action = event.getAction();
		final float y = event.getY();
		final float x = event.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScrollerManager.isFinished()) {
				mScrollerManager.stop();
			}
			mFirstMotionX = x;
			mLastMotionX = x;
			mFirstMotionY = y;
			mLastMotionY = y;
			// Child bounds are already in view coordinates, so the raw touch point finds the
			// program under the finger; that program becomes the click candidate.
			mSelectedProgramInfo = findProgramInfoAt((int) x, (int) y);
			// The press highlight appears only after 100 ms, and only if the candidate is still
			// set then, so a quick drag shows no press.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mSelectedProgramInfo != null) {
						View v = mRecycler.mActiveViews.get(mSelectedProgramInfo);
						if (v != null) {
							v.setPressed(true);
						}
					}
				}
			}, 100);
			Log.v(TAG, "mSelectedProgramInfo = " + mSelectedProgramInfo);
			mScrollLock = SCROLL_LOCK_NOT_SET;
			break;
		case MotionEvent.ACTION_MOVE:
			// The delta is previous position minus current, so a finger moving left by 20 px gives
			// deltaX 20 and raises mScrollX by 20.
			final int deltaX = (int) (mLastMotionX - x);
			final int deltaY = (int) (mLastMotionY - y);
			mLastMotionX = x;
			mLastMotionY = y;
			// Moving more than 10 px from the first touch cancels the click candidate and clears
			// its pressed state.
			if (Math.abs(mLastMotionX - mFirstMotionX) > 10 || Math.abs(mLastMotionY - mFirstMotionY) > 10) {
				if (mSelectedProgramInfo != null) {
					View v = mRecycler.mActiveViews.get(mSelectedProgramInfo);
					if (v != null) {
						v.setPressed(false);
					}
				}
				mSelectedProgramInfo = null;
			}
			// The lock is chosen once per gesture from the first move's deltas and is reset on
			// down and up.
			if (mScrollLockEnabled && mScrollLock == SCROLL_LOCK_NOT_SET) {
				if (Math.abs(deltaX) > Math.abs(deltaY)) {
					mScrollLock = SCROLL_LOCK_HORIZONTAL;
				} else if (Math.abs(deltaX) < Math.abs(deltaY)) {
					mScrollLock = SCROLL_LOCK_VERTICAL;
				} else {
					mScrollLock = SCROLL_LOCK_NONE;
				}
			}
			final int computedYDelta = (mScrollLock == SCROLL_LOCK_HORIZONTAL) ? 0 : deltaY;
			final int computedXDelta = (mScrollLock == SCROLL_LOCK_VERTICAL) ? 0 : deltaX;
			if (computedYDelta != 0 || computedXDelta != 0) {
				scrollBy(computedXDelta, computedYDelta);
			}
			break;
		case MotionEvent.ACTION_UP:
			// Velocity in pixels per second, capped at the system maximum fling speed.
			mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
			int initialXVelocity = (int) mVelocityTracker.getXVelocity();
			int initialYVelocity = (int) mVelocityTracker.getYVelocity();
			// A fling needs the summed speed to pass the system minimum and, unless locked
			// horizontally, mScrollY to be more than one pixel short of its maximum; otherwise the
			// view snaps instead.
			if ((Math.abs(initialXVelocity) + Math.abs(initialYVelocity) > mMinimumVelocity)
					&& (mScrollY < mHeight - getHeight() - 1 || mScrollLock == SCROLL_LOCK_HORIZONTAL)) {
				initialYVelocity = (mScrollLock == SCROLL_LOCK_HORIZONTAL) ? 0 : initialYVelocity;
				initialXVelocity = (mScrollLock == SCROLL_LOCK_VERTICAL) ? 0 : initialXVelocity;

				// Velocities are negated because moving the finger right must lower the scroll
				// offset.
				mScrollerManager.startFling(-initialXVelocity, -initialYVelocity);
			} else {
				doMagneticScroll();
			}
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mScrollLock = SCROLL_LOCK_NOT_SET;
			// A candidate that survived the whole gesture is a click; the listener may get a null
			// view if that program is no longer active.
			if (mSelectedProgramInfo != null) {
				if (mOnItemClickListener != null) {
					playSoundEffect(SoundEffectConstants.CLICK);
					mOnItemClickListener.onItemClick(this, mRecycler.mActiveViews.get(mSelectedProgramInfo),
							mSelectedProgramInfo);
				}
				final View v = mRecycler.mActiveViews.get(mSelectedProgramInfo);
				if (v != null) {
					v.setPressed(true);
				}
				// The press is cleared on the next message loop pass, so the view shows a brief
				// pressed flash.
				post(new Runnable() {

					@Override
					public void run() {
						if (v != null) {
							v.setPressed(false);
						}
					}
				});
				mSelectedProgramInfo = null;
			}
			break;
		}
		return true;
	}

	/**
	 * Linear search over the active views; with overlapping bounds the match depends on the map's
	 * iteration order. Returns null when no view contains the point.
	 */
	private ProgramInfo findProgramInfoAt(int x, int y) {
		List<ProgramInfo> keys = new ArrayList<EPGAdapter.ProgramInfo>(mRecycler.mActiveViews.keySet());
		for (ProgramInfo info : keys) {
			View v = mRecycler.mActiveViews.get(info);
			Rect r = new Rect(v.getLeft(), v.getTop(), v.getLeft() + v.getWidth(), v.getTop() + v.getHeight());
			if (r.contains(x, y)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Snaps the channel axis to the start of the first visible channel or of the next one,
	 * whichever is nearer, with ties going to the next. Example: 100 px channels and mScrollY 130
	 * give distances 30 and 70, so it snaps to 100.
	 */
	private void doMagneticScroll() {
		if (mMagneticLockEnabled && mChannelMetrics != null) {
			if (mOrientation == HORIZONTAL) {
				// Within one pixel of the end of the range, no snap is done.
				if (mScrollY >= mHeight - getHeight() - 1) {
					return;
				}
				final int delta1 = Math.abs(mScrollY - mChannelMetrics[mVisibleFirstChannel].position);
				final int delta2 = Math.abs(mScrollY - mChannelMetrics[mVisibleFirstChannel + 1].position);
				final int finalY = delta1 >= delta2 ? mChannelMetrics[mVisibleFirstChannel + 1].position
						: mChannelMetrics[mVisibleFirstChannel].position;
				smoothScrollTo(mScrollX, finalY);
			} else {
				if (mScrollX >= mWidth - getWidth() - 1) {
					return;
				}
				final int delta1 = Math.abs(mScrollX - mChannelMetrics[mVisibleFirstChannel].position);
				final int delta2 = Math.abs(mScrollX - mChannelMetrics[mVisibleFirstChannel + 1].position);
				final int finalX = delta1 >= delta2 ? mChannelMetrics[mVisibleFirstChannel + 1].position
						: mChannelMetrics[mVisibleFirstChannel].position;
				smoothScrollTo(finalX, mScrollY);
			}
		}
	}

	/**
	 * More than 250 ms after the previous call the move is animated; within that gap any running
	 * animation is stopped and the view jumps, so rapid calls do not stack animations.
	 */
	public final void smoothScrollBy(int x, int y) {
		long duration = AnimationUtils.currentAnimationTimeMillis() - mLastScroll;
		if (duration > ANIMATED_SCROLL_GAP) {
			mScrollerManager.scrollBy(x, y);
			invalidate();
		} else {
			if (!mScrollerManager.isFinished()) {
				mScrollerManager.stop();
			}
			scrollBy(x, y);
		}
		mLastScroll = AnimationUtils.currentAnimationTimeMillis();
	}

	/**
	 * Converts the target into a delta from the view's own offsets.
	 */
	public final void smoothScrollTo(int x, int y) {
		smoothScrollBy(x - mScrollX, y - mScrollY);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int sx = mScrollX;
		int sy = mScrollY;
		if (sx > mWidth - w) {
			sx = mWidth - w;
		}
		if (sy > mHeight - h) {
			sy = mHeight - h;
		}
		sx = (sx < 0) ? 0 : sx;
		sy = (sy < 0) ? 0 : sy;
		if (sx != mScrollX || sy != mScrollY) {
			Collection<View> vs = mRecycler.mActiveViews.values();
			for (View v : vs) {
				v.layout(v.getLeft() - (sx - mScrollX), v.getTop() - (sy - mScrollY), v.getRight() - (sx - mScrollX),
						v.getBottom() - (sy - mScrollY));
			}
			mScrollX = sx;
			mScrollY = sy;
		}
		invalidate();
		requestLayout();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Routed to this class's scrollTo so children move and the bounds apply.
	 */
	@Override
	public void scrollBy(int x, int y) {
		scrollTo(mScrollX + x, mScrollY + y);
	}

	/**
	 * Finds which channels overlap the visible rect on the channel axis. Example: 100 px channels
	 * with a visible span of 150 to 350 give first 1 and last 3. It also gives the visible times
	 * as absolute timestamps.
	 */
	private void computeVisibleTimeAndChannels() {
		Rect r = getVisibleRect();
		int firstChannel = 0;
		int lastChannel = 0;
		int position = 0;
		int previousPosition = 0;
		// Skips every channel that ends at or before the visible start; afterwards position holds
		// the start of the first visible channel.
		for (int i = 0; i < mChannelMetrics.length; i++) {
			final int chanBottom = position + mChannelMetrics[i].size;
			if (((mOrientation == HORIZONTAL) ? r.top : r.left) < chanBottom /* bottom */) {
				break;
			} else {
				previousPosition = position;
				position = chanBottom;
				firstChannel = i + 1;
			}
		}
		int pos = 0;
		pos = lastChannel = firstChannel;
		// Each next channel whose start is still before the visible end counts as visible; the
		// result is then capped at the last index.
		while (pos < mChannelMetrics.length) {
			position += mChannelMetrics[pos++].size;
			if (((mOrientation == HORIZONTAL) ? r.bottom : r.right) <= position /* top */) {
				break;
			} else {
				lastChannel = pos;
			}
		}
		lastChannel = (lastChannel >= mChannelMetrics.length) ? mChannelMetrics.length - 1 : lastChannel;

		long start = getTimeStampForSize(((mOrientation == HORIZONTAL) ? r.left : r.top));
		long end = getTimeStampForSize(((mOrientation == HORIZONTAL) ? r.right : r.bottom));
		mVisibleStartTime = start + mStartTimeStamp;
		mVisibleEndTime = end + mStartTimeStamp;
		mVisibleFirstChannel = firstChannel;
		mVisibleLastChannel = lastChannel;
	}

	@Override
	public void scrollTo(int x, int y) {
		// The upper clamp runs first and the lower one last, so content smaller than the view
		// always gives 0.
		x = x > mWidth - getWidth() ? mWidth - getWidth() : x;
		y = y > mHeight - getHeight() ? mHeight - getHeight() : y;
		x = x < 0 ? 0 : x;
		y = y < 0 ? 0 : y;
		if (x != mScrollX || y != mScrollY) {
			int dX = mScrollX - x;
			int dY = mScrollY - y;
			Collection<View> vs = mRecycler.mActiveViews.values();
			// Only program views are moved here; wait views are placed again by the layout
			// requested below.
			for (View v : vs) {
				v.layout(v.getLeft() + dX, v.getTop() + dY, v.getRight() + dX, v.getBottom() + dY);
			}
			mScrollX = x;
			mScrollY = y;
			if (mChannelMetrics != null) {
				computeVisibleTimeAndChannels();
				requestLayout();
				Rect r = getVisibleRect();
				long time = getTimeStampForSize(((mOrientation == HORIZONTAL) ? r.left : r.top));

				if (mChannelListView != null) {
					// The channel list shows the first visible channel, offset by its start minus
					// the scroll, which is zero or negative. Example: start 100 with mScrollY 130
					// gives -30.
					int position = mVisibleFirstChannel;
					int offset = mChannelMetrics[position].position
							- ((mOrientation == HORIZONTAL) ? mScrollY : mScrollX);
					mChannelListView.setSelectionFromStart(position, offset);
				}

				if (mTimeListView != null) {
					// time is in seconds from the guide's start at the leading edge, and the time
					// list gets one item per whole hour. Example: 15 s/px and scrollX 300 give
					// 4500 s, so hour 1 at 240 px and a selection of (1, -60).
					int hours = (int) (time / (60 * 60));

					float startingPosition = getSizeForTimeStamp(hours * 60 * 60);
					int firstHourPosition = ((mOrientation == HORIZONTAL) ? mScrollX : mScrollY) - (int) startingPosition;

					mTimeListView.setSelectionFromStart(hours, -firstHourPosition);
				}
			}
		}
	}

	/**
	 * Any previous adapter's observer is unregistered first, so changes from an old adapter cannot
	 * reset this view's metrics. A new adapter clears them, so the next layout rebuilds sizes,
	 * time scale and cells from it.
	 */
	public void setAdapter(EPGAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mDataSetObserver = new AdapterDataSetObserver();
			mAdapter.registerDataSetObserver(mDataSetObserver);
			mChannelMetrics = null;
			requestLayout();
		}
	}

	public EPGAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Both conversions depend on mSecForOnePixel, which is only set in onLayout; seconds are
	 * truncated to whole numbers.
	 */
	private float getSizeForTimeStamp(long time) {
		return time / mSecForOnePixel;
	}

	private long getTimeStampForSize(float size) {
		return (long) (size * mSecForOnePixel);
	}

	/**
	 * Takes an absolute timestamp and puts it at the middle of the view by scrolling to the time
	 * minus half the shown duration; scrollTo clamps the result. Example: at 15 s/px with a width
	 * of 400, about 5985 s are shown, so a time 10000 s into the guide scrolls to about 467 px.
	 */
	public void scrollCenterOnTimeStamp(long time) {
		if (mOrientation == HORIZONTAL) {
			long startingTime = getTimeStampForSize(mScrollX);
			long endingTime = getTimeStampForSize(mScrollX + getWidth() - 1);
			long durationShown = endingTime - startingTime;

			long visibleEndPosition = time - mStartTimeStamp - durationShown / 2;
			int finalX = (int) getSizeForTimeStamp(visibleEndPosition);
			int finalY = mScrollY;
			scrollTo(finalX, finalY);
		} else {
			long startingTime = getTimeStampForSize(mScrollY);
			long endingTime = getTimeStampForSize(mScrollY + getHeight() - 1);
			long durationShown = endingTime - startingTime;

			long visibleEndPosition = time - mStartTimeStamp - durationShown / 2;
			int finalX = mScrollX;
			int finalY = (int) getSizeForTimeStamp(visibleEndPosition);
			scrollTo(finalX, finalY);
		}
	}

	/**
	 * Aligns the channel's start with the leading edge, within the clamp of scrollTo; channel must
	 * be a valid index.
	 */
	public void scrollToFirstVisibleChannel(int channel) {
		if (mOrientation == HORIZONTAL) {
			scrollTo(mScrollX, mChannelMetrics[channel].position);
		} else {
			scrollTo(mChannelMetrics[channel].position, mScrollY);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!isInEditMode()) {
			// determine which views need to be drawn
			if (changed || mChannelMetrics == null) {
				EPGAdapter adapter = getAdapter();
				int channelCount = adapter.getChannelCount();

				// The array is reused when the channel count is unchanged, since every entry is
				// overwritten below.
				if (mChannelMetrics == null || channelCount != mChannelMetrics.length) {
					mChannelMetrics = new ChannelMetrics[channelCount];
					for (int i = 0; i < channelCount; i++) {
						mChannelMetrics[i] = new ChannelMetrics();
					}
				}

				// The adapter gives seconds per dip; that is inverted, converted to pixels per
				// second for the screen density, then inverted back to seconds per pixel.
				final float secondsForOnePixel = getAdapter().getSecForOneDip();

				final float dipForOneSecond = 1.0f / secondsForOnePixel;
				final float pxForOnSecond = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipForOneSecond,
						getContext().getResources().getDisplayMetrics());
				mSecForOnePixel = 1.0f / pxForOnSecond;

				mStartTimeStamp = adapter.getStart();
				mDuration = adapter.getDuration();

				if (mOrientation == HORIZONTAL) {
					mHeight = 0;
					for (int i = 0; i < channelCount; i++) {
						// Channel sizes come in dip and are cut to whole pixels. Example: 48.5 dip
						// at density 1.5 is 72.75, so 72.
						float value = adapter.getChannelSize(i);
						final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
								getContext().getResources().getDisplayMetrics());
						// Positions add up, so each channel starts where the one before it ends.
						final int position = mHeight;
						mChannelMetrics[i].position = position;
						mChannelMetrics[i].size = size;
						mHeight += size;
					}
					mWidth = (int) getSizeForTimeStamp(mDuration);
				} else {
					mWidth = 0;
					for (int i = 0; i < channelCount; i++) {
						float value = adapter.getChannelSize(i);
						final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
								getContext().getResources().getDisplayMetrics());
						final int position = mWidth;
						mChannelMetrics[i].position = position;
						mChannelMetrics[i].size = size;
						mWidth += size;
					}
					mHeight = (int) getSizeForTimeStamp(mDuration);
				}

				Log.d(TAG, "new size: " + mWidth + "x" + mHeight);
				// All program views are scrapped so that updateCells builds them again at the new
				// scale and positions.
				mRecycler.scrapActiveViews();
				computeVisibleTimeAndChannels();

			}
			updateCells();
			mRecycler.pruneScrapViews();
		}
	}

	public int getRealScrollX() {
		return mScrollX;
	}

	public int getRealScrollY() {
		return mScrollY;
	}

	private static class ChannelMetrics {
		int position;
		int size;
	}

	/**
	 * cleanupCells first scraps views that went off screen or hold empty programs. Each visible
	 * channel then gets its programs for the visible window: a view already on screen is only laid
	 * out again, and a missing one is made from a scrap view or a new view.
	 */
	private void updateCells() {
		if (mChannelMetrics == null) {
			return;
		}
		cleanupCells();
		Rect r = getVisibleRect();
		long start = getTimeStampForSize((mOrientation == HORIZONTAL) ? r.left : r.top);
		long end = getTimeStampForSize((mOrientation == HORIZONTAL) ? r.right : r.bottom);
		EPGAdapter adapter = getAdapter();
		for (int i = mVisibleFirstChannel; i <= mVisibleLastChannel; i++) {
			// The window is passed as an absolute start plus a length in seconds.
			List<ProgramInfo> infos = adapter.getProgramInfoList(i, start + mStartTimeStamp, end - start);
			for (ProgramInfo info : infos) {
				View view = mRecycler.getActiveView(info);
				Rect rect = getRectForProgramInfo(info);
				if (view == null) {
					boolean childViewAttached = false;
					View scrapView = mRecycler.getScrapView();
					if (scrapView != null) {
						view = adapter.getView(info, scrapView, this);
						// A recycled view is detached rather than removed, so it must be attached
						// again. If the adapter returned a different view, the scrap view goes
						// back to the bin, already detached.
						if (view == scrapView) {
							childViewAttached = true;
						} else {
							mRecycler.mScrapViews.add(scrapView);
							childViewAttached = false;
						}
					} else {
						view = adapter.getView(info, null, this);
					}
					// The view is registered as active before it is attached, keyed by its
					// program.
					mRecycler.addActiveView(view, info);
					InnerViewLayoutParams lp = new InnerViewLayoutParams(rect.left, rect.top, rect.width(),
							rect.height());
					// Attaching and adding inside layout both put the view at index 0 without
					// asking for another layout pass.
					if (childViewAttached) {
						attachViewToParent(view, 0, lp);
					} else {
						addViewInLayout(view, 0, lp, true);
					}
					// Each new cell is measured to exactly its program rect.
					view.measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
				}
				// Content coordinates become view coordinates by subtracting the scroll.
				rect.left -= mScrollX;
				rect.right -= mScrollX;
				rect.top -= mScrollY;
				rect.bottom -= mScrollY;
				view.layout(rect.left, rect.top, rect.right, rect.bottom);
			}
		}
		refreshWaitZones();
	}

	/**
	 * Starts with one zone per visible channel spanning the view along the time axis. It then
	 * takes each on-screen program's bounds out of its channel's zones and gives every piece left
	 * over a wait view.
	 */
	private void refreshWaitZones() {
		List<Set<Rect>> rects = new ArrayList<Set<Rect>>();
		for (int i = mVisibleFirstChannel; i <= mVisibleLastChannel; i++) {
			Set<Rect> res = new HashSet<Rect>();
			if (mOrientation == HORIZONTAL) {
				res.add(new Rect(0, mChannelMetrics[i].position - mScrollY, getWidth(), mChannelMetrics[i].position
						+ mChannelMetrics[i].size - mScrollY));
			} else {
				res.add(new Rect(mChannelMetrics[i].position - mScrollX, 0, mChannelMetrics[i].position
						+ mChannelMetrics[i].size - mScrollX, getHeight()));
			}
			rects.add(res);
		}
		List<ProgramInfo> infos = new ArrayList<EPGAdapter.ProgramInfo>(mRecycler.mActiveViews.keySet());
		for (ProgramInfo info : infos) {
			if (info.channel >= mVisibleFirstChannel && info.channel <= mVisibleLastChannel) {
				// A channel whose zones are all used up by earlier programs is skipped.
				if (rects.get(info.channel - mVisibleFirstChannel).size() == 0) {
					continue;
				}
				View v = mRecycler.mActiveViews.get(info);
				Set<Rect> res = new HashSet<Rect>();
				Rect epgRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				for (Rect r : rects.get(info.channel - mVisibleFirstChannel)) {
					// When they meet, Rect.intersect replaces epgRect with the overlap. Example: a
					// zone from 0 to 400 and a program from 100 to 250 leave 0 to 100 and 250 to
					// 400.
					if (epgRect.intersect(r)) {
						// intersection: keep only the parts of the zone outside the program view
						if (mOrientation == HORIZONTAL) {
							final Rect left = new Rect(r.left, r.top, epgRect.left, r.bottom);
							final Rect right = new Rect(epgRect.right, r.top, r.right, r.bottom);
							if (left.width() > 0) {
								res.add(left);
							}
							if (!left.equals(right) && right.width() > 0) {
								res.add(right);
							}
						} else {
							final Rect top = new Rect(r.left, r.top, r.right, epgRect.top);
							final Rect bottom = new Rect(r.left, epgRect.bottom, r.right, r.bottom);
							if (top.height() > 0) {
								res.add(top);
							}
							if (!top.equals(bottom) && bottom.height() > 0) {
								res.add(bottom);
							}
						}
					} else {
						res.add(r);
					}
				}
				rects.set(info.channel - mVisibleFirstChannel, res);
			}
		}
		EPGAdapter adapter = getAdapter();
		List<View> viewToAdd = new ArrayList<View>();
		for (int i = mVisibleFirstChannel; i <= mVisibleLastChannel; i++) {
			for (Rect r : rects.get(i - mVisibleFirstChannel)) {
				// Wait views from the previous pass are taken in order, whatever their channel,
				// and are kept as they are without calling the adapter.
				View view = mWaitRecycler.getActiveView();
				if (view == null) {
					View scrapView = mWaitRecycler.getScrapView();
					boolean childAttached = false;
					if (scrapView != null) {
						view = adapter.getWaitView(i, scrapView, this);
						if (view == scrapView) {
							childAttached = true;
						} else {
							// Back to the bin, already detached.
							mWaitRecycler.mScrapViews.add(scrapView);
							childAttached = false;
						}
					} else {
						view = adapter.getWaitView(i, null, this);
					}
					InnerViewLayoutParams lp = new InnerViewLayoutParams(r.left, r.top, r.width(), r.height());
					if (childAttached) {
						attachViewToParent(view, 0, lp);
					} else {
						addViewInLayout(view, 0, lp, true);
					}
				}
				// Every wait view is measured and laid out each pass, because its zone may have
				// changed.
				view.measure(MeasureSpec.makeMeasureSpec(r.width(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(r.height(), MeasureSpec.EXACTLY));
				view.layout(r.left, r.top, r.right, r.bottom);
				viewToAdd.add(view);
			}
		}
		// Order matters: views not reused this pass are detached into scrap, the new list becomes
		// active, then scrap is trimmed to the active count.
		mWaitRecycler.scrapActiveViews();
		mWaitRecycler.addActiveViews(viewToAdd);
		mWaitRecycler.pruneScrapViews();

	}

	/**
	 * The visible window in content coordinates.
	 */
	private final Rect getVisibleRect() {
		return new Rect(mScrollX, mScrollY, mScrollX + getWidth(), mScrollY + getHeight());
	}

	/**
	 * Start offset and duration are converted and truncated separately. Example: at 15 s/px, a
	 * start 1000 s into the guide and 1800 s long gives 66 to 186.
	 */
	private final Rect getRectForProgramInfo(ProgramInfo info) {
		if (mOrientation == HORIZONTAL) {
			return new Rect((int) getSizeForTimeStamp(info.start - mStartTimeStamp),
					mChannelMetrics[info.channel].position,
					(int) getSizeForTimeStamp(info.start - mStartTimeStamp) + (int) getSizeForTimeStamp(info.duration),
					mChannelMetrics[info.channel].position + mChannelMetrics[info.channel].size);
		} else {
			return new Rect(mChannelMetrics[info.channel].position,
					(int) getSizeForTimeStamp(info.start - mStartTimeStamp),
					mChannelMetrics[info.channel].position + mChannelMetrics[info.channel].size,
					(int) getSizeForTimeStamp(info.start - mStartTimeStamp) + (int) getSizeForTimeStamp(info.duration));
		}
	}

	/**
	 * Uses the view's own bounds, because children are already shifted by the scroll.
	 * Rect.intersects needs a real overlap, so a view that only touches an edge is scrapped as
	 * well.
	 */
	private void cleanupCells() {
		Rect r = new Rect(0, 0, getWidth(), getHeight());
		List<ProgramInfo> infos = new ArrayList<EPGAdapter.ProgramInfo>(mRecycler.mActiveViews.keySet());
		for (ProgramInfo info : infos) {
			View v = mRecycler.mActiveViews.get(info);
			Rect rec = new Rect(v.getLeft(), v.getTop(), v.getLeft() + v.getWidth(), v.getTop() + v.getHeight());
			if (!info.isEmpty && Rect.intersects(rec, r)) {
				// still visible, keep it
			} else {
				mRecycler.addScrapView(v, info);
			}
		}
	}

	public interface OnItemClickListener {
		void onItemClick(EPGView parent, View view, ProgramInfo info);
	}

	/**
	 * x and y store the content position; the on-screen position comes from the explicit layout
	 * calls.
	 */
	static class InnerViewLayoutParams extends ViewGroup.LayoutParams {

		public int x;

		public int y;

		public InnerViewLayoutParams(int x, int y, int w, int h) {
			super(w, h);
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Wraps a Scroller and drives it as a runnable posted to this view each pass until it
	 * finishes, applying each position through scrollTo.
	 */
	private class ScrollerManager implements Runnable {

		private final Scroller mScroller;
		private int mLastX = 0;
		private int mLastY = 0;

		ScrollerManager() {
			mScroller = new Scroller(getContext());
		}

		void startFling(int velocityX, int velocityY) {
			// The fling is bounded to the scroll range on both axes.
			mScroller.fling(mScrollX, mScrollY, velocityX, velocityY, 0, mWidth - getWidth(), 0, mHeight - getHeight());
			// With magnetic snapping, a fling that does not end at the far end gets its end moved
			// to a channel start. The choice is between the start of the channel holding the
			// fling's end and the start of the next channel, whichever is nearer to the current
			// offset. Example: 100 px channels, end 470 and mScrollY 200 pick 400 over 500.
			if (mMagneticLockEnabled && mChannelMetrics != null) {
				if (mOrientation == HORIZONTAL) {
					if (mScroller.getFinalY() == mHeight - getHeight()) {
						// nothing
					} else {
						// find the channel containing the fling end
						int channelEnd = 0;
						int channel = 0;
						for (int i = 0; i < mChannelMetrics.length; i++) {
							channelEnd += mChannelMetrics[i].size;
							if (mScroller.getFinalY() < channelEnd) {
								break;
							}
							channel++;
						}
						final int prevPos = mChannelMetrics[channel].position;
						final int newPos = mChannelMetrics[channel + 1].position;
						final int delta1 = Math.abs(mScrollY - prevPos);
						final int delta2 = Math.abs(mScrollY - newPos);
						final int finalY = delta1 >= delta2 ? newPos : prevPos;
						mScroller.setFinalY(finalY);
					}
				} else {
					if (mScroller.getFinalX() == mWidth - getWidth()) {
						// nothing
					} else {
						// find the channel containing the fling end
						int channelEnd = 0;
						int channel = 0;
						for (int i = 0; i < mChannelMetrics.length; i++) {
							channelEnd += mChannelMetrics[i].size;
							if (mScroller.getFinalX() < channelEnd) {
								break;
							}
							channel++;
						}
						final int prevPos = mChannelMetrics[channel].position;
						final int newPos = mChannelMetrics[channel + 1].position;
						final int delta1 = Math.abs(mScrollX - prevPos);
						final int delta2 = Math.abs(mScrollX - newPos);
						final int finalX = delta1 >= delta2 ? newPos : prevPos;
						mScroller.setFinalX(finalX);
					}
				}
			}
			// The start point is recorded so that run only calls scrollTo once the position really
			// changes.
			mLastX = mScrollX;
			mLastY = mScrollY;
			post(this);
		}

		void scrollBy(int x, int y) {
			// An animated move from the current offsets, using the Scroller's default duration.
			mScroller.startScroll(mScrollX, mScrollY, x, y);
			mLastX = mScrollX;
			mLastY = mScrollY;
			post(this);
		}

		/**
		 * Returning while finished ends the repost chain; otherwise the new position is applied
		 * and the runnable posts itself again.
		 */
		public void run() {
			if (mScroller.isFinished()) {
				Log.i(TAG, "scroller is finished, done with fling");
				return;
			}
			mScroller.computeScrollOffset();
			final int x = mScroller.getCurrX();
			final int y = mScroller.getCurrY();
			if (x != mLastX || y != mLastY) {
				scrollTo(x, y);
				mLastX = x;
				mLastY = y;
			}
			post(this);
		}

		boolean isFinished() {
			return mScroller.isFinished();
		}

		/**
		 * After this, the next run sees the scroller finished and stops.
		 */
		void stop() {
			if (!mScroller.isFinished()) {
				mScroller.forceFinished(true);
				mScroller.abortAnimation();
			}
		}
	}

	/**
	 * Program views keyed by their ProgramInfo; scrap views are reused from the end of the list
	 * first.
	 */
	class RecycleBin {

		private ArrayList<View> mScrapViews = new ArrayList<View>();
		private Map<ProgramInfo, View> mActiveViews = new HashMap<EPGAdapter.ProgramInfo, View>();

		public RecycleBin() {
		}

		void addActiveView(View view, ProgramInfo info) {
			mActiveViews.put(info, view);
		}

		View getActiveView(ProgramInfo info) {
			return mActiveViews.get(info);
		}

		View getScrapView() {
			final ArrayList<View> scrapViews = mScrapViews;
			final int scrapCount = scrapViews.size();
			if (scrapCount > 0) {
				return scrapViews.remove(scrapCount - 1);
			} else {
				return null;
			}
		}

		/**
		 * The view is detached but not removed, so it can be attached again cheaply;
		 * removeDetachedView in pruneScrapViews finishes the removal.
		 */
		void addScrapView(View scrap, ProgramInfo info) {
			mScrapViews.add(scrap);
			mActiveViews.remove(info);
			detachViewFromParent(scrap);
		}

		void scrapActiveViews() {
			final ArrayList<View> scrapViews = mScrapViews;
			List<ProgramInfo> infos = new ArrayList<EPGAdapter.ProgramInfo>(mActiveViews.keySet());
			for (ProgramInfo info : infos) {
				View v = mActiveViews.get(info);
				addScrapView(v, info);
			}
		}

		/**
		 * Keeps at most as many scrap views as active ones, dropping the rest from the end.
		 * Example: 5 active and 8 scrap removes 3.
		 */
		private void pruneScrapViews() {
			final int activeViewCount = mActiveViews.size();
			final ArrayList<View> scrapViews = mScrapViews;
			final int scrapViewCount = scrapViews.size();
			final int extras = scrapViewCount - activeViewCount;
			int index = scrapViewCount - 1;
			for (int i = 0; i < extras; i++) {
				removeDetachedView(scrapViews.remove(index--), false);
			}
		}

	}

	/**
	 * Active wait views are handed out from the front of the list, in the order of the previous
	 * pass.
	 */
	class WaitRecycleBin {

		private ArrayList<View> mScrapViews = new ArrayList<View>();
		private ArrayList<View> mActiveViews = new ArrayList<View>();

		public WaitRecycleBin() {
		}

		void addActiveViews(List<View> views) {
			mActiveViews.addAll(views);
		}

		View getActiveView() {
			if (mActiveViews.size() > 0) {
				return mActiveViews.remove(0);
			}
			return null;
		}

		View getScrapView() {
			final ArrayList<View> scrapViews = mScrapViews;
			final int scrapCount = scrapViews.size();
			if (scrapCount > 0) {
				return scrapViews.remove(scrapCount - 1);
			} else {
				return null;
			}
		}

		void addScrapView(View scrap) {
			mScrapViews.add(scrap);
			detachViewFromParent(scrap);
		}

		/**
		 * The active list is cleared after detaching, so the same view cannot be scrapped twice.
		 */
		void scrapActiveViews() {
			for (View v : mActiveViews) {
				addScrapView(v);
			}
			mActiveViews.clear();
		}

		private void pruneScrapViews() {
			final int activeViewCount = mActiveViews.size();
			final ArrayList<View> scrapViews = mScrapViews;
			final int scrapViewCount = scrapViews.size();
			final int extras = scrapViewCount - activeViewCount;
			int index = scrapViewCount - 1;
			for (int i = 0; i < extras; i++) {
				Log.d(TAG, "pruneScrapViews: remove " + index);
				removeDetachedView(scrapViews.remove(index--), false);
			}
		}

	}

	/**
	 * Both callbacks clear the metrics, so the next layout rebuilds the whole grid from the
	 * adapter.
	 */
	class AdapterDataSetObserver extends DataSetObserver {

		private Parcelable mInstanceState = null;

		@Override
		public void onChanged() {
			mChannelMetrics = null;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mChannelMetrics = null;
			requestLayout();
		}

		public void clearSavedState() {
			mInstanceState = null;
		}
	}
}
