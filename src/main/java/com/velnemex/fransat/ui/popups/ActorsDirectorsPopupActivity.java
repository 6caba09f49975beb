/*
 * Shows a popup listing the names passed in EXTRA_ACTORS under the uppercased program title from
 * EXTRA_PROGRAM_TITLE. Tapping a name hands that string to MainActivity.startSearch, and the close
 * image finishes the popup. Everything is wired in onCreate. The list given to the adapter is also
 * kept in data, so the click handler can map a clicked position back to its name.
 */
package com.velnemex.fransat.ui.popups;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.MainActivity;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;

import java.util.List;

public class ActorsDirectorsPopupActivity extends PopupActivity {
    public static final String EXTRA_ACTORS = "extraActors";
    public static final String EXTRA_PROGRAM_TITLE = "extraTitle";

    private static final String TAG = "ActorsDirectorsPopupActivity";
    private ProgressBar mLoadingView;
    /**
     * Same list the adapter renders, so a clicked list position indexes the same name here.
     */
    private List<String> data;

    TextView titleActorsScreen;
    TextView titleActorsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_actors_directors);
        super.onCreate(savedInstanceState);
        mLoadingView = (ProgressBar) findViewById(R.id.progressBar);

        mLoadingView.setVisibility(View.VISIBLE);
        titleActorsScreen = (TextView) findViewById(R.id.titleActorsScreen);
        titleActorsList = (TextView) findViewById(R.id.titleActorsList);

        FontManager.getInstance().setFont(ActorsDirectorsPopupActivity.this, R.id.titleActorsList, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(ActorsDirectorsPopupActivity.this, R.id.titleActorsScreen, FontManager.FONT_HELVETICA_NEUE_BOLD);

        data = getIntent().getStringArrayListExtra(EXTRA_ACTORS);
        String progAiringTitle = getIntent().getStringExtra(EXTRA_PROGRAM_TITLE);
        // EXTRA_PROGRAM_TITLE must be present: a null title would make toUpperCase throw before
        // the list is built.
        titleActorsScreen.setText(progAiringTitle.toUpperCase());
        ActorsArrayAdapter adapter = new ActorsArrayAdapter(this, data);
        ListView listView = (ListView) findViewById(R.id.actorsList);

        mLoadingView.setVisibility(View.INVISIBLE);
        listView.setAdapter(adapter);
        listView.setVerticalFadingEdgeEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position comes from the adapter built on data, so it is a valid index into data;
                // the name itself is the search query.
                MainActivity.startSearch(data.get(position), ActorsDirectorsPopupActivity.this);
            }
        });

        ImageView closePopup = (ImageView) findViewById(R.id.imageButtonClose);
        closePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "imageButtonClose clicked");
                ActorsDirectorsPopupActivity.this.finish();
            }
        });
    }
}
