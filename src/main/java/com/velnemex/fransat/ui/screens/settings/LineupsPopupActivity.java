/*
 * Popup that shows the broadcast lineups in a grid and makes the tapped one active. The adapter is
 * made only after the grid's first layout, since cell size comes from the grid's measured size,
 * and it is filled when availableChannelLineups calls back. A tap activates the lineup, stores its
 * name, tracks it and replaces the zapping helper. It then binds to DataService to invalidate
 * data, and on connection redraws the grid and closes a progress dialog. A button opens the
 * favorites popup, and returning from it redraws the counts.
 */
package com.velnemex.fransat.ui.screens.settings;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.service.DataService;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;
import com.velnemex.fransat.util.AnalyticsHelper;
import com.velnemex.fransat.util.SettingsHelper;
import com.velnemex.fransat.util.zapping.ZappingHelper;
import com.velnemex.fransat.util.zapping.ZappingHelperFactory;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lineups selection popup
 */
public class LineupsPopupActivity extends PopupActivity {

    //
    // Private members

    /**
     * Request code for the favorites popup
     */
    private final int REQUEST_FAVORITES = 1;

    /**
     * Lineup grid adapter
     */
    private LineupsAdapter mAdapter;

    /**
     * Activity's client side connection to its DataService
     */
    private ServiceConnection mDataServiceConnection;

    /**
     * Lineup grid view
     */
    private TwoWayGridView mChannelsGridView;

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        // Initialise.
        setContentView(R.layout.activity_popup_lineups);

        FontManager.getInstance().setFont(this, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(this, R.id.textViewMessage, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        FontManager.getInstance().setFont(this, R.id.buttonManageFavorites, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

        // Popup is 700dp wide
        WindowManager.LayoutParams lLayoutParams = getWindow().getAttributes();
        // Converts 700 dp to pixels; at a density of 2.0 the window becomes 1400 px wide.
        lLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 700, getResources().getDisplayMetrics());
        getWindow().setAttributes(lLayoutParams);

        mChannelsGridView = (TwoWayGridView) findViewById(R.id.gridView);

        // Wait for the grid layout to determine the cell dimensions
        mChannelsGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Retrieve itemDimens and load adapter
                final int lItemW = mChannelsGridView.getWidth() / 4;
                // Cells are a quarter of the grid's width and half its height, by integer
                // division; a 1210 x 501 px grid gives 302 x 250 px cells.
                final int lItemH = mChannelsGridView.getHeight() / 2;

                // The listener removes itself after this first call, so only one lineup request
                // and one adapter are made; mAdapter stays null until the callback runs.
                TVChannelLineup.availableChannelLineups(new Callbacks.ChannelLineupsCallback() {

                    @Override
                    public void run(Map<String, TVChannelLineup> aLineups) {
                        mAdapter = new LineupsAdapter(LineupsPopupActivity.this, new ArrayList<TVChannelLineup>(), lItemW, lItemH);

                        // Keep broadcast lineups only
                        for (TVChannelLineup lLineup : aLineups.values()) {
                            // Lineups whose broadcast flag is false are left out; the order
                            // follows the map's values() iteration.
                            if (lLineup.broadcast) {
                                mAdapter.add(lLineup);
                            }
                        }
                        mChannelsGridView.setAdapter(mAdapter);
                    }

                });

                // Remove listener
                mChannelsGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

        });

        // Set on item click listener to select a lineup
        mChannelsGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, View aView, int aPosition, long aId) {
                // The indeterminate dialog stays up until onServiceConnected dismisses it.
                final ProgressDialog dialog = ProgressDialog.show(LineupsPopupActivity.this, getString(R.string.settings_lineup_change_title),
                        getString(R.string.settings_lineup_change_message), true);
                // The click position indexes straight into the adapter, which holds only the
                // broadcast lineups shown.
                TVChannelLineup lLineup = mAdapter.getItem(aPosition);

                // Activate chosen lineup
                lLineup.activate();

                // Store ID
                SettingsHelper.getInstance().setBouquetID(lLineup.name);

                // Track bouquet change.
                AnalyticsHelper.getInstance().trackSettingsAction("Bouquet", lLineup.name);

                // Update helper: deactivate current
                ZappingHelper lZappingHelperOld = ZappingHelper.getInstance();
                // The current helper is deactivated before a new one is made for the chosen
                // lineup; a null from getInstance or from the factory just skips that step.
                if (lZappingHelperOld != null) {
                    lZappingHelperOld.deactivate();
                }
                ZappingHelper lZappingHelperNew = ZappingHelperFactory.createZappingHelper(getApplicationContext(), lLineup.name);
                if (lZappingHelperNew != null) {
                    lZappingHelperNew.activate();
                }

                // Listen to data service invalidated
                mDataServiceConnection = new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName aName, IBinder aService) {
                        ((DataService.Binder) aService).invalidate();
                        // The connection is used once: it is released right after invalidate, and
                        // each tap makes a new one.
                        unbindService(mDataServiceConnection);
                        // The redraw binds every cell again, so setChannelLineup marks the newly
                        // active lineup and updates its count.
                        mAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {

                    }
                };

                // Invalidate data
                bindService(new Intent(LineupsPopupActivity.this, DataService.class), mDataServiceConnection, 0);
            }

        });

        ImageView lPopupClose = (ImageView) findViewById(R.id.btnClose);
        lPopupClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View aView) {
                // Closes the popup; a lineup chosen earlier stays active.
                finish();
            }

        });

        Button lManageFavorites = (Button) findViewById(R.id.buttonManageFavorites);
        lManageFavorites.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View aView) {
                Intent lIntent = new Intent(LineupsPopupActivity.this, FavoritesChannelsPopupActivity.class);
                // The result comes back in onActivityResult under REQUEST_FAVORITES.
                startActivityForResult(lIntent, REQUEST_FAVORITES);
            }

        });
    }

    /**
     * @param aRequestCode Request code
     * @param aResultCode  Activity's result code
     * @param aData        Intent
     */
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {

        // REQUEST_FAVORITES can be a case label because it is a final int with a constant
        // initializer.
        switch (aRequestCode) {
            case REQUEST_FAVORITES: {
                // Favorite counts may have changed in the favorites popup; the redraw rebinds the
                // cells and refreshes their "favorites/total" text. The result code is ignored.
                // Before the first layout there is no adapter yet; the one it makes shows the
                // counts.
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                break;
            }

            default: {
                // Any other request code goes on to the superclass handling.
                super.onActivityResult(aRequestCode, aResultCode, aData);
                break;
            }
        }
    }

}
