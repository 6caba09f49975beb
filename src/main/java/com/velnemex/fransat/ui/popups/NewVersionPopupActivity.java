/*
 * Announces a new version by showing the current and new version numbers, the release notes and a
 * preview artwork, all read from the launching intent's extras. The result code is set from the
 * mandatory flag before any button is wired. A mandatory update returns RESULT_OK however the
 * popup closes and disables the later button. An optional one returns RESULT_CANCELED unless the
 * update button is pressed. On tablets, the first layout pass widens both the window and the
 * preview to match the preview's height.
 */
package com.velnemex.fransat.ui.popups;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVArtwork;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;

public class NewVersionPopupActivity extends PopupActivity {
    public static final String EXTRA_CURRENT_VERSION = "extraCurrentVersion";
    public static final String EXTRA_NEW_VERSION = "extraNewVersion";
    public static final String EXTRA_WHATS_NEW = "extraWhatsNew";
    public static final String EXTRA_ARTWORK = "extraArtwork";
    public static final String EXTRA_PLAY_STORE_LINK = "extraPlayStoreLink";
    public static final String EXTRA_UPDATE_IS_MANDATORY = "extraUpdateIsMandatory";

    private static final String TAG = "NewVersionPopupActivity";

    private boolean mIsUpdateMandatory;

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_new_version);

        // Font
        FontManager.getInstance().setFont(this, R.id.textViewWhatsNewTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(this, R.id.textViewWhatsNew, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
        FontManager.getInstance().setFont(this, R.id.textViewCurrentVersionTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
        FontManager.getInstance().setFont(this, R.id.textViewCurrentVersion, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
        FontManager.getInstance().setFont(this, R.id.textViewNewVersionTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
        FontManager.getInstance().setFont(this, R.id.textViewNewVersion, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
        FontManager.getInstance().setFont(this, R.id.buttonUpdate, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(this, R.id.buttonLater, FontManager.FONT_HELVETICA_NEUE_BOLD);

        TextView currentVersionText = (TextView) findViewById(R.id.textViewCurrentVersion);
        TextView newVersionText = (TextView) findViewById(R.id.textViewNewVersion);
        TextView whatsNewText = (TextView) findViewById(R.id.textViewWhatsNew);

        // Presentation
        currentVersionText.setText(getIntent().getStringExtra(EXTRA_CURRENT_VERSION));
        newVersionText.setText(getIntent().getStringExtra(EXTRA_NEW_VERSION));
        whatsNewText.setText(getIntent().getStringExtra(EXTRA_WHATS_NEW));

        final TVArtworkImageView imageViewPreview = (TVArtworkImageView) findViewById(R.id.imageViewPreview);
        TVArtwork artwork = (TVArtwork) getIntent().getSerializableExtra(EXTRA_ARTWORK);
        // The progress bar stays visible until the image view reports a loaded bitmap.
        imageViewPreview.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
            @Override
            public void onImageUpdated(Bitmap bitmap) {
                ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.GONE);
            }
        });
        imageViewPreview.setArtwork(artwork);

        // Tablet?
        if (mIsTablet) {
            // The preview's height is only known after layout. The listener removes itself first,
            // so the size changes below, which start another layout, do not call it again.
            imageViewPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    imageViewPreview.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // Density
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    // Resize popup
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    // The window width is the preview's width plus 400 dp. Example: a preview 630
                    // px tall gives 630*390/630 = 390 px, and at density 2 the 400 dp add 800 px,
                    // for a window 1190 px wide.
                    params.width = (imageViewPreview.getHeight() * 390) / 630 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
                    getWindow().setAttributes(params);

                    // Resize image view
                    ViewGroup.LayoutParams imageParams = imageViewPreview.getLayoutParams();
                    // Keeps the preview at a 390:630 width-to-height ratio; the integer division
                    // rounds down.
                    imageParams.width = (imageViewPreview.getHeight() * 390) / 630;
                    imageViewPreview.setLayoutParams(imageParams);
                }
            });
        }

        mIsUpdateMandatory = getIntent().getBooleanExtra(EXTRA_UPDATE_IS_MANDATORY, false);

        // Because the result is set here, the back key or any other way of finishing returns this
        // code unless a button replaces it.
        if (mIsUpdateMandatory) {
            // When the update is mandatory and later button disable
            setResult(RESULT_OK);
        } else {
            // By default activity results default in cancelled state
            setResult(RESULT_CANCELED);
        }

        // Update
        Button updateButton = (Button) findViewById(R.id.buttonUpdate);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the app_google_play_link string in whatever app handles ACTION_VIEW, then
                // finishes with RESULT_OK.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.app_google_play_link)));
                startActivity(intent);
                setResult(RESULT_OK);

                finish();
            }
        });

        // Remind me later
        Button laterButton = (Button) findViewById(R.id.buttonLater);

        // For a mandatory update the later button is disabled and gets no click listener, so
        // update is the only button that closes the popup.
        if (mIsUpdateMandatory) {
            // This button is disabled
            laterButton.setEnabled(false);
            // A dimmed text color makes the disabled state visible, since the button keeps its
            // normal look otherwise.
            laterButton.setTextColor(0x802F2F2F);
        } else {
            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
    }
}
