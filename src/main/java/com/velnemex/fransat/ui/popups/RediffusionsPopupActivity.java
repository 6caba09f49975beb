/*
 * Lists airings in two-line rows: the channel name with the start date and time, then the title.
 * The list comes from an intent extra whose key getListExtra gives, so a subclass can read another
 * key and reuse the rest. Tapping a row opens ProgramDetailsPopupActivity for that airing.
 */
package com.velnemex.fransat.ui.popups;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;

import java.util.Date;
import java.util.List;

/**
 * The airings given under "extraListRediffusion", titled "extraTitle"; a tap opens the airing's
 * details.
 */
public class RediffusionsPopupActivity extends PopupActivity {

    /**
     * Subclasses override this to read their list from another extra key.
     */
    protected String getListExtra() {
        return "extraListRediffusion";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_airings);
        final List<TVProgramAiring> airings = (List<TVProgramAiring>) getIntent().getSerializableExtra(getListExtra());

        ((TextView) findViewById(R.id.textViewTitle)).setText(getIntent().getStringExtra("extraTitle"));
        FontManager.getInstance().setFont(this, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
        ((ImageView) findViewById(R.id.imageButtonClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.listViewAirings);
        // The base getView first fills text1 with the item's toString; both lines are then
        // overwritten below.
        listView.setAdapter(new ArrayAdapter<TVProgramAiring>(this, android.R.layout.simple_list_item_2, android.R.id.text1, airings) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TVProgramAiring airing = getItem(position);
                // start is in seconds and Date takes milliseconds, so 90 becomes 90000;
                // multiplying by 1000L keeps the product a long.
                Date start = new Date(airing.start * 1000L);
                ((TextView) view.findViewById(android.R.id.text1)).setText(airing.channel.name + " - "
                        + DateFormat.format(getString(R.string.program_date_format), start) + " "
                        + DateFormat.format(getString(R.string.program_time_format), start));
                ((TextView) view.findViewById(android.R.id.text2)).setText(airing.title);
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(RediffusionsPopupActivity.this, ProgramDetailsPopupActivity.class);
                // Uses the key that ProgramDetailsPopupActivity reads its airing from.
                intent.putExtra("extraProgramAiring", airings.get(position));
                startActivity(intent);
            }
        });
    }
}
