/*
 * Base fragment for screens whose layout contains a top bar (layoutScreenTopBar) and a content
 * area (layoutScreenContent). On start it locks the host activity to portrait on phones and
 * landscape on tablets, and on resume it reports the page to AnalyticsHelper. doHideAnimation and
 * doShowAnimation slide the two areas out or in together and can run a callback afterwards.
 * onBackPressed returns false here so subclasses can override it.
 */
package com.velnemex.fransat.ui.core;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.MainActivity;
import com.velnemex.fransat.util.AnalyticsHelper;

public class ScreenFragment extends Fragment {
	protected boolean mIsTablet;
	protected Handler mHandler = new Handler();
	protected boolean mStartAnimationEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsTablet = getResources().getBoolean(R.bool.is_tablet);
		// Starts as true for each new instance; nothing in this class reads it.
		mStartAnimationEnabled = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!mIsTablet) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHelper.getInstance().trackPage(this);
	}

	/**
	 * The cast throws ClassCastException if the fragment is attached to any activity other than
	 * MainActivity.
	 */
	public MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	/**
	 * Needs the view to be created; the top bar slides up while the content slides down.
	 */
	public void doHideAnimation(final Runnable done) {
		View topBar = getView().findViewById(R.id.layoutScreenTopBar);
		View content = getView().findViewById(R.id.layoutScreenContent);
		Animation topsetbars = AnimationUtils.loadAnimation(getActivity(),
				R.anim.translate_hidetotop);
		Animation bottomsetcontent = AnimationUtils.loadAnimation(getActivity(),
				R.anim.translate_hidetobottom);
		topBar.startAnimation(topsetbars);
		content.startAnimation(bottomsetcontent);
		// The callback is tied to the top bar animation alone, so it runs when that one ends,
		// whether or not the content animation has finished.
		if (done != null) {
			topsetbars.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					done.run();
				}
			});
		}
	}

	/**
	 * Mirror of doHideAnimation: the two areas slide in from the top and from the bottom, and done
	 * runs when the top bar animation ends.
	 */
	public void doShowAnimation(final Runnable done) {
		View topBar = getView().findViewById(R.id.layoutScreenTopBar);
		View content = getView().findViewById(R.id.layoutScreenContent);
		Animation topsetbars = AnimationUtils.loadAnimation(getActivity(),
				R.anim.translate_showfromtop);
		Animation bottomsetcontent = AnimationUtils.loadAnimation(getActivity(),
				R.anim.translate_showfrombottom);
		topBar.startAnimation(topsetbars);
		content.startAnimation(bottomsetcontent);
		if (done != null) {
			topsetbars.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					done.run();
				}
			});
		}
	}
	
	public View getContentView()
	{
		return getView().findViewById(R.id.layoutScreenContent);
	}
	
	public View getTopBarView()
	{
		return getView().findViewById(R.id.layoutScreenTopBar);
	}

	public boolean onBackPressed()
	{
		return false;
	}
}
