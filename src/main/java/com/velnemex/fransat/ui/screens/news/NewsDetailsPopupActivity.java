/*
 * Shows one news item in a popup: title, date, author, a 16:9 header image, the summary HTML in a
 * WebView and a bottom button bar. onCreate reads the item and a width from the launching intent.
 * It strips images and the first iframe span from the summary and keeps the result in
 * summaryWithoutImgVid, so the mail body matches what the WebView shows. Bottom buttons open the
 * link, share by mail, Twitter or Facebook, or open the image gallery or the video. Facebook
 * sharing first goes through a login popup when no session is open, and resumes in
 * onActivityResult.
 */
package com.velnemex.fransat.ui.screens.news;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVArtwork;
import com.velnemex.fransat.model.TVNews;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.BottomButtonBarHelper;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;
import com.velnemex.fransat.ui.popups.FacebookLoginPopupActivity;
import com.velnemex.fransat.ui.popups.MediaGalerieActivity;
import com.velnemex.fransat.ui.popups.TwitterPopupMessage;
import com.velnemex.fransat.util.MailHelper;
import com.velnemex.fransat.util.TwitterHelper;
import com.facebook.Session;

import java.util.ArrayList;

public class NewsDetailsPopupActivity extends PopupActivity implements BottomButtonBarHelper.OnBottomButtonClickedListener {

