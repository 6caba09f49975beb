/*
 * Shows the details of one TV airing, passed in as a serialized argument, and drives a bottom
 * button bar through a bitmask of visibility flags. onCreateView fills in what the airing alone
 * provides and sets the first flags by comparing the airing's start and end, in seconds, with the
 * current time. loadDetails then fetches the full program on a background thread and fills the
 * summary, year and credits on the UI thread. It also adds more flags and asks for later airings
 * across the active channel lineup. Button clicks go through onBottomButtonClicked to recording,
 * alerts, sharing by mail, Twitter or Facebook, and popups that receive lists gathered during
 * loading. onStop cancels mProgramTask and mSpideoTask when they are set.
 */
package com.velnemex.fransat.ui.popups;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVAppConfig;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVCredit;
import com.velnemex.fransat.model.TVProgram;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.components.LogoView;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.BottomButtonBarHelper;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;
import com.velnemex.fransat.ui.screens.live.LiveActivity;
import com.velnemex.fransat.util.AlertsHelper;
import com.velnemex.fransat.util.MailHelper;
import com.velnemex.fransat.util.SettingsHelper;
import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.fransat.util.TwitterHelper;
import com.velnemex.fransat.util.zapping.ZappingDevice;
import com.velnemex.fransat.util.zapping.ZappingHelper;
import com.facebook.Session;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProgramDetailsFragment extends Fragment implements BottomButtonBarHelper.OnBottomButtonClickedListener
{
    private static final String TAG = "ProgramDetailsFragment";

    /**
     * Request code passed to startActivityForResult in shareWithFacebook and matched in
     * onActivityResult to retry the share; any value works as long as both sides use this
     * constant.
     */
    private static final int REQUEST_FACEBOOK_LOGIN = 1;

    /**
     * The airing this screen shows, read back from the arguments in onCreate; nearly every method
     * reads its start, runtime and channel, with times in seconds since the epoch, as the * 1000L
     * conversions to Date show.
     */
    private TVProgramAiring mAiring;
    /**
     * Null until the program callback in loadDetails stores it; the mail, Twitter, casting, media
     * and next-airings handlers read its title or lists, so they depend on that load having
     * finished.
     */
    private TVProgram mProgram;
    /**
     * Kept so that onStop can cancel it; mProgramTask holds the task returned by mAiring.program
     * in loadDetails.
     */
    private AsyncTask mProgramTask;
    private AsyncTask mSpideoTask;
    /**
     * Snapshot of TimeHelper.now() taken in onCreateView; the record and Facebook paths reuse this
     * value instead of reading the clock again, so they classify the airing by the time the view
     * was created.
     */
    private long mNow;
    /**
     * Created in onCreateView and used by the runnables that loadDetails posts; the visibility
     * mask it holds is built in several steps, each reading the current mask and OR-ing in new
     * bits.
     */
    private BottomButtonBarHelper mBottomButtonBarHelper;

    /**
     * Stores the airing as a Serializable under the key "airing", which onCreate reads back;
     * keeping it in the arguments bundle lets the framework hand it back when it recreates the
     * fragment.
     */
    public static ProgramDetailsFragment newInstance(TVProgramAiring airing)
    {
        ProgramDetailsFragment pf = new ProgramDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("airing", airing);
        pf.setArguments(args);
        return pf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments() is only non-null when the fragment was built through newInstance, so any
        // other way of creating it fails here.
        mAiring = (TVProgramAiring)getArguments().getSerializable("airing");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false so the container attaches it; the bar helper wraps the
        // inflated tree and reports clicks back to this fragment, which registers itself as
        // listener.
        final ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_program_details, container, false);
        mBottomButtonBarHelper = new BottomButtonBarHelper(viewGroup);
        mBottomButtonBarHelper.setOnBottomButtonClickedListener(this);

        final TVArtworkImageView imageViewPreview = (TVArtworkImageView) viewGroup.findViewById(R.id.imageViewPreview);
        // The preview's width is only known after layout, so the 16:9 height is set from the first
        // global layout pass.
        imageViewPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Manually resize to 16/9
                int width = imageViewPreview.getWidth();
                // Integer math: a view 1080 pixels wide gets 9 * 1080 / 16 = 607 pixels of height,
                // with the fractional half dropped.
                int height = 9 * width / 16;
                ViewGroup.LayoutParams params = imageViewPreview.getLayoutParams();
                params.height = height;
                imageViewPreview.setLayoutParams(params);

                // Removed after the first pass, because setting the new height triggers another
                // layout that would otherwise run this callback again.
                imageViewPreview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Posted so the artwork is set after this layout callback returns and the new
                // height has been applied; no_data_img is the fallback resource passed to
                // setArtwork.
                imageViewPreview.post(new Runnable() {
                    public void run() {
                        imageViewPreview.setArtwork(mAiring.preview, R.drawable.no_data_img);
                    }
                });

            }
        });

        // Fonts are applied by view id through the shared FontManager; headings mostly get the
        // bold face and values the medium one.
        FontManager.getInstance().setFont(viewGroup, R.id.textViewDate, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(viewGroup, R.id.textViewStartTime, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(viewGroup, R.id.textViewEndTime, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(viewGroup, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);

        FontManager.getInstance().setFont(viewGroup, R.id.textViewGenreTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(viewGroup, R.id.textViewGenre, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

        FontManager.getInstance().setFont(viewGroup, R.id.textViewDurationTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(viewGroup, R.id.textViewDuration, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

        FontManager.getInstance().setFont(viewGroup, R.id.textViewYearTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(viewGroup, R.id.textViewYear, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

        FontManager.getInstance().setFont(viewGroup, R.id.textViewSummaryTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(viewGroup, R.id.textViewSummary, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

        FontManager.getInstance().setFont(viewGroup, R.id.textViewSubTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

        FontManager.getInstance().setFont(viewGroup, R.id.textViewDirectors, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

        FontManager.getInstance().setFont(viewGroup, R.id.textViewActorsTitle, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
        FontManager.getInstance().setFont(viewGroup, R.id.textViewActors, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

        // Read once here and kept in mNow; the branches below compare it with the airing's start
        // and end, all in seconds.
        mNow = TimeHelper.now();

        // Bitmask handed to the bar helper, which maps each bit to a button; bits are only ever
        // OR-ed in and never cleared, both here and in loadDetails.
        int buttonsVisibility = 0;
        // Example with start 1000 and runtime 3600, so end 4600: now 5000 is past, 2000 is current
        // because 1000 <= 2000 < 4600, and 500 is future. A past airing whose channel has no
        // catchupLink, or now exactly 4600, matches none of the first three tests and lands in the
        // UNKNOWN branch with the mask left at 0; the past branch adds no bits either.
        if (mAiring.start + mAiring.runtime < mNow &&
                mAiring.channel.catchupLink != null)
        {
            // PAST PROGRAM
            Log.v("ProgramDetailsFragment", "CASE: PAST");
        }
        else if (mAiring.start <= mNow && mNow < mAiring.start + mAiring.runtime)
        {
            // For a current airing, 0x1 needs a zapping helper that allows live recording, 0x8
            // needs a live stream on the channel, and 0x10 needs at least one known zapping
            // device; ZappingHelper.getInstance() is null-checked before each use.
            Log.v("ProgramDetailsFragment", "CASE: NOW");
            // CURRENT PROGRAM
            if (ZappingHelper.getInstance() != null &&
                    ZappingHelper.getInstance().allowsLiveRecording())
                buttonsVisibility |= 0x1;

            if (mAiring.channel.liveStream != null)
                buttonsVisibility |= 0x8;

            if (ZappingHelper.getInstance() != null &&
                    ZappingHelper.getInstance().getDevices().size() > 0)
                buttonsVisibility |= 0x10;
        }
        else if (mAiring.start > mNow)
        {
            Log.v("ProgramDetailsFragment", "CASE: FUTURE");
            // FUTURE PROGRAMS
            Log.v("ProgramDetailsFragment", "BouquetID = "+SettingsHelper.getInstance().getBouquetID());

            Log.v("ProgramDetailsFragment", "TVChannelLineup.FREE = "+"free");
            // Future airings always get 0x2, plus 0x1 when the bouquet ID equals one of the two
            // listed strings, which are also the two bouquet cases recordProgramAiring handles for
            // airings that are not current; getBouquetID() must not be null here.
            if (SettingsHelper.getInstance().getBouquetID().equals("free") ||
                    SettingsHelper.getInstance().getBouquetID().equals("fransat") )
                buttonsVisibility |= 0x1 | 0x2;
            else
                buttonsVisibility |= 0x2;

        }
        else
        {
            Log.v("ProgramDetailsFragment", "CASE: UNKNOWN");
        }

        // The progress indicator stays on until the lineup-airings callback inside loadDetails
        // turns it off.
        mBottomButtonBarHelper.setButtonBarProgressVisible(true);
        mBottomButtonBarHelper.setButtonBarButtonsVisibility(buttonsVisibility);

        // The logo view is optional in the layout, hence the null check; the text views below are
        // used without checks, and title and type must be non-null.
        LogoView l = (LogoView)viewGroup.findViewById(R.id.logoViewDetail);
        if (l != null)
            l.setChannel(mAiring.channel);

        TextView tv = (TextView)viewGroup.findViewById(R.id.textViewTitle);
        tv.setText(mAiring.title.toUpperCase());

        tv = (TextView)viewGroup.findViewById(R.id.textViewGenre);
        tv.setText(mAiring.type.fullName);

        tv = (TextView)viewGroup.findViewById(R.id.textViewDuration);
        // runtime is in seconds: 5400 shows as 90 min, and leftover seconds are truncated, so 5430
        // also shows 90 min.
        tv.setText(String.valueOf(mAiring.runtime / 60L) + " min");

        tv = (TextView)viewGroup.findViewById(R.id.textViewStartTime);
        // start is in seconds and Date takes milliseconds, hence the * 1000L; the pattern comes
        // from the program_time_format string resource.
        tv.setText(DateFormat.format(getResources().getString(R.string.program_time_format), new
                Date(mAiring.start * 1000L)).toString());

        // The airing counts as today when its start and the current time give the same
        // TimeHelper.endOfDay value; otherwise the formatted date is shown in upper case.
        if (TimeHelper.endOfDay(TimeHelper.now()) == TimeHelper.endOfDay(mAiring.start))
        {
            tv = (TextView)viewGroup.findViewById(R.id.textViewDate);
            tv.setText(getResources().getString(R.string.program_today));
        }
        else
        {
            tv = (TextView)viewGroup.findViewById(R.id.textViewDate);
            tv.setText(DateFormat.format(getResources().getString(R.string.program_date_format), new
                    Date(mAiring.start * 1000L)).toString().toUpperCase());
        }

        tv = (TextView)viewGroup.findViewById(R.id.textViewEndTime);
        // End time is start plus runtime, both in seconds, e.g. 72000 + 5400 = 77400, converted to
        // milliseconds for display the same way as the start.
        long endAiring = mAiring.start + mAiring.runtime;
        tv.setText(DateFormat.format(getResources().getString(R.string.program_time_format), new
                Date(endAiring * 1000L)).toString());

        tv = (TextView)viewGroup.findViewById(R.id.textViewSummary);
        // Placeholder until loadDetails replaces it with program.summary.
        tv.setText("...");

        return viewGroup;
    }

    /**
     * Fetches the full program for the airing and fills the parts of the screen that onCreateView
     * could not. The request starts on a new thread and its task is kept in mProgramTask for
     * onStop. Results are dropped when the program is null or the fragment has lost its activity
     * or view, and the screen work is posted to the view so it runs on the main thread.
     */
    public void loadDetails()
    {
        Log.w(TAG, "loadDetails: " + mAiring);
        new Thread()
        {
            public void run() {
                mProgramTask = mAiring.program(new Callbacks.ProgramCallback() {
                    @Override
                    public void run(final TVProgram program)
                    {
                        // mProgram is set here, on the thread that runs the callback, before the
                        // UI runnable is posted; the click handlers read it later.
                        if (program == null || getActivity() == null || getView() == null) return;
                        mProgram = program;
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the view may be gone by the time the
                                // posted runnable runs.
                                if (getView() == null) return;
                                Log.w(TAG, "mAiring.program.run: " + mProgram);

                                // Starts from the mask set in onCreateView, so the time-based bits
                                // are kept.
                                int buttonsVisibility = mBottomButtonBarHelper.getButtonBarButtonsVisibility();

                                // Facebook, Twitter and mail, which onBottomButtonClicked handles.
                                buttonsVisibility |= 0x20 | 0x40 | 0x80;

                                // 0x100 and 0x200 need a non-empty artworks or videos list
                                // respectively, and a parental rating whose enum ordinal is below
                                // that of SeizePlus.
                                if (program.artworks != null && program.artworks.size() > 0 && mAiring.parentalRating.ordinal() < TVProgramAiring.ParentalRating.SeizePlus.ordinal()) {
                                    buttonsVisibility |= 0x100;
                                }

                                if (program.videos != null && program.videos.size() > 0 && mAiring.parentalRating.ordinal() < TVProgramAiring.ParentalRating.SeizePlus.ordinal()) {
                                    buttonsVisibility |= 0x200;
                                }

                                TextView textViewSummary = (TextView) getView().findViewById(R.id.textViewSummary);
                                textViewSummary.setText(program.summary);

                                TextView textViewSubTitle = (TextView) getView().findViewById(R.id.textViewSubTitle);
                                if (textViewSubTitle != null) {
                                    // Nonzero season and episode give text such as "S2E5 : "
                                    // followed by the subtitle; otherwise the subtitle line is
                                    // hidden, even when a subtitle exists.
                                    if (program.season != 0 && program.episode != 0) {
                                        textViewSubTitle.setVisibility(View.VISIBLE);
                                        textViewSubTitle.setText("S" + String.valueOf(program.season) + "E" + String.valueOf(program.episode) + " : " + program.subtitle);
                                    } else
                                        textViewSubTitle.setVisibility(View.GONE);
                                }

                                // The year label and value are shown together only for a positive
                                // year, and hidden together otherwise.
                                if (program.year > 0) {
                                    TextView textViewTitle = (TextView) getView().findViewById(R.id.textViewYearTitle);
                                    textViewTitle.setVisibility(View.VISIBLE);
                                    TextView textViewYear = (TextView) getView().findViewById(R.id.textViewYear);
                                    textViewYear.setText(String.valueOf(program.year));
                                    textViewYear.setVisibility(View.VISIBLE);
                                } else {
                                    TextView textViewTitle = (TextView) getView().findViewById(R.id.textViewYearTitle);
                                    textViewTitle.setVisibility(View.GONE);
                                    TextView textViewYear = (TextView) getView().findViewById(R.id.textViewYear);
                                    textViewYear.setVisibility(View.GONE);
                                }

                                // Rebuilt on each load; it collects actor names and then the first
                                // director's name, and is the list the casting popup receives.
                                mActors = new ArrayList<String>();

                                // program.credits must be non-null. Each actor becomes one line,
                                // "- Name (Role)", or "- Name" when the role is null, and every
                                // line, the last included, ends with a newline.
                                if (program.credits.containsKey(TVCredit.ACTORS)) {
                                    TextView textViewActorsTitle = (TextView) getView().findViewById(R.id.textViewActorsTitle);
                                    textViewActorsTitle.setVisibility(View.VISIBLE);

                                    TextView textViewActors = (TextView) getView().findViewById(R.id.textViewActors);
                                    textViewActors.setVisibility(View.VISIBLE);
                                    String actorsText = "";
                                    for (TVCredit credit : program.credits.get(TVCredit.ACTORS)) {
                                        String actorRole = credit.role;
                                        String actorName = credit.name;
                                        if (actorRole != null)
                                            actorsText += "- " + actorName + " (" + actorRole + ")\n";
                                        else
                                            actorsText += "- " + actorName + "\n";
                                        mActors.add(actorName);
                                    }
                                    textViewActors.setText(actorsText);
                                }

                                if (program.credits.containsKey(TVCredit.DIRECTORS)) {
                                    TextView textViewDirectors = (TextView) getView().findViewById(R.id.textViewDirectors);
                                    textViewDirectors.setVisibility(View.VISIBLE);

                                    // Only the first director is shown here, so the DIRECTORS list
                                    // must hold at least one entry whenever the key is present;
                                    // the mail body lists every director.
                                    String directorName = program.credits.get(TVCredit.DIRECTORS).get(0).name;

                                    textViewDirectors.setText(getResources().getString(R.string.program_details_director) + directorName);
                                    mActors.add(directorName);
                                }

                                // 0x2000 is set when TVAppConfig reports cast as active and at
                                // least one name, actor or director, was collected.
                                if (TVAppConfig.getInstance().isCastActive() && mActors.size() > 0) {
                                    buttonsVisibility |= 0x2000;
                                }

                                // Requests this program's airings across the active channel
                                // lineup. The callback keeps those starting after this airing's
                                // day, sorts them by start and stores them in listRediffusions for
                                // the next-airings popup.
                                program.airingsForChannelLineup(TVChannelLineup.activeInstance(), new Callbacks.AiringsForChannelCallback() {
                                    @Override
                                    public void run(Map<TVChannel, List<TVProgramAiring>> airingsForChannels) {
                                        // Stops if the fragment is detached; when the map is null,
                                        // listRediffusions keeps its previous value.
                                        if (getActivity() == null) return;

                                        if (airingsForChannels != null) {
                                            List<TVProgramAiring> airingList = new ArrayList<TVProgramAiring>();
                                            for (Map.Entry<TVChannel, List<TVProgramAiring>> airingsForChannel : airingsForChannels.entrySet()) {
                                                TVChannel channel = airingsForChannel.getKey();
                                                List<TVProgramAiring> airings = airingsForChannel.getValue();
                                                for (TVProgramAiring airing : airings) {
                                                    // All channels are flattened into one list. An
                                                    // airing is kept only if it starts after the
                                                    // end-of-day value for this airing's start, the same
                                                    // TimeHelper call that onCreateView uses for the
                                                    // today label.
                                                    if (airing.start > TimeHelper.endOfDay(mAiring.start))
                                                        airingList.add(airing);
                                                }
                                            }

                                            Collections.sort(airingList, new Comparator<TVProgramAiring>() {
                                                @Override
                                                public int compare(TVProgramAiring tvProgramAiring, TVProgramAiring tvProgramAiring2) {
                                                    // Ascending by start: starts 72000 and 75600 give
                                                    // -3600, so the earlier airing sorts first.
                                                    return (int) (tvProgramAiring.start - tvProgramAiring2.start);
                                                }
                                            });

                                            listRediffusions = airingList;
                                        }
                                        // Posted to the main thread, where the outer runnable is
                                        // itself running, so this one runs after it and the mask
                                        // it reads already holds the value set at the end of the
                                        // outer runnable.
                                        if (getView() != null) {
                                            getView().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Loading ends here, so the progress indicator is
                                                    // hidden whether or not later airings were found;
                                                    // 0x4000 is added only for a non-empty list.
                                                    mBottomButtonBarHelper.setButtonBarProgressVisible(false);
                                                    if (listRediffusions != null && listRediffusions.size() > 0) {
                                                        int v = mBottomButtonBarHelper.getButtonBarButtonsVisibility();
                                                        v |= 0x4000;
                                                        mBottomButtonBarHelper.setButtonBarButtonsVisibility(v);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });

                                // Applied after the lineup request is issued; the runnable posted
                                // from that request's callback adds 0x4000 on top of this value.
                                mBottomButtonBarHelper.setButtonBarButtonsVisibility(buttonsVisibility);
                            }
                        });
                        Log.v(TAG, "-> program = " + program);
                    }
                });
            }
        }.start();
    }

    /**
     * Names for the casting popup, created in loadDetails and null until then.
     */
    private List<String> mActors;

    /**
     * Lists handed to popups as Serializable extras; listRediffusions is set by the lineup
     * callback in loadDetails.
     */
    List<TVProgramAiring> listRediffusions;
    List<TVProgramAiring> listProgramSpideo;


    /**
     * Cancels pending loads with interruption allowed and clears the references, so a later onStop
     * skips them; callbacks that still arrive check getActivity() or getView() before touching the
     * screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mProgramTask != null) {
            mProgramTask.cancel(true);
            mProgramTask = null;
        }

        if (mSpideoTask != null) {
            mSpideoTask.cancel(true);
            mSpideoTask = null;
        }
    }

    // BottomButtonBarHelper.OnBottomButtonClickedListener

    @Override
    public void onBottomButtonClicked(View button)
    {
        // Dispatches on the clicked view's id; any id not listed is ignored.
        switch (button.getId())
        {
            case R.id.buttonNextAirings:
            {
                // The Serializable cast requires the list's runtime type to be serializable; the
                // list is null until the lineup callback sets it.
                Intent i = new Intent(getActivity(), RediffusionsPopupActivity.class);
                i.putExtra("extraListRediffusion", (Serializable) listRediffusions);
                i.putExtra("extraTitle", mProgram.title);
                startActivity(i);
            }
            break;

            case R.id.buttonMail:
            {
                sendEmail();
            }
            break;

            case R.id.buttonRecord:
            {
                recordProgramAiring();
            }
            break;

            case R.id.buttonViewOnTV:
            {
                mAiring.channel.zap();
            }
            break;

            case R.id.buttonViewOnDevice:
            {
                startActivity(new Intent(getActivity(), LiveActivity.class));
            }
            break;

            case R.id.buttonAlert:
            {
                setAlert();
            }
            break;

            case R.id.buttonTwitter:
            {
                // Compares with a fresh clock reading rather than mNow: airings that have started,
                // past ones included, open the live-tweet popup with the program's tags, and later
                // ones open the message popup once TwitterHelper answers. The ArrayList cast
                // requires twitterTags to be an ArrayList or null.
                if (mAiring.start <= TimeHelper.now()) {
                    List<String> tags = mProgram.twitterTags;
                    Intent i = new Intent(getActivity(), LiveTweetPopupActivity.class);
                    i.putExtra("extraProgramAiring", mAiring);
                    i.putStringArrayListExtra("twitterTags", (ArrayList<String>) tags);
                    startActivity(i);
                }
                else {
                    // The message popup is started whatever value the callback's autorized flag
                    // has.
                    TwitterHelper.getInstance().getTwitterAccount(new Callbacks.TwitterAccountCallback() {
                        @Override
                        public void run(boolean autorized) {
                            Intent i = new Intent(getActivity(), TwitterPopupMessage.class);
                            i.putExtra("extraProgramAiring", mAiring);
                            startActivity(i);
                        }
                    });
                }
            }
            break;

            case R.id.buttonFacebook:
            {
                shareWithFacebook();
            }
            break;

            case R.id.buttonSpideo:
            {
                Intent i = new Intent(getActivity(), SpideoListPopupActivity.class);
                i.putExtra("extraListSpideo", (Serializable) listProgramSpideo);
                i.putExtra("extraTitle", mProgram.title);
                startActivity(i);
            }
            break;

            case R.id.buttonVideos:
            {
                // Videos and artworks go to the same gallery activity as a Serializable extra, and
                // the two buttons differ only in which list is passed.
                Intent i = new Intent(getActivity(), MediaGalerieActivity.class);
                i.putExtra("extraMediaList", (Serializable) mProgram.videos);
                i.putExtra("extraProgramAiring", mAiring);
                startActivity(i);
            }
            break;

            case R.id.buttonPhotos:
            {
                Intent i = new Intent(getActivity(), MediaGalerieActivity.class);
                i.putExtra("extraMediaList", (Serializable) mProgram.artworks);
                i.putExtra("extraProgramAiring", mAiring);
                startActivity(i);
            }
            break;

            case R.id.buttonCasting:
            {
                Intent i = new Intent(getActivity(), ActorsDirectorsPopupActivity.class);
                // The ArrayList cast holds because loadDetails always creates mActors as an
                // ArrayList.
                i.putStringArrayListExtra("extraActors", (ArrayList<String>)mActors);
                i.putExtra("extraTitle", mProgram.title);
                startActivity(i);
            }
            break;
        }
    }

    /**
     * Records or schedules the airing depending on its timing and the bouquet. A current airing,
     * judged by mNow, is switched to live recording on a zapping device. Otherwise the "free"
     * bouquet opens the PVR popup, and the other bouquet that onCreateView checks schedules the
     * recording on a device. Any other combination does nothing.
     */
    private void recordProgramAiring() {
        if (mAiring.start <= mNow && mNow < mAiring.start + mAiring.runtime) {
            ZappingHelper zappingHelper = ZappingHelper.getInstance();
            // Nothing happens when there is no helper or when the helper does not allow live
            // recording.
            if (zappingHelper != null && zappingHelper.allowsLiveRecording()) {
                Log.v("ProgramDetailsFragment", "zappingHelper.allowsLiveRecording() : " + zappingHelper.allowsLiveRecording());
                // With an active device, recording starts only if that device allows it: the
                // channel is zapped first, then the device is put in live recording mode.
                if (zappingHelper.getActiveDevice() != null) {
                    Log.v("ProgramDetailsFragment", "recordProgramAiring 0 ");
                    final ZappingDevice zappingDevice = zappingHelper.getActiveDevice();
                    if (zappingDevice.allowsLiveRecording()) {
                        Log.v("ProgramDetailsFragment", "recordProgramAiring 00 ");
                        zappingDevice.zapToChannel(mAiring.channel);
                        zappingDevice.putInLiveRecordingMode();
                    }
                } else {
                    Log.v("ProgramDetailsFragment", "recordProgramAiring 1 ");
                    // With no active device, a single known device is activated first and used
                    // from the success callback, several devices go through the list screen, and
                    // zero devices leads to nothing; an activation failure is ignored.
                    if (zappingHelper.getDevices().size() == 1) {
                        Log.v("ProgramDetailsFragment", "recordProgramAiring 10 ");
                        zappingHelper.setActiveDevice(zappingHelper.getDevices().get(0), new ZappingHelper.OnDeviceActivationListener() {
                            @Override
                            public void onDeviceActivationSuccess(ZappingDevice device) {
                                Log.v("ProgramDetailsFragment", "recordProgramAiring 100 "+device.allowsLiveRecording());
                                if (device.allowsLiveRecording()) {
                                    Log.v("ProgramDetailsFragment", "recordProgramAiring 1001 ");
                                    device.zapToChannel(mAiring.channel);
                                    device.putInLiveRecordingMode();
                                }
                            }

                            @Override
                            public void onDeviceActivationFailure(ZappingDevice device) {

                            }
                        });
                    } else if (zappingHelper.getDevices().size() > 1) {
                        Log.v("ProgramDetailsFragment", "recordProgramAiring 11 ");
                        // A null selection is skipped, as is a device that does not allow live
                        // recording.
                        zappingHelper.showZappingDeviceListScreen(null, new ZappingHelper.OnDeviceSelectionListener() {
                            @Override
                            public void onDeviceSelected(ZappingDevice device) {
                                if (device != null && device.allowsLiveRecording()) {
                                    device.zapToChannel(mAiring.channel);
                                    device.putInLiveRecordingMode();
                                }
                            }
                        });
                    }
                }
            }
        } else if (SettingsHelper.getInstance().getBouquetID().equals("free")) {
            Intent i = new Intent(getActivity(), PVRRecordPopupActivity.class);
            i.putExtra("extraProgramAiring", mAiring);
            startActivity(i);
        } else if (SettingsHelper.getInstance().getBouquetID().equals("fransat")) {

            Log.v("ProgramDetailsFragment", "recordProgramAiring fransat : " + mAiring);
            Log.v("ProgramDetailsFragment", "recordProgramAiring fransat : " + mAiring.channel);

            // Start time shown in the confirmation message
            long start = mAiring.start;
            // Gives a 24-hour time with a literal colon, e.g. 20:45, in the device's default time
            // zone, for the confirmation text.
            SimpleDateFormat s = new SimpleDateFormat("HH':'mm");

            final String hourstart = s.format(new Date(start * 1000L));

            // Shown before any device is contacted; the centred confirmation appears only when
            // programRecording returns true.
            Toast.makeText(getActivity(),"Fransat recording...", Toast.LENGTH_LONG).show();

            ZappingHelper zapping = ZappingHelper.getInstance();
            // Without a helper there is no box to record on.
            if (zapping == null)
                return;

            // Uses the active device directly when there is one, and its boolean result from
            // programRecording decides whether the confirmation is shown.
            if (zapping.getActiveDevice() != null) {
                if (zapping.getActiveDevice().programRecording(mAiring))
                {
                    Log.v("ProgramDetailsFragment", "success ");

                    Toast toast = Toast.makeText(getActivity(),"Votre enregistrement de "+ hourstart +"\n\r a été programmé", Toast.LENGTH_LONG);
                    // The message text inside the toast is centred as well as the toast itself;
                    // the lookup by the framework's message id is null-checked before use.
                    final TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
                    if( textView != null) textView.setGravity(Gravity.CENTER);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }
            }
            else {
                // Same instance as zapping, which has already been checked for null above.
                ZappingHelper zappingHelper = ZappingHelper.getInstance();
                Log.v("ProgramDetailsFragment", "Fransat recording...recordProgramAiring 1 ");
                // Device choice follows the live-recording path: one device is activated first,
                // several go through the list screen, none leads to nothing. Only devices
                // reporting allowsLiveRecording are asked to schedule.
                if (zappingHelper.getDevices().size() == 1) {
                    Log.v("ProgramDetailsFragment", "recordProgramAiring 10 ");
                    zappingHelper.setActiveDevice(zappingHelper.getDevices().get(0), new ZappingHelper.OnDeviceActivationListener() {
                        @Override
                        public void onDeviceActivationSuccess(ZappingDevice device) {
                            Log.v("zapping", "recordProgramAiring 100 " + device.allowsLiveRecording());
                            if (device.allowsLiveRecording()) {
                                if ( device.programRecording(mAiring))
                                {
                                    Log.v("ProgramDetailsFragment", "success ");

                                    // Activation answers on the device's thread: the toast goes to the UI thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast toast = Toast.makeText(getActivity(),"Votre enregistrement de "+ hourstart +"\n\r a été programmé", Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            final TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
                                            if( textView != null) textView.setGravity(Gravity.CENTER);
                                            toast.show();
                                        }
                                    });

                                }
                            }
                        }

                        @Override
                        public void onDeviceActivationFailure(ZappingDevice device) {

                        }
                    });
                } else if (zappingHelper.getDevices().size() > 1) {
                    Log.v("zapping", "recordProgramAiring 11 ");
                    zappingHelper.showZappingDeviceListScreen(null, new ZappingHelper.OnDeviceSelectionListener() {
                        @Override
                        public void onDeviceSelected(ZappingDevice device) {
                            if (device != null && device.allowsLiveRecording()) {
                                if ( device.programRecording(mAiring))
                                {
                                    Log.v("ProgramDetailsFragment", "success ");

                                    Toast toast = Toast.makeText(getActivity(),"Votre enregistrement de "+ hourstart +"\n\r a été programmé", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    final TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
                                    if( textView != null) textView.setGravity(Gravity.CENTER);
                                    toast.show();

                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The boolean result of addAlert picks the success or the failure message.
     */
    private void setAlert() {
        boolean success = AlertsHelper.getInstance().addAlert(mAiring);
        if (success)
            Toast.makeText(getActivity(), R.string.alert_set_done, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(getActivity(), R.string.alert_set_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Shares the airing as an HTML mail. The subject comes from the mail_airing_subject format
     * with the channel name and program title, the body from getHtmlBody. The preview bitmap is
     * attached only when the program has artworks. Needs mProgram loaded, and the preview must
     * hold a BitmapDrawable whenever artworks exist.
     */
    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        String subject = String.format(getString(R.string.mail_airing_subject), mAiring.channel.name, mProgram.title);
        Spanned htmlBody = getHtmlBody();
        Bitmap bitmap = mProgram.artworks != null && mProgram.artworks.size() > 0 ?
                ((BitmapDrawable)((TVArtworkImageView)getView().findViewById(R.id.imageViewPreview)).getDrawable()).getBitmap() :
                null;
        MailHelper.sendMail(getActivity(), subject, htmlBody, bitmap);
    }

    /**
     * Concatenates the HTML fragments below and parses them into a Spanned; the newlines between
     * parts only separate the source text, since HTML parsing treats them as whitespace.
     */
    private Spanned getHtmlBody() {
        return Html.fromHtml(
               getHtmlAiring() + "\n" +
                getHtmlTitle() + "\n" +
                getHtmlSummary() + "\n" +
                getHtmlDirectors() + "\n" +
                getHtmlActors() + "\n" +
                getHtmlTelestarLink()
        );
    }

    /**
     * Channel name in bold, then weekday with day and month, then the hour with a literal h such
     * as 20h45, both taken from the airing's start.
     */
    private String getHtmlAiring() {
        return String.format(
                "<p><b>%s -</b> %s - %s</p>",
                mAiring.channel.name,
                DateFormat.format("EEEE d MMMM", new Date(mAiring.start * 1000L)),
                DateFormat.format("kk'h'mm", new Date(mAiring.start * 1000L))
        );
    }

    /**
     * Upper-case title, an optional season, episode and subtitle line, then the airing's type name
     * with duration and year in a smaller grey span.
     */
    private String getHtmlTitle() {
        return String.format(
                "<p><span><b style=\"font-size: larger\">%s</b><br>%s</span><span style=\"color: #505050; font-size: smaller\">%s<br>%s</span></p>",
                mProgram.title.toUpperCase(),
                getHtmlFormattedSeasonEpisodeAndSubtitle(),
                mAiring.type.fullName,
                getHtmlFormattedDurationAndYear()
        );
    }

    /**
     * Four cases: with both parts the result is e.g. "S2E5 - SUBTITLE<br>", with one part it is
     * that part followed by <br>, and with neither it is an empty string; mProgram.subtitle must
     * be non-null since its length is read.
     */
    private String getHtmlFormattedSeasonEpisodeAndSubtitle() {
        String seasonEpisode = getHtmlFormattedSeasonAndEpisode();
        if (seasonEpisode.length() > 0 && mProgram.subtitle.length() > 0)
            return String.format("%s - %s<br>", seasonEpisode, mProgram.subtitle.toUpperCase());
        else if (seasonEpisode.length() == 0 && mProgram.subtitle.length() > 0)
            return String.format("%s<br>", mProgram.subtitle.toUpperCase());
        else if (seasonEpisode.length() > 0 && mProgram.subtitle.length() == 0)
            return String.format("%s<br>", seasonEpisode);
        else
            return "";
    }

    /**
     * Both numbers must be positive, e.g. season 2 and episode 5 give S2E5; the subtitle line on
     * screen in loadDetails tests for nonzero values instead.
     */
    private String getHtmlFormattedSeasonAndEpisode() {
        if (mProgram.season > 0 && mProgram.episode > 0)
            return String.format("S%dE%d", mProgram.season, mProgram.episode);
        else
            return "";
    }

    /**
     * Uses the program's durationInMinutes, not the airing's runtime: 90 and 2010 give "90min -
     * 2010", 0 and 2010 give "2010", 90 and 0 give "90min", and any negative value falls through
     * to an empty string.
     */
    private String getHtmlFormattedDurationAndYear() {
        if (mProgram.durationInMinutes > 0 && mProgram.year > 0)
            return String.format("%dmin - %d", mProgram.durationInMinutes, mProgram.year);
        else if (mProgram.durationInMinutes == 0 && mProgram.year > 0)
            return String.format("%d", mProgram.year);
        else if (mProgram.durationInMinutes > 0 && mProgram.year == 0)
            return String.format("%dmin", mProgram.durationInMinutes);
        else
            return "";
    }

    /**
     * Joins every director name with ", ", e.g. names A and B give "A, B"; a missing DIRECTORS
     * entry or an empty list gives an empty string.
     */
    private String getHtmlDirectors() {
        List<TVCredit> directors = mProgram.credits.get(TVCredit.DIRECTORS);
        if (directors != null && directors.size() > 0) {
            String directorsString = new String();
            for (int i = 0; i < directors.size(); i++) {
                TVCredit director = directors.get(i);
                directorsString += director.name;
                if (i < directors.size() - 1)
                    directorsString += ", ";
            }
            return String.format("<p style=\"font-size: smaller\"><b>Réalisé par</b><span style=\"color: #505050\"> %s</span></p>", directorsString);
        }
        return "";
    }

    /**
     * Each actor becomes a list item, with the role in parentheses when it is not null, and items
     * are separated by ", "; a missing ACTORS entry or an empty list gives an empty string.
     */
    private String getHtmlActors() {
        List<TVCredit> actors = mProgram.credits.get(TVCredit.ACTORS);
        if (actors != null && actors.size() > 0) {
            String actorsString = new String();
            for (int i = 0; i < actors.size(); i++) {
                TVCredit director = actors.get(i);
                if (director.role != null)
                    actorsString += String.format("<li>%s (%s)</li>", director.name, director.role);
                else
                    actorsString += String.format("<li>%s</li>", director.name);
                if (i < actors.size() - 1)
                    actorsString += ", ";
            }
            return String.format("<b style=\"font-size: smaller\">Avec</b><span style=\"color: #505050\"> %s</span></p>", actorsString);
        }
        return "";
    }

    /**
     * A null summary gives an empty string; otherwise the text is inserted as is inside the italic
     * tag.
     */
    private String getHtmlSummary() {
        if (mProgram.summary != null)
            return String.format("<p><i style=\"color:#505050; font-size: smaller\">%s</i></p>", mProgram.summary);
        return "";
    }

    /**
     * Closing link to the app, with both the URL and the link text taken from string resources.
     */
    private String getHtmlTelestarLink() {
        return String.format(
                "<p><a href=\"%s\">%s</a></p>",
                getString(R.string.app_google_play_link),
                getString(R.string.mail_app_link_text)
        );
    }

    /**
     * Posts a message about the airing when a Facebook session is open. Otherwise it opens the
     * login popup for a result, and onActivityResult calls this method again once login succeeds.
     * The host activity must be a PopupActivity for the cast to hold.
     */
    private void shareWithFacebook() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            Bundle postParams = new Bundle();
            String program = mAiring.title;
            String channel = mAiring.channel.name;
            String date = DateFormat.format(getResources().getString(R.string.program_date_format), new Date(mAiring.start * 1000L)).toString();
            String time = DateFormat.format(getResources().getString(R.string.program_time_format), new Date(mAiring.start * 1000L)).toString();
            String messageText;
            // Picks the past, current or next message by comparing mNow with start and end. Unlike
            // onCreateView, past does not depend on a catchup link, and an airing ending exactly
            // at mNow gets the next message.
            if (mAiring.start + mAiring.runtime < mNow)
                messageText = getString(R.string.past_program_facebook_message);
            else if (mAiring.start <= mNow && mNow < mAiring.start + mAiring.runtime)
                messageText = getString(R.string.current_program_facebook_message);
            else
                messageText = getString(R.string.next_program_facebook_message);
            // Each message format receives the title, channel name, date and time, in that order.
            String message = String.format(messageText, program, channel, date, time);
            postParams.putString("message", message);
            ((PopupActivity) getActivity()).publishFacebookStory(postParams);
        } else {
            Intent intent = new Intent(getActivity(), FacebookLoginPopupActivity.class);
            startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share is retried only when the Facebook login request returns a logged-in result.
        if (requestCode == REQUEST_FACEBOOK_LOGIN && resultCode == FacebookLoginPopupActivity.RESULT_LOGGED_IN)
            shareWithFacebook();
    }
}
