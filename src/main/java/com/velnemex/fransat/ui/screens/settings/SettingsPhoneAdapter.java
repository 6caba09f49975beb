/*
 * Backs the phone settings screen's expandable list with five fixed groups whose positions double
 * as view types, so a recycled group view always has the layout for its own position. Each group
 * view is inflated and styled once, then its labels are rewritten on every bind from helper
 * singletons: alert count, channel or favorites count of the active lineup, active remote, social
 * login state and app version. Only the alerts and lineup groups have a child row. The alerts row
 * fetches alerts asynchronously and adds a removable cell per airing. The lineup row adds a
 * tappable cell per broadcast lineup, re-marks the active one on every bind, and on a tap switches
 * lineup, bouquet and remote helper, then binds the data service to invalidate its caches before
 * refreshing and collapsing the group.
 */
package com.velnemex.fransat.ui.screens.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.service.DataService;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.util.AlertsHelper;
import com.velnemex.fransat.util.AnalyticsHelper;
import com.velnemex.fransat.util.CalendarHelper;
import com.velnemex.fransat.util.FavoritesHelper;
import com.velnemex.fransat.util.SettingsHelper;
import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;
import com.velnemex.fransat.util.zapping.ZappingHelperFactory;
import com.velnemex.util.DrawableHelper;
import com.velnemex.util.ui.AutoStateButton;
import com.facebook.Session;

import twitter4j.auth.AccessToken;

import java.util.List;
import java.util.Map;

/**
 * Adapter for the Settings screen on phones.
 */
public class SettingsPhoneAdapter extends BaseExpandableListAdapter {
    /**
     * Number of items in the settings menu.
     */
    public static final int NB_ITEMS = 5;

    /**
     * Type of the "Alerts" menu item.
     */
    public static final int ITEM_ALERTS  = 0;

    /**
     * Type of the "TV Lineups" menu item.
     */
    public static final int ITEM_LINEUPS = 1;

    /**
     * Type of the "Zapping" menu item.
     */
    public static final int ITEM_REMOTES = 2;

    /**
     * Type of the "Social" menu item.
     */
    public static final int ITEM_SOCIAL   = 3;

    /**
     * Type of the "About" menu item.
     */
    public static final int ITEM_ABOUT   = 4;

    /**
     * Holds the connection made by the most recent lineup tap, so the delayed runnable can pass
     * that same object to unbindService; each new tap replaces it.
     */
    private ServiceConnection mDataServiceConnection;
    /**
     * Created with the constructing thread's looper; the steps that follow cache invalidation are
     * posted to it with a one-second delay.
     */
    private Handler mHandler = new Handler();
    /**
     * Used to inflate layouts, read resources, start activities and bind the service;
     * createAlertsList casts it to Activity, so it must be an Activity whenever an alerts child is
     * built while alerts exist.
     */
    private Context mContext;

    /**
     * Creates a new instance.
     *
     * @param   context     A {@link Context}.
     */
    public SettingsPhoneAdapter (Context context) {
        super();
        mContext = context;
    }

