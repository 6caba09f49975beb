/*
 * Hosts the top bar, the menu drawer and one screen fragment at a time, and carries out what those
 * parts ask through ApplicationActionResponder. onCreate binds the data service, touches the
 * config and lineup singletons and activates a zapping helper if none exists. On a fresh start it
 * then adds the top bar and menu fragments and shows either a search or the now-on-TV screen.
 * Every screen change goes through showScreen. Queries from elsewhere arrive through startSearch,
 * which reuses the running instance so that onNewIntent receives them.
 */
package com.velnemex.fransat.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVAppConfig;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.service.DataService;
import com.velnemex.fransat.ui.core.PopupActivity;
import com.velnemex.fransat.ui.core.ScreenFragment;
import com.velnemex.fransat.ui.screens.alltypes.AllTypesScreenFragment;
import com.velnemex.fransat.ui.screens.buzz.BuzzScreenFragment;
import com.velnemex.fransat.ui.screens.catchup.CatchUpScreenFragment;
import com.velnemex.fransat.ui.screens.epg.EPGScreenFragment;
import com.velnemex.fransat.ui.screens.news.NewsScreenFragment;
import com.velnemex.fransat.ui.screens.nowontv.NowOnTVScreenFragment;
import com.velnemex.fransat.ui.screens.search.SearchScreenFragment;
import com.velnemex.fransat.ui.screens.selection.SelectionScreenFragment;
import com.velnemex.fransat.ui.screens.settings.SettingsScreenFragment;
import com.velnemex.fransat.ui.screens.tvshow.TVShowScreenFragment;
import com.velnemex.fransat.util.SettingsHelper;
import com.velnemex.fransat.util.zapping.ZappingHelper;
import com.velnemex.fransat.util.zapping.ZappingHelperFactory;

/**
 * The main window: the top bar, the current screen and the menu drawer. It keeps the data service
 * running while it lives.
 */
public class MainActivity extends PopupActivity implements ApplicationActionResponder {

	private DrawerLayout mDrawerLayout;

	/**
	 * Both callbacks are empty: the binding is held only so that BIND_AUTO_CREATE keeps the
	 * service created while bound, and nothing is read from the binder.
	 */
	private ServiceConnection mDataServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * CLEAR_TOP with SINGLE_TOP brings an existing instance forward, closing activities above it,
	 * and hands it this intent through onNewIntent instead of stacking a new instance.
	 */
	public static void startSearch(String query, Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(Intent.EXTRA_TEXT, query);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bound before anything else and unbound in onDestroy, so the service lives at least as
		// long as this activity.
		bindService(new Intent(this, DataService.class), mDataServiceConnection, Context.BIND_AUTO_CREATE);
		// Both calls are made only for their effect; the returned objects are not kept.
		TVAppConfig.getInstance();
		TVChannelLineup.activeInstance();
		// The remote of the chosen bouquet, before the top bar listens to it.
		if (ZappingHelper.getInstance() == null) {
			// The factory can return null, and then no helper is activated and the check above
			// runs again on the next create.
			ZappingHelper zappingHelper = ZappingHelperFactory.createZappingHelper(getApplicationContext(), SettingsHelper.getInstance().getBouquetID());
			if (zappingHelper != null) {
				zappingHelper.activate();
			}
		}
		setContentView(R.layout.activity_main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		// After a recreation the fragment manager restores the top bar, the menu and the current
		// screen by itself; adding them again would stack duplicates, and the start screen would
		// replace the restored one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.frameTopBar, new TopBarFragment())
					.add(R.id.frameMenu, new MenuFragment())
					.commit();
			// A launch from startSearch carries the query; any other launch opens on the now-on-TV
			// screen.
			if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
				search(getIntent().getStringExtra(Intent.EXTRA_TEXT));
			} else {
				displayScreen(ScreenType.NOWONTV);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only intents carrying a query change the screen; other launches that reuse this instance
		// leave the current screen as it is.
		if (intent.hasExtra(Intent.EXTRA_TEXT)) {
			search(intent.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Override
	protected void onDestroy() {
		unbindService(mDataServiceConnection);
		super.onDestroy();
	}

	/**
	 * The drawer is closed first so a choice from the menu shows at once; replace without a back
	 * stack entry drops the previous screen, so Back does not return to it.
	 */
	private void showScreen(Fragment screen) {
		mDrawerLayout.closeDrawer(Gravity.LEFT);
		getSupportFragmentManager().beginTransaction().replace(R.id.frameScreen, screen).commit();
	}

	@Override
	public void search(String query) {
		showScreen(SearchScreenFragment.newInstance(query));
	}

	@Override
	public void displayScreen(ScreenType screenType) {
		switch (screenType) {
			case NOWONTV:
				showScreen(new NowOnTVScreenFragment());
				break;
			case ALLTYPES:
				showScreen(new AllTypesScreenFragment());
				break;
			case NEWS:
				showScreen(new NewsScreenFragment());
				break;
			case EPG:
				showScreen(new EPGScreenFragment());
				break;
			case TVSHOWS:
				showScreen(new TVShowScreenFragment());
				break;
			case CATCHUP:
				showScreen(new CatchUpScreenFragment());
				break;
			case BUZZ:
				showScreen(new BuzzScreenFragment());
				break;
			case SELECTION:
				showScreen(new SelectionScreenFragment());
				break;
			default:
				break;
		}
	}

	@Override
	public void showSettings(int item) {
		// The item argument is not passed on; each call shows a new settings screen.
		showScreen(new SettingsScreenFragment());
	}

	@Override
	public void showMenu() {
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}

	public void setTopBarVisibility(int visibility) {
		findViewById(R.id.frameTopBar).setVisibility(visibility);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, then lets the current screen consume it when it
		// returns true, and only otherwise falls to the default handling.
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			return;
		}
		Fragment screen = getSupportFragmentManager().findFragmentById(R.id.frameScreen);
		if (screen instanceof ScreenFragment && ((ScreenFragment) screen).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}
