/*
 * Shows an about popup 700 dp wide. onCreate sets the text fonts, wires two logo buttons to open
 * fixed web pages in a browser, and fills the version line from the installed package's
 * versionName. It also makes the close image finish the activity, and shows or hides the TDF label
 * and image according to TVAppConfig. All setup happens once in onCreate; later behaviour comes
 * only from the click listeners it installs.
 */
package com.velnemex.fransat.ui.screens.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVAppConfig;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;

public class AboutPopupActivity extends PopupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_about);
		// The last argument picks a FontManager font; the same font is used for all text of one
		// role across these popups.
		FontManager.getInstance().setFont(this, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewMessage, FontManager.FONT_HELVETICA_NEUE_REGULAR);
		FontManager.getInstance().setFont(this, R.id.textViewPartners, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(this, R.id.textViewMesagraph, FontManager.FONT_HELVETICA_NEUE_REGULAR);
		FontManager.getInstance().setFont(this, R.id.textViewSpideo, FontManager.FONT_HELVETICA_NEUE_REGULAR);
		FontManager.getInstance().setFont(this, R.id.textViewVersion, FontManager.FONT_HELVETICA_NEUE_REGULAR);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// applyDimension turns 700 dp into pixels for the current screen density, e.g. 1050 px at
		// density 1.5. The window width is given in pixels, so without this the popup would be a
		// different size on each screen.
		params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 700, getResources().getDisplayMetrics());
		getWindow().setAttributes(params);
		
		ImageButton ib = (ImageButton) findViewById( R.id.imageButtonVelneMex );
		ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// ACTION_VIEW with an http Uri hands the page to whichever app handles web links,
            	// so the browser opens outside this activity.
            	Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "http://www.velnemex.com" ) );
                startActivity( browse );
            }
        });
		
		ib = (ImageButton) findViewById( R.id.imageButtonTelestar );
		ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "http://www.fransat.fr" ) );
                startActivity( browse );
            }
        });
		
		TextView versionView = (TextView) findViewById(R.id.textViewVersion);
		try {
			// Looks up this app's own package with no extra flags. If the package is not found,
			// the catch leaves the version line empty instead of the layout's text; otherwise a
			// versionName of "2.1" gives "vers. 2.1".
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionView.setText(String.format("vers. %s", info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionView.setText("");
		}
		
		ImageView imageButton = (ImageView) findViewById(R.id.imageButtonClose);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        });
		
		TextView tdf_tv = (TextView) findViewById(R.id.textViewTDF);
		ImageView tdf_iv = (ImageView) findViewById(R.id.imageViewTDF);
		
		// INVISIBLE rather than GONE keeps the space of both TDF views in the layout, so the rest
		// of the popup does not shift when the flag is off.
		if (TVAppConfig.getInstance().isTDFFingerprintActive()) {
			tdf_tv.setVisibility(View.VISIBLE);
			tdf_iv.setVisibility(View.VISIBLE);
		} else {
			tdf_tv.setVisibility(View.INVISIBLE);
			tdf_iv.setVisibility(View.INVISIBLE);
		}
		
	}

}
