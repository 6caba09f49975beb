/*
 * Adapts a list of news items to list rows that show a preview image, title, date, author and an
 * optional video logo. Views are recycled through a ViewHolder stored in each row's tag, so view
 * lookups run only when a row is first inflated. Every bind then refills the texts and fonts and
 * restarts the image load with a spinner. It also sets the row to a 16:9 height from the width
 * given at construction.
 */
package com.velnemex.fransat.ui.screens.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVArtwork;
import com.velnemex.fransat.model.TVNews;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.FontManager;

import java.util.List;

public class NewsListArrayAdapter extends BaseAdapter {

    final Handler mHandler = new Handler();
    /**
     * Holder of the row most recently bound; it is reassigned on every getView call.
     */
    ViewHolder holder;
    private Activity context;
    private List<TVNews> mData;
    /**
     * Row width, used only to derive the 16:9 row height.
     */
    private int width;
    private LayoutInflater inflater;

    public NewsListArrayAdapter(Activity context, List<TVNews> data, int width) {
        super();
        this.mData = data;
        this.width = width;
        this.context = context;
        inflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        if (v == null) {
            v = inflater.inflate(R.layout.view_news_element, null);
            holder = new ViewHolder();
            holder.previewImageView = (TVArtworkImageView) v.findViewById(R.id.imgNews);
            holder.titleNews = (TextView) v.findViewById(R.id.titleNews);
            holder.dateNews = (TextView) v.findViewById(R.id.dateNews);
            holder.auteurNews = (TextView) v.findViewById(R.id.auteurNews);
            FontManager.getInstance().setFont(holder.titleNews, FontManager.FONT_HELVETICA_NEUE_REGULAR);
            FontManager.getInstance().setFont(holder.dateNews, FontManager.FONT_HELVETICA_NEUE_LIGHT);
            FontManager.getInstance().setFont(holder.auteurNews, FontManager.FONT_HELVETICA_NEUE_LIGHT);
            holder.logoVid = (ImageView) v.findViewById(R.id.logoVid);
            holder.progress = (ProgressBar) v.findViewById(R.id.progressBar);

            // The holder is kept in the tag so that a recycled row skips the lookups above.
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // The video logo shows only for an item with a video, also on a recycled row.
        if (mData.get(position).getEnclosureVid() != null && !"".equalsIgnoreCase(mData.get(position).getEnclosureVid())) {
            holder.logoVid.setVisibility(View.VISIBLE);
        } else {
            holder.logoVid.setVisibility(View.GONE);
        }

        holder.titleNews.setText(mData.get(position).getTitle());
        holder.dateNews.setText(mData.get(position).getPubDate());
        holder.auteurNews.setText(mData.get(position).getCreator());
        FontManager.getInstance().setFont(holder.titleNews, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        FontManager.getInstance().setFont(holder.dateNews, FontManager.FONT_HELVETICA_NEUE_LIGHT);
        FontManager.getInstance().setFont(holder.auteurNews, FontManager.FONT_HELVETICA_NEUE_LIGHT);
        // The spinner is reset on each bind because a recycled row may have hidden it for its
        // previous item.
        holder.progress.setVisibility(View.VISIBLE);
        final ProgressBar progressBar = holder.progress;

        // The listener is replaced on each bind, so only the latest one set on this image view
        // hides the spinner once an image arrives.
        holder.previewImageView.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {

            @Override
            public void onImageUpdated(Bitmap b) {
                progressBar.setVisibility(View.GONE);
            }
        });
        holder.previewImageView.setArtwork(TVArtwork.artwork(mData.get(position).getEnclosureImg(), null), R.drawable.no_data_img);

        // Row height is width * 9 / 16 with integer division, so a width of 720 gives 405.
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, width * 9 / 16));
        return v;
    }

    /**
     * Caches a row's child views. There is one instance per inflated row, reached through that
     * row's tag.
     */
    private class ViewHolder {

        public TVArtworkImageView previewImageView;
        public TextView titleNews;
        public TextView dateNews;
        public TextView auteurNews;
        public ImageView logoVid;
        public ProgressBar progress;

    }
}
