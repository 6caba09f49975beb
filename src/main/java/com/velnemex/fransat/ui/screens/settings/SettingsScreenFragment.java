/*
 * Builds the settings screen in one of two layouts and keeps its summaries current. onCreateView
 * takes the phone path when the inflated layout contains the expandable settings list and the
 * tablet path otherwise. Only the phone path leaves mList non-null, and onResume checks that to
 * decide whether to rebuild the list adapter. On tablets each settings cell opens a popup, and
 * each refreshTablet method redraws one cell from helper state: alerts, favorites and lineup,
 * zapping device, set-top box connection, or social logins. onActivityResult maps each request
 * code back to the matching refresh, so a cell is redrawn once its popup closes.
 */
package com.velnemex.fransat.ui.screens.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.ScreenFragment;
import com.velnemex.fransat.ui.popups.PVRLoginPopupActivity;
import com.velnemex.fransat.util.AlertsHelper;
import com.velnemex.fransat.util.FavoritesHelper;
import com.velnemex.fransat.util.SettingsHelper;
import com.velnemex.fransat.util.free.FreeHelper;
import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;
import com.velnemex.util.DrawableHelper;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class SettingsScreenFragment extends ScreenFragment {

	/* Request codes */
	private static final int REQUEST_ALERTS = 1;
	/**
	 * Each code is used by one tablet cell listener and mapped back to that cell's refresh in
	 * onActivityResult, so the values must stay distinct from one another.
	 */
	private static final int REQUEST_LINEUPS = 2;
	private static final int REQUEST_REMOTES = 3;
	private static final int REQUEST_SOCIAL = 4;
	private static final int REQUEST_STB = 5;

	/* Views */
	public ExpandableListView mList;
	public FrameLayout mFrame;

	/**
	 * The layout resource decides the version. If it contains listViewSettings, mList is set and
	 * the phone list is built; otherwise mList stays null and the tablet frames are wired. The
	 * returned root is what getView() later passes to the refresh methods in onActivityResult.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/* Create the view */
		View view = inflater.inflate(R.layout.fragment_screen_settings, container, false);

		/* Font manager */
		FontManager.getInstance().setFont((ViewGroup) view, R.id.textViewScreenTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);

		/* Frame */
		mFrame = (FrameLayout) view.findViewById(R.id.layoutScreenContent);

		/* List view */
		mList = (ExpandableListView) view.findViewById(R.id.listViewSettings);

		/* Phone or tablet version */
		if (mList != null) {
			/* Prepare phone version */
			createPhoneVersion(view);
		} else {
			/* Prepare tablet version */
			createTabletVersion(view);
		}

		return view;
	}

	/**
	 * Create the phone version
	 * 
	 * @param view
	 */
	private void createPhoneVersion(View view) {
		// This adapter is replaced in onResume, so the listeners below that redraw the list ask
		// it for the adapter on screen.
		final SettingsPhoneAdapter adapter = new SettingsPhoneAdapter(getActivity());

		mList.setAdapter(adapter);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Returning true consumes the click, so the remotes, social and about groups never expand;
		// the alerts and lineups groups return false and expand the normal way.
		mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				boolean handled = false;
				Intent intent;

				// Positions are the adapter's group constants. A position that matches none of
				// them leaves handled false, and that group expands normally.
				switch (groupPosition) {
				case SettingsPhoneAdapter.ITEM_ALERTS:
					break;
				case SettingsPhoneAdapter.ITEM_LINEUPS:
					break;
				case SettingsPhoneAdapter.ITEM_REMOTES:
					/* Start the zapping helper to search for devices / remotes */
					if (ZappingHelper.getInstance() != null) {
						// Unlike the tablet path, the device list is started here without a
						// request code, so a selection is reported only through the listener
						// below.
						ZappingHelper.getInstance().showZappingDeviceListScreen(getActivity(), new ZappingHelper.OnDeviceSelectionListener() {
							public void onDeviceSelected(ZappingDevice device) {
								// Forces the list on screen to redraw so the newly selected device
								// shows up.
								((SettingsPhoneAdapter) mList.getExpandableListAdapter()).notifyDataSetInvalidated();
							}
						});
					} else {
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setCancelable(true)
								.setTitle(android.R.string.dialog_alert_title).setMessage(R.string.settings_no_remote_available)
								.setPositiveButton(android.R.string.ok, null).create();
						alertDialog.show();
					}

					handled = true;
					break;
				case SettingsPhoneAdapter.ITEM_SOCIAL:
					/* Social accounts */
					intent = new Intent(getActivity(), SocialPopupActivity.class);
					// Started without a request code; the phone list picks up login changes when
					// onResume installs a fresh adapter on return.
					startActivity(intent);
					handled = true;
					break;
				case SettingsPhoneAdapter.ITEM_ABOUT:
					// About is consumed without launching anything, so on the phone tapping it
					// neither expands it nor opens a screen.
					handled = true;
					break;
				}

				/* Collapse other groups */
				if (handled) {
					// Consumed clicks do not expand their group, so the other groups are collapsed
					// here. The group count comes from the adapter captured when the list was
					// first built.
					for (int i = 0; i < adapter.getGroupCount(); i++) {
						if (i != groupPosition) {
							mList.collapseGroup(i);
						}
					}
				}

				return handled;
			}
		});

		mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Keeps at most one group open. Example: with group 0 open, expanding group 1
				// collapses group 0 and skips group 1 itself.
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					if (i != groupPosition) {
						mList.collapseGroup(i);
					}
				}
			}
		});
	}

	/**
	 * Create the tablet version
	 * 
	 * @param view
	 */
	private void createTabletVersion(View view) {
		FrameLayout frame;
		// The tablet layout must contain all six frames; a missing one yields null here, and the
		// setOnClickListener call on it throws NullPointerException.
		FrameLayout frameAlerts = (FrameLayout) view.findViewById(R.id.frameAlerts);
		FrameLayout frameLineups = (FrameLayout) view.findViewById(R.id.frameLineups);
		FrameLayout frameRemotes = (FrameLayout) view.findViewById(R.id.frameRemotes);
		FrameLayout frameSocial = (FrameLayout) view.findViewById(R.id.frameSocial);
		FrameLayout frameSTB = (FrameLayout) view.findViewById(R.id.frameStb);
		FrameLayout frameAbout = (FrameLayout) view.findViewById(R.id.frameAbout);

		/* Managing alerts */
		frameAlerts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AlertsPopupActivity.class);
				// The result code is ignored: onActivityResult refreshes the alerts count for any
				// result, including a cancelled popup.
				startActivityForResult(intent, REQUEST_ALERTS);
			}
		});

		/* Managing lineups */
		frameLineups.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LineupsPopupActivity.class);
				startActivityForResult(intent, REQUEST_LINEUPS);
			}
		});

		/* Managing remotes */
		frameRemotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Start the zapping helper to search for devices / remotes */
				if (ZappingHelper.getInstance() != null) {
					// The listener redraws the remotes cell from the root view passed to
					// createTabletVersion, and REQUEST_REMOTES is also handled in onActivityResult
					// by the same refresh.
					ZappingHelper.getInstance().showZappingDeviceListScreenForResult(SettingsScreenFragment.this, REQUEST_REMOTES,
							new ZappingHelper.OnDeviceSelectionListener() {
								public void onDeviceSelected(ZappingDevice device) {
									refreshTabletRemotesCell(view);
								}
							});
				} else {
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setCancelable(true)
							.setTitle(android.R.string.dialog_alert_title).setMessage(R.string.settings_no_remote_available)
							.setPositiveButton(android.R.string.ok, null).create();
					alertDialog.show();
				}
			}
		});

		/* Managing social accounts */
		frameSocial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SocialPopupActivity.class);
				startActivityForResult(intent, REQUEST_SOCIAL);
			}
		});

		/* Managing STB */
		frameSTB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PVRLoginPopupActivity.class);
				// The STB cell shows only the box connection icon, which is redrawn when a result
				// arrives with REQUEST_STB.
				startActivityForResult(intent, REQUEST_STB);
			}
		});

		/* About */
		frameAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AboutPopupActivity.class);
				// The About cell carries no changing state, so it is started without a request
				// code and nothing is refreshed on return.
				startActivity(intent);
			}
		});

		/* Build the different frames for settings */
		refreshTabletAlertsCell(view);
		// Each refresh both applies the cell fonts and fills in its values, so this first pass
		// also styles the cells; later refreshes apply the same fonts again.
		refreshTabletLineupsCell(view);
		refreshTabletRemotesCell(view);
		refreshTabletSocialCell(view);
		refreshTabletStbCell(view);

		/* About title font */
		frame = (FrameLayout) view.findViewById(R.id.frameAbout);
		// The About cell has no refresh method, so its title font is set only here.
		FontManager.getInstance().setFont(frame, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
	}

	/**
	 * Refresh alerts setting cell
	 * 
	 * @param view
	 */
	private void refreshTabletAlertsCell(View view) {
		/* Alerts information */
		FrameLayout frame = (FrameLayout) view.findViewById(R.id.frameAlerts);
		FontManager.getInstance().setFont(frame, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(frame, R.id.textViewNumber, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(frame, R.id.textViewAlerts, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

		/* Retrieve the number of alerts */
		TextView textView = (TextView) frame.findViewById(R.id.textViewNumber);

		int alerts = AlertsHelper.getInstance().getAlertsCount();

		// Concatenating with an empty string turns the int into its decimal text; passing the int
		// itself would make setText treat it as a resource id.
		textView.setText("" + alerts);

		textView = (TextView) frame.findViewById(R.id.textViewAlerts);

		// Example: 0 or 1 alert shows the singular label, while 3 alerts shows "3" with the plural
		// label.
		if (alerts <= 1) {
			textView.setText(R.string.settings_alert);
		} else {
			textView.setText(R.string.settings_alerts);
		}
	}

	/**
	 * Refresh lineups setting cell
	 * 
	 * @param view
	 */
	private void refreshTabletLineupsCell(View view) {
		/* Lineups information */
		FrameLayout frame = (FrameLayout) view.findViewById(R.id.frameLineups);
		FontManager.getInstance().setFont(frame, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(frame, R.id.textViewNumber, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(frame, R.id.textViewChannelsOn, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

		/* Retrieve the number of channels */
		TextView textViewNumber = (TextView) frame.findViewById(R.id.textViewNumber);
		TextView textViewChannels = (TextView) frame.findViewById(R.id.textViewChannelsOn);
		String sTotalChn;
		String sTextChn;

		// With favorites enabled, the number is the favorite count for the current bouquet, shown
		// with the favorites label. Otherwise it is the size of the active lineup's channel list.
		// Example: 12 favorites shows "12" with the favorites label; with favorites off and 40
		// channels it shows "40".
		if (FavoritesHelper.isFavoritesEnabled(getActivity())) {
			sTotalChn = "" + String.valueOf(FavoritesHelper.getFavoritesChannelsSizeForActualBouquet(getActivity()));
			sTextChn = "" + getResources().getString(R.string.settings_channels_favorites);
		} else {
			sTotalChn = "" + String.valueOf(TVChannelLineup.activeInstance().channels.size());
			sTextChn = "" + getResources().getString(R.string.settings_channels_on);
		}
		textViewNumber.setText(sTotalChn);

		textViewChannels.setText(sTextChn);

		/* Retrieve lineup logo */
		TVArtworkImageView imageView = (TVArtworkImageView) frame.findViewById(R.id.imageLineupLogo);

		// The logo and the non-favorites count both read TVChannelLineup.activeInstance(), so the
		// cell reflects whichever lineup is active at refresh time.
		imageView.setArtwork(TVChannelLineup.activeInstance().logo);
	}

	/**
	 * Refresh remotes setting cell
	 * 
	 * @param view
	 */
	private void refreshTabletRemotesCell(View view) {
		/* Remote information */
		FrameLayout frame = (FrameLayout) view.findViewById(R.id.frameRemotes);
		FontManager.getInstance().setFont(frame, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(frame, R.id.textViewRemoteName, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

		TextView textView = (TextView) frame.findViewById(R.id.textViewRemoteName);
		ImageView imageView = (ImageView) frame.findViewById(R.id.imageViewDevice);

		// The cell is reset to the no-remote text with a hidden icon first, so a refresh after the
		// active device goes away does not keep the old name or icon.
		textView.setText(R.string.settings_no_remote);
		imageView.setVisibility(View.GONE);

		// The helper instance can be null, so the active device is read only when it exists.
		if (ZappingHelper.getInstance() != null) {
			ZappingDevice device = ZappingHelper.getInstance().getActiveDevice();

			if (device != null) {
				textView.setText(device.getName());
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(device.getIconDrawableId());
			}
		}
	}

	/**
	 * Refresh stb setting cell
	 * 
	 * @param view
	 */
	private void refreshTabletStbCell(View view) {
		/* STB information */
		FrameLayout frame = (FrameLayout) view.findViewById(R.id.frameStb);
		FontManager.getInstance().setFont(frame, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

		/* Update image - on/off */
		ImageView imageView = (ImageView) frame.findViewById(R.id.imageView);

		// The on or off icon reflects the connection state at the moment of refresh; nothing here
		// updates it on later changes.
		imageView.setImageResource(FreeHelper.getInstance().isConnected() ? R.drawable.tablet_settings_icone_decodeur_on
				: R.drawable.tablet_settings_icone_decodeur_off);
	}

	/**
	 * Refresh social cell
	 * 
	 * @param view
	 */
	private void refreshTabletSocialCell(View view) {
		/* Social accounts information */
		FrameLayout frame = (FrameLayout) view.findViewById(R.id.frameSocial);
		FontManager.getInstance().setFont(frame, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(frame, R.id.textViewTwitterStatus, FontManager.FONT_HELVETICA_NEUE_REGULAR);
		FontManager.getInstance().setFont(frame, R.id.textViewFacebookStatus, FontManager.FONT_HELVETICA_NEUE_REGULAR);

		TextView textViewTwitter = (TextView) frame.findViewById(R.id.textViewTwitterStatus);
		ImageView imageViewTwitter = (ImageView) frame.findViewById(R.id.imageViewTwitterStatus);

		TextView textViewFacebook = (TextView) frame.findViewById(R.id.textViewFacebookStatus);
		ImageView imageViewFacebook = (ImageView) frame.findViewById(R.id.imageViewFacebookStatus);
		// Facebook counts as connected only when an active session exists and is opened.
		Session session = Session.getActiveSession();

		/* Facebook connected or not */
		if ((session == null) || !session.isOpened()) {
			/* Facebook is not connected */
			textViewFacebook.setText(R.string.settings_social_disconnected);
			imageViewFacebook.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getActivity(),
					R.drawable.settings_icone_fb_non_co));
		} else {
			/* Facebook is connected */
			textViewFacebook.setText(R.string.settings_social_connected);
			imageViewFacebook.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getActivity(),
					R.drawable.settings_icone_fb_co));
		}

		// Twitter counts as connected whenever a stored access token is present; the token is not
		// checked against the service.
		if (SettingsHelper.getInstance().getTwitterAccessToken() == null) {
			textViewTwitter.setText(R.string.settings_social_disconnected);
			imageViewTwitter.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getActivity(),
					R.drawable.settings_icone_tweeter_non_co));
		} else {
			textViewTwitter.setText(R.string.settings_social_connected);
			imageViewTwitter.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getActivity(), R.drawable.settings_icone_tweeter_co));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mList != null) {
			// A fresh adapter on every resume makes the phone list re-read settings changed in
			// popups that were started without a request code and return no result.
			mList.setAdapter(new SettingsPhoneAdapter(getActivity()));
		}

		// Collects the names of channels in the active lineup whose channelId, as a string,
		// FavoritesHelper reports as a favorite.
		List<String> chaine = new ArrayList<String>();
		for (TVChannel tvChannel : TVChannelLineup.activeInstance().channels) {
			if (FavoritesHelper.isChannelFavorite(getActivity(), String.valueOf(tvChannel.channelId))) {
				chaine.add(tvChannel.name);
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* Update content */
		switch (requestCode) {
		case REQUEST_ALERTS:
			refreshTabletAlertsCell(getView());
			break;
		case REQUEST_LINEUPS:
			refreshTabletLineupsCell(getView());
			break;
		case REQUEST_REMOTES:
			refreshTabletRemotesCell(getView());
			break;
		case REQUEST_SOCIAL:
			refreshTabletSocialCell(getView());
			break;
		case REQUEST_STB:
			refreshTabletStbCell(getView());
			break;
		}

		// Codes not listed skip every case and only reach the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
