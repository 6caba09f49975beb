/*
 * Builds the menu view, a search field plus a set of navigation buttons, and forwards each tap to
 * the hosting activity when it implements ApplicationActionResponder. onCreateView inflates the
 * layout, gives each control it finds the same font and attaches a listener. Buttons missing from
 * the inflated layout are skipped by null checks, so a layout variant can leave some out. No state
 * is kept in fields: everything lives in the views and the host activity, and a tap does nothing
 * when the host is not a responder.
 */
package com.velnemex.fransat.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVAppConfig;
import com.velnemex.fransat.ui.core.FontManager;

public class MenuFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_menu, container, false);
		// Unlike the buttons, the search field is used with no null check, so every fragment_menu
		// layout variant must contain editTextSearch.
		final EditText editSearch = (EditText) rootView.findViewById(R.id.editTextSearch);
		FontManager.getInstance().setFont(editSearch, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		editSearch.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Starts false so other editor actions and short queries are not consumed and fall
				// through to the default handling.
				boolean rep = false;
				// A search fires only on the keyboard's search action with at least 3 characters:
				// "ab" (length 2) is neither searched nor consumed, "abc" is.
				if((actionId == EditorInfo.IME_ACTION_SEARCH) && (editSearch.length() >= 3)) {
					// The query is sent and the keyboard hidden only for a responder host, but the
					// action is still consumed below even when the host is not one.
					if (getActivity() instanceof ApplicationActionResponder) {
						((ApplicationActionResponder)getActivity()).search(editSearch.getText().toString());     
						((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editSearch.getWindowToken(), 0);  			      
					}
					rep=true;
				}
				return rep;
			}
		});
		// INVISIBLE rather than GONE, so the hidden field keeps its space and the buttons stay
		// where the layout puts them.
		if (!TVAppConfig.getInstance().hasSearchEnabled()) {
			editSearch.setVisibility(View.INVISIBLE);
		}
		// Each button below follows the same pattern: null check, font, then a listener that
		// re-checks the host on every tap, because getActivity() can change or become null after
		// this view was built.
		Button nowontvButton = (Button) rootView.findViewById(R.id.buttonNowOnTV);
		if (nowontvButton != null) {
			FontManager.getInstance().setFont(nowontvButton, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
			nowontvButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() instanceof ApplicationActionResponder) {
						((ApplicationActionResponder)getActivity()).displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
					}
				}
			});
		}

		Button alltypesButton = (Button) rootView.findViewById(R.id.buttonAllTypes);
		if (alltypesButton != null) {
			FontManager.getInstance().setFont(alltypesButton, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
			alltypesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() instanceof ApplicationActionResponder) {
						((ApplicationActionResponder)getActivity()).displayScreen(ApplicationActionResponder.ScreenType.ALLTYPES);
					}
				}
			});
		}

		Button newsButton = (Button) rootView.findViewById(R.id.buttonNews);
		if (newsButton != null) {
			FontManager.getInstance().setFont(newsButton, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
			newsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() instanceof ApplicationActionResponder) {
						((ApplicationActionResponder)getActivity()).displayScreen(ApplicationActionResponder.ScreenType.NEWS);
					}
				}
			});
		}

		Button epgButton = (Button) rootView.findViewById(R.id.buttonEPG);
		if (epgButton != null) {
			FontManager.getInstance().setFont(epgButton, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
			epgButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() instanceof ApplicationActionResponder) {
						((ApplicationActionResponder)getActivity()).displayScreen(ApplicationActionResponder.ScreenType.EPG);
					}
				}
			});
		}

		Button tvShowsButton = (Button) rootView.findViewById(R.id.buttonTVShows);
		if (tvShowsButton != null) {
			FontManager.getInstance().setFont(tvShowsButton, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
			tvShowsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() instanceof ApplicationActionResponder) {
						((ApplicationActionResponder)getActivity()).displayScreen(ApplicationActionResponder.ScreenType.TVSHOWS);
					}
				}
			});
		}

		Button catchUpButton = (Button) rootView.findViewById(R.id.buttonCatchUp);
		if (catchUpButton != null) {
			FontManager.getInstance().setFont(catchUpButton, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
			catchUpButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() instanceof ApplicationActionResponder) {
						((ApplicationActionResponder)getActivity()).displayScreen(ApplicationActionResponder.ScreenType.CATCHUP);
					}
				}
			});
		}

		Button buzzButton = (Button) rootView.findViewById(R.id.buttonBuzz);
		if (buzzButton != null) {
			FontManager.getInstance().setFont(buzzButton, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
			buzzButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() instanceof ApplicationActionResponder) {
						((ApplicationActionResponder)getActivity()).displayScreen(ApplicationActionResponder.ScreenType.BUZZ);
					}
				}
			});
		}

		Button selectionButton = (Button) rootView.findViewById(R.id.buttonSelection);
		if (selectionButton != null) {
			FontManager.getInstance().setFont(selectionButton, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
			selectionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() instanceof ApplicationActionResponder) {
						((ApplicationActionResponder)getActivity()).displayScreen(ApplicationActionResponder.ScreenType.SELECTION);
					}
				}
			});
		}

		// Settings uses a separate responder call, showSettings with -1, rather than displayScreen
		// with a ScreenType.
		Button prefsButton = (Button) rootView.findViewById(R.id.buttonSettings);
		if (prefsButton != null) {
			FontManager.getInstance().setFont(prefsButton, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
			prefsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() instanceof ApplicationActionResponder) {
						((ApplicationActionResponder)getActivity()).showSettings(-1);
					}
				}
			});
		}

		// Returned detached (inflate with attachToRoot false); the fragment manager adds it to the
		// container.
		return rootView;
	}

}