    /**
     * Intent keys for the news item and the popup width. onCreate reads the same keys as literals.
     */
    public final static String EXTRA_POPUP_NEWS = "news";
    public final static String EXTRA_POPUP_WIDTH = "width";
    private final static int REQUEST_FACEBOOK_LOGIN = 1;
    private static final String TAG = "NewsDetailsPopupActivity";
    public WebView webview;
    public TextView titleNewsPage;
    public TextView titleNews;
    public TextView dateNews;
    public TextView auteurNews;
    public ProgressBar progressBar;
    public TVArtworkImageView imageNews;
    public ImageView logoVid;
    public LinearLayout layoutInfos;
    private BottomButtonBarHelper mBottomButtonBarHelper;
    private TVNews news;
    /**
     * The summary with self-closing img tags and the iframe span removed. It is set in onCreate
     * and reused as the mail body.
     */
    private String summaryWithoutImgVid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_popup_news_detail);

        mBottomButtonBarHelper = new BottomButtonBarHelper((ViewGroup) findViewById(R.id.root));
        mBottomButtonBarHelper.setOnBottomButtonClickedListener(this);

        news = (TVNews) getIntent().getSerializableExtra("news");
        // The width extra is unboxed directly, so launching without it throws a
        // NullPointerException.
        int width = (Integer) getIntent().getSerializableExtra("width");


        titleNewsPage = (TextView) findViewById(R.id.titleNewsPage);

        FontManager.getInstance().setFont(this, R.id.titleNewsPage, FontManager.FONT_HELVETICA_NEUE_BOLD);
        webview = (WebView) findViewById(R.id.news_sommury);
        ((ImageView) findViewById(R.id.imageButtonClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "imageButtonClose clicked");
                finish();
            }
        });


        // Container of the header image. Its height is set further down from the width extra.
        View imgNews = findViewById(R.id.img_news);
        layoutInfos = (LinearLayout) findViewById(R.id.layoutInfos);
        // A tap on the info block closes the popup, just as the close button does.
        layoutInfos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleNews = (TextView) findViewById(R.id.titleNews);
        dateNews = (TextView) findViewById(R.id.dateNews);
        auteurNews = (TextView) findViewById(R.id.auteurNews);
        FontManager.getInstance().setFont(titleNews, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        FontManager.getInstance().setFont(dateNews, FontManager.FONT_HELVETICA_NEUE_LIGHT);
        FontManager.getInstance().setFont(auteurNews, FontManager.FONT_HELVETICA_NEUE_LIGHT);


        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        imageNews = (TVArtworkImageView) findViewById(R.id.imgNews);

        logoVid = (ImageView) findViewById(R.id.logoVid);

        TextView title = (TextView) findViewById(R.id.titleNews);

        title.setText(news.getTitle());
        dateNews.setText(news.getPubDate());
        auteurNews.setText(news.getCreator());
        titleNewsPage.setText(news.getTitle().toUpperCase());

        // The spinner stays until the artwork view reports a loaded image.
        imageNews.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {

            @Override
            public void onImageUpdated(Bitmap b) {
                progressBar.setVisibility(View.GONE);
            }
        });
        imageNews.setArtwork(TVArtwork.artwork(news.getEnclosureImg(), null), R.drawable.no_data_img);


        // The header is 16:9: height is width * 9 / 16 in integer maths, so a width of 600 gives
        // 337.
        imgNews.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width * 9 / 16));


        WebSettings webSettings = webview.getSettings();
        // JavaScript is off and network images are blocked, so the summary renders as static text
        // and markup.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setDefaultTextEncodingName("utf-8");

        webSettings.setBlockNetworkImage(true);
        webview.getSettings().setBlockNetworkImage(true);


        String description = news.getSummary();
        // Drops self-closing img tags only; an img tag written without the trailing slash stays in
        // the text.
        description = description.replaceAll("<img[^>]*/>", "");
        int first = description.indexOf("<iframe");
        int last = description.indexOf("/iframe>");
        // When the first "<iframe" index is below the first "/iframe>" index, everything from the
        // opening tag through that closing tag is cut; 8 is the length of "/iframe>". For
        // "ab<iframe x></iframe>cd", first is 2, last is 13 and the result is "abcd".
        if (first < last) {
            summaryWithoutImgVid = description.substring(0, first) + description.substring(last + 8, description.length());
            webview.loadDataWithBaseURL("file://android_asset/fonts/HelveticaNeueLTStd-Roman.otf", summaryWithoutImgVid, "text/html", "utf-8", null);
        } else {
            summaryWithoutImgVid = description;
            webview.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);
        }


        // The play logo over the image appears only when the item has a non-empty video address.
        // It opens that address in whatever app handles ACTION_VIEW.
        if (news.getEnclosureVid() != null && !"".equalsIgnoreCase(news.getEnclosureVid())) {
            logoVid.setVisibility(View.VISIBLE);
            logoVid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "news.getEnclosureVid() = " + news.getEnclosureVid());
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(news.getEnclosureVid())));
                }
            });
        }


        // ORs four fixed flags into the helper's current visibility mask. Two more flags are added
        // only when the image or video address is non-empty.
        int visibleButtons = mBottomButtonBarHelper.getButtonBarButtonsVisibility() | 0x20 | 0x40 | 0x80 | 0x400;

        if (news.getEnclosureImg() != null && !"".equals(news.getEnclosureImg()))
            visibleButtons |= 0x100;

        if (news.getEnclosureVid() != null && !"".equals(news.getEnclosureVid()))
            visibleButtons |= 0x200;

        mBottomButtonBarHelper.setButtonBarButtonsVisibility(visibleButtons);
    }

    @Override
    public void onBottomButtonClicked(View v) {
        // Dispatches on the clicked view's id; ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.buttonNet:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(news.getLink())));
                break;
            case R.id.buttonFacebook:
                shareWithFacebook();
                break;
            case R.id.buttonMail:
                sendEmail();
                break;
            case R.id.buttonTwitter:
                // The Twitter message popup is opened with the news item whatever the callback's
                // available flag holds.
                TwitterHelper.getInstance().getTwitterAccount(new Callbacks.TwitterAccountCallback() {
                    @Override
                    public void run(boolean available) {
                        Intent intent = new Intent(NewsDetailsPopupActivity.this, TwitterPopupMessage.class);
                        intent.putExtra(TwitterPopupMessage.EXTRA_NEWS, news);
                        startActivity(intent);
                    }
                });
                break;
            case R.id.buttonPhotos:
                // The gallery gets the news item plus a one-element list holding only the
                // enclosure image.
                Intent intent = new Intent(this, MediaGalerieActivity.class);
                ArrayList<TVArtwork> list = new ArrayList<>();
                list.add(TVArtwork.artwork(news.getEnclosureImg(), ""));
                intent.putExtra("extraNews", news);
                intent.putExtra("extraMediaList", list);
                startActivity(intent);
                break;
            case R.id.buttonVideos:
                Log.v(TAG, "news.getEnclosureVid() = " + news.getEnclosureVid());
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(news.getEnclosureVid())));
                break;
        }
    }

    /**
     * Builds the subject from the mail_news_subject format with the app name, then the title. The
     * body comes from getHtmlBody, and the header bitmap goes along when one is loaded.
     */
    private void sendEmail() {
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/html");

        String subject = String.format(getString(R.string.mail_news_subject), getString(R.string.app_name), news.getTitle());
        Bitmap b;
        // The image goes along only once it has loaded into the image view.
        if (news.getEnclosureImg() != null && imageNews.getDrawable() instanceof BitmapDrawable) {
            b = ((BitmapDrawable) imageNews.getDrawable()).getBitmap();
        } else {
            b = null;
        }
        Spanned body = getHtmlBody();
        MailHelper.sendMail(this, subject, body, b);
    }


    /**
     * Html.fromHtml turns the stripped summary into styled text, so the mail carries neither the
     * images nor the iframe.
     */
    private Spanned getHtmlBody() {
        Spanned text = Html.fromHtml(summaryWithoutImgVid);
        return text;
    }

    /**
     * Without an open session, starts the login popup for a result instead of posting.
     * onActivityResult calls back here after a successful login.
     */
    private void shareWithFacebook() {
        Session currentSession = Session.getActiveSession();
        if (currentSession == null || !currentSession.isOpened()) {
            Intent intent = new Intent(this, FacebookLoginPopupActivity.class);
            startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
        } else {
            // Post fields are a fixed message string, the news title as name, a fixed caption and
            // the article link.
            Bundle postParams = new Bundle();

            postParams.putString("message", getString(R.string.news_facebook_message));
            postParams.putString("name", news.getTitle());
            postParams.putString("caption", "www.satellite-tv.example");
            postParams.putString("link", news.getLink());

            publishFacebookStory(postParams);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Retries only when the login popup returns a logged-in result.
        if (requestCode == REQUEST_FACEBOOK_LOGIN && resultCode == FacebookLoginPopupActivity.RESULT_LOGGED_IN) {
            shareWithFacebook();
        }
    }
}
