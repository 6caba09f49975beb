/*
 * Shows one airing in a popup: the top bar gets the lineup logo and the channel's zap code from
 * the airing, and the details live in a ProgramDetailsFragment. The fragment is created only when
 * the fragment manager has none, so after a recreation the restored one is reused. Loading the
 * details waits until the window is attached and is then posted to the decor view. A flag limits
 * this to once per activity instance.
 */
package com.velnemex.fransat.ui.popups;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;

/**
 * The details of the airing given under "extraProgramAiring", under a top bar that shows the
 * lineup and the channel it is on.
 */
public class ProgramDetailsPopupActivity extends PopupActivity {

    private ProgramDetailsFragment mFragment;
    private boolean mDetailsLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_program_details);
        // Callers must put the airing under this key; the lines below read its channel without a
        // null check.
        TVProgramAiring airing = (TVProgramAiring) getIntent().getSerializableExtra("extraProgramAiring");

        ((ImageView) findViewById(R.id.imageButtonClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TVArtworkImageView) findViewById(R.id.imageViewLineupLogoTopBar)).setArtwork(airing.channel.lineup.logo);
        ((TextView) findViewById(R.id.textViewOnChannelTopBar)).setText(getString(R.string.program_on_channel, airing.channel.zapCode));
        FontManager.getInstance().setFont(this, R.id.textViewOnChannelTopBar, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

        mFragment = (ProgramDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.frameProgramDetails);
        if (mFragment == null) {
            mFragment = ProgramDetailsFragment.newInstance(airing);
            getSupportFragmentManager().beginTransaction().add(R.id.frameProgramDetails, mFragment).commit();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loaded once the fragment's view is in the window, whose handler then runs what the
        // details post to it.
        if (!mDetailsLoaded) {
            // Set before posting so that a second attach of the same instance does not load the
            // details again.
            mDetailsLoaded = true;
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    mFragment.loadDetails();
                }
            });
        }
    }
}