    @Override
    public View getGroupView (int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A non-null convertView is reused without re-inflating; because getGroupType returns the
        // position, the list only hands back a view inflated for this same group, so its fonts and
        // listeners stay valid.
        ViewGroup groupView = (ViewGroup)convertView;

        // Inflation, fonts and the link buttons are set up only here; everything that can change
        // is rewritten in the second switch on every call.
        if (groupView == null) {
            switch(groupPosition) {
            case ITEM_ALERTS:
                groupView = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_alerts, null);

                FontManager.getInstance().setFont(groupView, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                FontManager.getInstance().setFont(groupView, R.id.textViewNumber, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                FontManager.getInstance().setFont(groupView, R.id.textViewAlerts, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                break;

            case ITEM_LINEUPS:
                groupView = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_lineups, null);

                FontManager.getInstance().setFont(groupView, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                FontManager.getInstance().setFont(groupView, R.id.textViewNumber, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                FontManager.getInstance().setFont(groupView, R.id.textViewChannelsOn, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                break;

            case ITEM_REMOTES:
                groupView = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_remotes, null);

                FontManager.getInstance().setFont(groupView, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                FontManager.getInstance().setFont(groupView, R.id.textViewRemoteName, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                break;
            case ITEM_SOCIAL:
                groupView = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_social, null);
                FontManager.getInstance().setFont(groupView, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                FontManager.getInstance().setFont(groupView, R.id.textViewTwitterStatus, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                FontManager.getInstance().setFont(groupView, R.id.textViewFacebookStatus, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                break;
            case ITEM_ABOUT:
                groupView = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_about, null);

                FontManager.getInstance().setFont(groupView, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                FontManager.getInstance().setFont(groupView, R.id.textViewVersion, FontManager.FONT_HELVETICA_NEUE_REGULAR);

                // Each of the two logo buttons in the About cell opens a web page through an
                // ACTION_VIEW intent started from the adapter's context.
                ImageButton imageButtonVelneMex = (ImageButton)groupView.findViewById(R.id.imageButtonVelneMex);
                imageButtonVelneMex.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example"));
                        mContext.startActivity(browserIntent);
                    }
                });

                ImageButton imageButtonTelestar = (ImageButton)groupView.findViewById(R.id.imageButtonTelestar);
                imageButtonTelestar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.broadcaster.example"));
                        mContext.startActivity(browserIntent);
                    }
                });
                break;
            }
        }

        // An expanded group that has a child drops its menu background so it joins the child row
        // below; groups without children (remotes, social, about) keep the background even when
        // expanded.
        if (isExpanded && (getChildrenCount(groupPosition) > 0)) {
            groupView.setBackgroundDrawable(null);
        } else {
            groupView.setBackgroundResource(R.drawable.phone_set_fond_menu);
        }

        switch(groupPosition) {
        case ITEM_ALERTS:
            /** Alerts. */
            TextView textViewNumber = (TextView)groupView.findViewById(R.id.textViewNumber);
            // The count is shown as plain text, e.g. 3 alerts gives "3" followed by the plural
            // label.
            int nbAlerts = AlertsHelper.getInstance().getAlertsCount();
            textViewNumber.setText("" + nbAlerts);

            TextView textViewAlerts = (TextView)groupView.findViewById(R.id.textViewAlerts);
            // Zero and one both take the singular label; only two or more use the plural.
            if (nbAlerts <= 1) {
                textViewAlerts.setText(R.string.settings_alert);
            } else {
                textViewAlerts.setText(R.string.settings_alerts);
            }
            break;

        case ITEM_LINEUPS:
            /** Lineups. */
            TextView textViewChannels = (TextView)groupView.findViewById(R.id.textViewNumber);
            TextView textViewChannelsOn = (TextView)groupView.findViewById(R.id.textViewChannelsOn);
            String nChanels = "";
            String tag = "";
            // With favorites enabled the number is the favorites in the current bouquet with the
            // favorites label; otherwise it is the channel list size of the active lineup with the
            // channels-on label.
            if (FavoritesHelper.isFavoritesEnabled(mContext))
            {
                nChanels+=String.valueOf(FavoritesHelper.getFavoritesChannelsSizeForActualBouquet(mContext));
                tag += mContext.getResources().getString(R.string.settings_channels_favorites);
            }
            else
            {
                nChanels+=String.valueOf(TVChannelLineup.activeInstance().channels.size());
                tag += mContext.getResources().getString(R.string.settings_channels_on);
            }
            textViewChannels.setText(nChanels);
            textViewChannelsOn.setText(tag);

            /** Logo */
            TVArtworkImageView logoView = (TVArtworkImageView)groupView.findViewById(R.id.imageLineupLogo);
            // The logo always follows the active lineup, so it changes after a lineup switch once
            // the list is invalidated.
            logoView.setArtwork(TVChannelLineup.activeInstance().logo);
            break;

        case ITEM_REMOTES:
            /** Remote. */
            TextView textViewRemoteName = (TextView)groupView.findViewById(R.id.textViewRemoteName);
            // The no-remote label is written first so a reused view never keeps an earlier device
            // name; it is replaced only when a helper exists and reports an active device.
            textViewRemoteName.setText(R.string.settings_no_remote);

            ZappingHelper helper = ZappingHelper.getInstance();
            if (helper != null) {
                ZappingDevice device = helper.getActiveDevice();
                if (device != null) {
                    textViewRemoteName.setText(device.getName());
                }
            }
            break;

        case ITEM_SOCIAL:
            /** Social. */
            TextView textViewTwitterStatus = (TextView)groupView.findViewById(R.id.textViewTwitterStatus);
            ImageView imageViewTwitterStatus = (ImageView)groupView.findViewById(R.id.imageViewTwitterStatus);

            TextView textViewFacebookStatus = (TextView)groupView.findViewById(R.id.textViewFacebookStatus);
            ImageView imageViewFacebookStatus = (ImageView)groupView.findViewById(R.id.imageViewFacebookStatus);

            // Facebook counts as connected only when an active session exists and is open; a null
            // session or one not opened both show the disconnected text and icon.
            Session session = Session.getActiveSession();
            if (session == null || (!session.isOpened())) {
                textViewFacebookStatus.setText(R.string.settings_social_disconnected);
                imageViewFacebookStatus.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.settings_icone_fb_non_co));
            } else {
                textViewFacebookStatus.setText(R.string.settings_social_connected);
                imageViewFacebookStatus.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.settings_icone_fb_co));
            }

            AccessToken twitteraccessToken = SettingsHelper.getInstance().getTwitterAccessToken();
            // Twitter is treated as connected whenever a token is stored; only null means
            // disconnected.
            if (twitteraccessToken == null) {
                textViewTwitterStatus.setText(R.string.settings_social_disconnected);
                imageViewTwitterStatus.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.settings_icone_tweeter_non_co));
            } else {
                textViewTwitterStatus.setText(R.string.settings_social_connected);
                imageViewTwitterStatus.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.settings_icone_tweeter_co));
            }
            break;

        case ITEM_ABOUT:
            TextView textViewVersion = (TextView)groupView.findViewById(R.id.textViewVersion);
            try {
                // The version comes from the installed package's info; if the lookup throws, the
                // stack trace is printed and the label is cleared instead of keeping old text.
                PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                // A versionName of "2.1" is shown as "vers. 2.1".
                textViewVersion.setText(String.format("vers. %s", info.versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                textViewVersion.setText("");
            }
            break;

        default:
          break;
        }

        return groupView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        ViewGroup childView = (ViewGroup)convertView;

        // Like group views, child views are built only when none is recycled; getChildType returns
        // the group position, so a recycled child already has the right layout and listeners.
        if (childView != null) {
        } else {
            switch (groupPosition) {
            case ITEM_ALERTS:
                childView = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_alerts_sub, null);

                 final TextView textViewNoAlert = (TextView)childView.findViewById(R.id.textViewNoAlert);

                 final ProgressBar  progressBar  = (ProgressBar) childView.findViewById(R.id.progressBar);
                FontManager.getInstance().setFont(childView, R.id.textViewAgenda, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                FontManager.getInstance().setFont(childView, R.id.textViewNoAlert, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                int nbAlerts = AlertsHelper.getInstance().getAlertsCount();
                // With alerts present the spinner stays visible until the fetch callback in
                // createAlertsList hides it; with none, no fetch starts and the empty message
                // shows at once.
                if (nbAlerts > 0) {
                    createAlertsList(childView); 
                    textViewNoAlert.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                	progressBar.setVisibility(View.GONE);
                    textViewNoAlert.setVisibility(View.VISIBLE);
                }
                final ImageButton toggle =  (ImageButton) childView.findViewById(R.id.btnActive);
                
                // The toggle's first image mirrors the stored calendar-sync setting; after that
                // the image itself is the state the click handler reads.
                if(CalendarHelper.isSyncCalendarEnabled(mContext))
                	toggle.setBackgroundResource(R.drawable.btn_on);
                else
                	toggle.setBackgroundResource(R.drawable.btn_off);
               
                toggle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						 // The current state is found by comparing the background's constant state
						 // with that of the off drawable: equal means off, so the tap turns sync
						 // on; anything else turns it off.
						 if (toggle.getBackground().getConstantState() ==
								 mContext.getResources().getDrawable(R.drawable.btn_off).getConstantState())
						 {
							 toggle.setBackgroundResource(R.drawable.btn_on);
							 CalendarHelper.enableSyncCalendar(mContext);
							 // A calendar sync runs only when alerts exist, with true after
							 // enabling and false after disabling.
							 if(AlertsHelper.getInstance().getAlertsCount()>0)
								 CalendarHelper.syncWithCalendar(mContext,true);
						 }
							 else
							 {
								 toggle.setBackgroundResource(R.drawable.btn_off);
								 CalendarHelper.desableSyncCalendar(mContext);
								 if(AlertsHelper.getInstance().getAlertsCount()>0)
									 CalendarHelper.syncWithCalendar(mContext,false);
								}
						
					}
				});
                break;
            case ITEM_LINEUPS:
                childView = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_lineups_sub, null);
                AutoStateButton buttonManageFavorites = (AutoStateButton)childView.findViewById(R.id.buttonManageFavorites);
                FontManager.getInstance().setFont(childView, R.id.buttonManageFavorites, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
                // Lineup cells are created once, at inflation; the cast requires this adapter to
                // sit in an ExpandableListView, which the cells later use to collapse the lineup
                // group.
                createLineupList(childView, (ExpandableListView)parent);
                buttonManageFavorites.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the favorites channel picker as its own activity; the favorites
						// count in the group row is read again on the next bind.
						Intent intent = new Intent(mContext, FavoritesChannelsPopupActivity.class);
						mContext.startActivity(intent);
					}
				});
                break;
            default:
                break;
            }
        }

        // Runs on every bind, recycled views included, so the highlighted lineup follows the
        // active lineup after a switch.
        switch (groupPosition) {
        case ITEM_LINEUPS:
            updateLineupList(childView);
            break;
        }

        return childView;
    }

    private void createLineupList(ViewGroup parentView, final ExpandableListView listView) {
    	final ViewGroup parent = parentView;
        // Cells are appended in the iteration order of the callback's map, skipping lineups not
        // flagged broadcast; updateLineupList matches children by index using the same order and
        // filter.
        TVChannelLineup.availableChannelLineups(new Callbacks.ChannelLineupsCallback() {
            @Override
            public void run(Map<String, TVChannelLineup> lineups) {
                ViewGroup layoutLineups = (ViewGroup)parent.findViewById(R.id.layoutLineups);

                for (final String key : lineups.keySet()) {
                    final TVChannelLineup lineup = lineups.get(key);
                    if (lineup.broadcast) {

                        LineupCellView cellView = new LineupCellView(mContext);

                        cellView.setChannelLineup(lineup);

                        // 108 dp is converted to pixels for the screen density, e.g. 216 px at
                        // density 2.0; width and height are equal, so each cell is square.
                        int width  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 108.0f, mContext.getResources().getDisplayMetrics());
                        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 108.0f, mContext.getResources().getDisplayMetrics());
                        layoutLineups.addView(cellView, new LinearLayout.LayoutParams(width, height));

                        cellView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The indeterminate dialog stays up until the delayed runnable
                                // that follows cache invalidation dismisses it.
                                final ProgressDialog dialog = ProgressDialog.show(mContext,
                                        mContext.getString(R.string.settings_lineup_change_title),
                                        mContext.getString(R.string.settings_lineup_change_message),
                                        true);

                                /** Lineup. */
                                lineup.activate();
                                // The map key is saved as the bouquet ID, sent as the analytics
                                // label and passed to the factory to pick the new remote helper.
                                SettingsHelper.getInstance().setBouquetID(key);
                                AnalyticsHelper.getInstance().trackSettingsAction("Bouquet", key);

                                /** Remotes. */
                                ZappingHelper helper = ZappingHelper.getInstance();
                                // The current remote helper is deactivated before one is built for
                                // the chosen key; if the factory returns null, no helper is
                                // activated.
                                if (helper != null) {
                                    helper.deactivate();
                                }

                                helper = ZappingHelperFactory.createZappingHelper(mContext.getApplicationContext(), key);
                                if (helper != null) {
                                    helper.activate();
                                }

                                /** Caches. */
                                mDataServiceConnection = new ServiceConnection() {
                                    @Override
                                    public void onServiceConnected(ComponentName name, IBinder bdr) {
                                        DataService.Binder binder = (DataService.Binder)bdr;
                                        // Caches are invalidated as soon as the binder arrives;
                                        // 1000 ms later the runnable unbinds, invalidates the data
                                        // set so every row is rebuilt for the new lineup,
                                        // dismisses the dialog and collapses the lineup group.
                                        binder.invalidate();
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mContext.unbindService(mDataServiceConnection);

                                                notifyDataSetInvalidated();
                                                dialog.dismiss();
                                                listView.collapseGroup(ITEM_LINEUPS);
                                            }
                                        }, 1000);
                                    }

                                    @Override
                                    public void onServiceDisconnected(ComponentName arg0) {
                                    }
                                };
                                // Flag 0 omits BIND_AUTO_CREATE, so this call does not create the
                                // data service; onServiceConnected runs only while that service
                                // exists.
                                mContext.bindService(new Intent(mContext, DataService.class), mDataServiceConnection, 0);
                            }
                        });
                    }
                }
            }
        });
    }

    private void updateLineupList(ViewGroup groupView) {
    	final ViewGroup v = groupView;

    	TVChannelLineup.availableChannelLineups(new Callbacks.ChannelLineupsCallback() {
            @Override
            public void run(final Map<String, TVChannelLineup> lineups) {
            	final HorizontalScrollView sv =  (HorizontalScrollView)v.findViewById(R.id.scrollViewLineups);
            	final ViewGroup vg =  (ViewGroup)v.findViewById(R.id.layoutLineups);
        		// The selection pass is posted to the lineup row so it runs on the UI thread
        		// through that view's message queue.
        		vg.post(new Runnable() {			
    				@Override
    				public void run() {	
    	                int  index  = 0;
    	                for (TVChannelLineup lineup : lineups.values()) {
    	                    if (lineup.broadcast) {
    	                        // The index moves only for broadcast lineups, as in
    	                        // createLineupList, so the nth broadcast lineup maps to the nth
    	                        // child cell.
    	                        final View cell = vg.getChildAt(index++);
    	                        // An identity check: a cell is selected only when the map holds
    	                        // the very instance that activeInstance returns.
    	                        if (lineup == TVChannelLineup.activeInstance()) {
    	                            cell.setSelected(true);
    	                            // The scroll runs 500 ms later and reads the cell's position
    	                            // and the scroll view's width at that moment.
    	                            cell.postDelayed(new Runnable() {
    	                                @Override
    	                                public void run() {
    	                                	// Center the selected cell in the scroll view.
    	                                	int x = cell.getLeft() + (cell.getWidth() / 2) 
    		                        	    	- (sv.getWidth() / 2);
    		                            // With a cell left of 432 px, width 216 and a 720 px
    		                            // scroll view, x is 432 + 108 - 360 = 180, which puts the
    		                            // cell's middle at the view's middle.
    		                            sv.smoothScrollTo(x, 0);
    	                                }
    	                            }, 500);
    	                        } else {
    	                            cell.setSelected(false);
    	                        }
    	                    }
    	                }
    				}
    			}); 	
            }
        });
    }

    private void createAlertsList(final ViewGroup parentView) {
        final ViewGroup parent = parentView;
        // Alerts are fetched for the active lineup. The cells are added on the UI thread through
        // the activity: a post on the layout from the fetch's thread can be lost while the layout
        // is being attached.
        AlertsHelper.getInstance().getAlerts(TVChannelLineup.activeInstance(), new Callbacks.ProgramAiringsCallback() {
            @Override
            public void run(final List<TVProgramAiring> airings) {
                // The alert row is looked up from the fetch callback; all view changes happen in
                // the runnable below.
                final ViewGroup layoutAlerts = (ViewGroup)parent.findViewById(R.id.layoutAlerts);
                ((Activity) mContext).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {						
		                // The spinner is hidden before the cells are added, even when the fetched
		                // list is empty.
		                parent.findViewById(R.id.progressBar).setVisibility(View.GONE);

		                for (final TVProgramAiring a : airings) {
		                    final AlertCellView cellView = new AlertCellView(mContext);

		                    cellView.setProgramAiring(a);

		                    // 153 by 97 dp becomes 306 by 194 px at density 2.0; each cell gets
		                    // weight 16 in the row.
		                    int width  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 153.0f, mContext.getResources().getDisplayMetrics());
		                    int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 97.0f,  mContext.getResources().getDisplayMetrics());
		                    layoutAlerts.addView(cellView, new LinearLayout.LayoutParams(width, height, 16f));

		                    // Each cell's close button removes its own cell and alert, so the
		                    // handler captures both the view and the airing.
		                    cellView.setOnCloseClickListener(new View.OnClickListener() {
		                        @Override
		                        public void onClick(View v) {
		                            /** Update layout. */
		                            layoutAlerts.removeView(cellView);

		                            /** Remove the alert. */
		                            AlertsHelper.getInstance().removeAlert(a);
		                            // The data set is then invalidated so the alerts group row
		                            // redraws its count and singular or plural label.
		                            Toast.makeText(mContext, R.string.alert_removed, Toast.LENGTH_LONG).show();
		                            
		                            /** Update global layout. */
		                            notifyDataSetInvalidated();
	
		                            /** Update empty layout if necessary. */
		                            TextView textViewNoAlert = (TextView)parent.findViewById(R.id.textViewNoAlert);
		                            ProgressBar  progressBar  = (ProgressBar) parent.findViewById(R.id.progressBar);
		                            // Once the last alert is gone the empty message returns and
		                            // the spinner stays hidden.
		                            if (AlertsHelper.getInstance().getAlertsCount() == 0) {
		                                textViewNoAlert.setVisibility(View.VISIBLE);
		                                progressBar.setVisibility(View.GONE);
		                            }
		                        }
		                    });
		                }
					}
				});
            }
        });
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Rows carry no data objects; getChild and getGroup both return null and every view is
        // built from helper state.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are group*100+child, e.g. the lineup child (1,0) is 100 and the alerts child (0,0)
        // is 0; they stay unique while a group has under 100 children, and here each has at most
        // one.
        return (groupPosition * 100) + (childPosition);
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Only groups 0 and 1 have children, so child types are 0 or 1, within the count of 2
        // below.
        return groupPosition;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The alerts and lineup groups each have exactly one child row holding their whole
        // content; remotes, social and about have none.
        return ((groupPosition == ITEM_LINEUPS)||(groupPosition==ITEM_ALERTS)) ? 1 : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return NB_ITEMS;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids equal positions, and the menu is fixed, which backs hasStableIds returning
        // true.
        return groupPosition;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Each group is its own view type, five in all to match getGroupTypeCount.
        return groupPosition;
    }

    @Override
    public int getGroupTypeCount() {
        return 5;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // A child row is not selectable as a whole; taps go to the buttons and cells inside it.
        return false;
    }


}
