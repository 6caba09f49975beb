/*
 * Builds the programme-guide screen. It picks the channels (only favorites when favorites are
 * enabled) and wraps them in one program adapter that feeds the grid, the channel column and the
 * time header. Buttons scroll the grid to now, tonight or a chosen day. On start it centres the
 * grid on the current time after the first layout, and starts a one-minute timer that invalidates
 * the grid and the header; on stop it cancels that timer. On phones, the top bar margins are set
 * for landscape both when the view is built and on each configuration change.
 */
package com.velnemex.fransat.ui.screens.epg;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.ScreenFragment;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.util.FavoritesHelper;
import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.util.ui.epg.EPGAdapter;
import com.velnemex.util.ui.epg.EPGView;
import com.velnemex.util.ui.epg.twlv.HorizontalListView;
import com.velnemex.util.ui.epg.twlv.VerticalListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EPGScreenFragment extends ScreenFragment {
    private EPGView mEpgView;
    private VerticalListView mChannelListView;
    private HorizontalListView mTimeListView;
    /**
     * Day button currently styled as selected; each day-button click deselects it and replaces it,
     * so only one stays selected.
     */
    private Button mSelectedDayButton;
    /**
     * Created in onStart and cancelled in onStop; a fresh one is needed on every start because a
     * cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer mTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment instance across activity recreation; the views are still rebuilt by
        // onCreateView, which reassigns every view field.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_screen_epg, container, false);

        FontManager fontManager = FontManager.getInstance();

        // Fragment title
        fontManager.setFont(view, R.id.textViewScreenTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);

        // With favorites on, a new list holds only favorite channels in lineup order, and it is
        // empty when none are favorites. Otherwise the lineup's own list object is used directly,
        // shared by the adapter and the channel column.
        List<TVChannel> channels = new ArrayList<TVChannel>();
        if (FavoritesHelper.isFavoritesEnabled(getActivity())) {
            for (TVChannel channel : TVChannelLineup.activeInstance().channels) {
                // Favorites are keyed by the channel id converted to a string.
                if (FavoritesHelper.isChannelFavorite(getActivity(), String.valueOf(channel.channelId))) {
                    channels.add(channel);
                }
            }
        } else {
            channels = TVChannelLineup.activeInstance().channels;
        }
        // This single adapter instance is shared by the grid, the channel column and the time
        // header below.
        EPGAdapter adapter = new EPGProgramAdapter(getActivity(), channels);

        mEpgView = (EPGView) view.findViewById(R.id.epgView);
        mEpgView.setAdapter(adapter);
        mEpgView.setScrollLockEnabled(true);
        mEpgView.setMagneticScrollEnabled(true);
        mEpgView.setOnItemClickListener(new EPGView.OnItemClickListener() {
            @Override
            public void onItemClick(EPGView epgView, View view, EPGAdapter.ProgramInfo program) {
                // Wait and empty cells have no program to show.
                if (!(program instanceof EPGProgramInfo)) {
                    return;
                }
                EPGProgramInfo airing = (EPGProgramInfo) program;

                final Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
                // Passes the airing carried by the program info, not the info wrapper itself.
                intent.putExtra("extraProgramAiring", airing.airing);
                startActivity(intent);
            }
        });

        mChannelListView = (VerticalListView) view.findViewById(R.id.listChannels);
        mChannelListView.setAdapter(new EPGChannelListAdapter(getActivity(), adapter, channels));
        // The channel column and time header are disabled so they take no input of their own, then
        // registered with the grid view.
        mChannelListView.setEnabled(false);
        mEpgView.setChannelListView(mChannelListView);

        mTimeListView = (HorizontalListView) view.findViewById(R.id.listTimes);
        mTimeListView.setAdapter(new EPGTimeListAdapter(getActivity(), adapter));
        // The header is also made non-focusable and non-clickable, in addition to being disabled.
        mTimeListView.setEnabled(false);
        mTimeListView.setFocusable(false);
        mTimeListView.setFocusableInTouchMode(false);
        mTimeListView.setClickable(false);
        mEpgView.setTimeListView(mTimeListView);

        if (!mIsTablet) {
            // shift the top bar up in landscape
            RelativeLayout layoutTopBar = (RelativeLayout) view.findViewById(R.id.layoutScreenTopBar);
            RelativeLayout.LayoutParams layoutTopBarParams = (RelativeLayout.LayoutParams) layoutTopBar.getLayoutParams();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The -38 dp offset is converted to pixels for the display density; portrait sets
                // 0 explicitly so no earlier landscape value lingers in the params.
                layoutTopBarParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -38, getResources().getDisplayMetrics());
            } else {
                layoutTopBarParams.topMargin = 0;
            }
            layoutTopBar.setLayoutParams(layoutTopBarParams);
        }

        final Button nowButton = (Button) view.findViewById(R.id.buttonNow);
        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEpgView.scrollCenterOnTimeStamp(TimeHelper.now());
            }
        });
        fontManager.setFont(nowButton, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

        final Button tonightButton = (Button) view.findViewById(R.id.buttonTonight);
        tonightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEpgView.scrollCenterOnTimeStamp(TimeHelper.tonight());
            }
        });
        fontManager.setFont(tonightButton, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

        // Labels for the day buttons come from a resource date pattern and are uppercased after
        // formatting.
        SimpleDateFormat buttonDateFormatter = new SimpleDateFormat(getString(R.string.epg_day_button_format));
        final ViewGroup viewGroupDayButtons = (ViewGroup) view.findViewById(R.id.layoutDayButtons);
        // Timestamps are in seconds (multiplied by 1000 for formatting). This one starts at the
        // adapter's start and advances 86400 s per button, so button i is labeled with start plus
        // i days.
        long timestamp = adapter.getStart();
        for (int i = 0; i < viewGroupDayButtons.getChildCount(); i++) {
            Button button = (Button) viewGroupDayButtons.getChildAt(i);
            // The second child (index 1) shows the "today" label and starts selected; the
            // timestamp still advances past it.
            if (i == 1) {
                button.setText(R.string.epg_day_button_today);
                button.setSelected(true);
                mSelectedDayButton = button;
            } else {
                button.setText(buttonDateFormatter.format(timestamp * 1000).toUpperCase());
                button.setSelected(false);
            }
            // Copied into a final local so each anonymous listener captures its own iteration's
            // index.
            final long buttonIndex = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scrolls relative to the current time, not to the labeled timestamp: index 0
                    // centres on now minus 86400 s, and index 3 on now plus 172800 s.
                    mEpgView.scrollCenterOnTimeStamp(TimeHelper.now() + ((buttonIndex - 1) * 24 * 60 * 60));
                    if (mSelectedDayButton != null) {
                        mSelectedDayButton.setSelected(false);
                    }
                    mSelectedDayButton = (Button) v;
                    mSelectedDayButton.setSelected(true);
                    // Every button is restyled because the selection just moved.
                    refreshDayButtonsLook(viewGroupDayButtons);
                }
            });
            timestamp += 24 * 60 * 60;
        }

        // Applies the initial styling for the index-1 selection.
        refreshDayButtonsLook(viewGroupDayButtons);

        return view;
    }

    /**
     * Gives selected buttons blue bold text and all others grey medium text. It reads isSelected
     * from every child, so it works for any count, but it casts each child to Button.
     */
    private void refreshDayButtonsLook(ViewGroup viewGroupDayButtons) {
        for (int i = 0; i < viewGroupDayButtons.getChildCount(); i++) {
            Button button = (Button) viewGroupDayButtons.getChildAt(i);
            if (button.isSelected()) {
                button.setTextColor(Color.rgb(0, 185, 255));
                FontManager.getInstance().setFont(button, FontManager.FONT_HELVETICA_NEUE_BOLD);
            } else {
                button.setTextColor(Color.rgb(117, 117, 117));
                FontManager.getInstance().setFont(button, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The grid can only centre on a time once it has been laid out. So the scroll waits for
        // the header's first global layout, then removes the listener so later layouts do not snap
        // back to now.
        mTimeListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mEpgView.scrollCenterOnTimeStamp(TimeHelper.now());

                mTimeListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        if (!mIsTablet) {
            // On phones, this screen follows the user's rotation preference while it is visible.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        mTimer = new Timer();
        // First runs after 60 s and then every 60 s. TimerTask runs on the timer's background
        // thread, so the adapter work is posted to the UI thread. Invalidating both adapters
        // redraws the grid and the header, which moves the current-time line.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        mEpgView.getAdapter().notifyDataSetInvalidated();
                        ((EPGTimeListAdapter)mTimeListView.getAdapter()).notifyDataSetInvalidated();
                    }
                });
            }
        }, 60000L, 60000L);
    }

    @Override
    public void onStop() {
        // Cancelled before super; onStart will build a new Timer.
        mTimer.cancel();

        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e("EZE", "onConfigurationChanged: " + newConfig);

        super.onConfigurationChanged(newConfig);

        // Unlike onCreateView, this also shifts the top bar content 64 dp right in landscape, and
        // resets it to 0 in portrait.
        if (!mIsTablet) {
            // shift the top bar up and its content right in landscape
            RelativeLayout layoutTopBar = (RelativeLayout) getView().findViewById(R.id.layoutScreenTopBar);
            RelativeLayout.LayoutParams layoutTopBarParams = (RelativeLayout.LayoutParams) layoutTopBar.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutTopBarParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -38, getResources().getDisplayMetrics());
            } else {
                layoutTopBarParams.topMargin = 0;
            }
            layoutTopBar.setLayoutParams(layoutTopBarParams);

            RelativeLayout layoutTopBarContent = (RelativeLayout) getView().findViewById(R.id.layoutScreenTopBarContentContainer);
            RelativeLayout.LayoutParams layoutTopBarContentParams = (RelativeLayout.LayoutParams) layoutTopBarContent.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutTopBarContentParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
            } else {
                layoutTopBarContentParams.leftMargin = 0;
            }
            layoutTopBarContent.setLayoutParams(layoutTopBarContentParams);
        }
    }
}
