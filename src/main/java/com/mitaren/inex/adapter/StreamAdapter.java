/*
 * Backs a ListView of FeedItem rows using the convertView and holder pattern. getView inflates
 * stream_list_row only when no recycled view is given, stores a StreamViewHolder as its tag, and
 * reuses it afterwards. Each bind writes the category, date, title and install count, and attaches
 * a category click handler that opens CategoryActivity with the item's category id and title. The
 * logo loads through Glide, and both callbacks end the progress indicator.
 */
package com.mitaren.inex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.mitaren.inex.CategoryActivity;
import com.mitaren.inex.R;
import com.mitaren.inex.app.App;
import com.mitaren.inex.model.FeedItem;

import java.util.List;

public class StreamAdapter extends BaseAdapter {
    /**
     * Held by reference; getCount and getView read it directly, so element N is row N.
     */
    private final List<FeedItem> streams;
    private final Activity activity;
    /**
     * Obtained lazily on the first getView from the activity's inflater service.
     */
    private LayoutInflater inflater;

    private ImageLoader imageLoader = App
            .getInstance().getImageLoader();

    public StreamAdapter(Activity activity, List<FeedItem> streams) {
        this.activity = activity;
        this.streams = streams;
    }

    @Override
    public int getCount() {
        return this.streams.size();
    }

    @Override
    public Object getItem(int location) {
        return streams.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it does not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(inflater == null) {
            inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        final StreamViewHolder holder;

        // Views are looked up only for a fresh inflation; recycled views get their holder back
        // from the tag.
        if (convertView == null) {

            if(inflater != null)
                convertView = inflater.inflate(R.layout.stream_list_row, parent, false);

            holder = new StreamViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.item_img);
            holder.category = (TextView) convertView.findViewById(R.id.item_category);
            holder.date = (TextView) convertView.findViewById(R.id.item_date);
            holder.title = (TextView) convertView.findViewById(R.id.item_title);
            holder.installsCount = (TextView) convertView.findViewById(R.id.installs_count);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

            convertView.setTag(holder);

        } else {
            holder = (StreamViewHolder) convertView.getTag();
        }

        if (imageLoader == null) {
            imageLoader = App.getInstance().getImageLoader();
        }

        holder.category.setTag(position);
        holder.date.setTag(position);
        holder.title.setTag(position);
        holder.installsCount.setTag(position);

        final FeedItem item  = streams.get(position);

        holder.category.setText(item.getCategoryTitle());
        holder.date.setText(item.getDate());
        holder.title.setText(item.getTitle());
        // String.valueOf avoids setText(int), which would treat the count as a resource id.
        holder.installsCount.setText(String.valueOf(item.getInstallsCount()));

        // Set again on every bind, replacing the previous listener, so the captured item always
        // matches the row now shown.
        holder.category.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(activity, CategoryActivity.class);
                // The category id and title travel as extras named categoryId and title.
                intent.putExtra("categoryId", item.getCategory());
                intent.putExtra("title", item.getCategoryTitle());
                activity.startActivity(intent);
            }
        });

        final ImageView logo = holder.logo;
        // Final locals so the anonymous Glide listener can capture them.
        final ProgressBar progressBar = holder.progressBar;

        // Glide.with(activity) ties the request to that activity's lifecycle; the listener hides
        // the spinner whether the load succeeds or fails.
        Glide.with(activity).load(item.getLogoUrl())
               .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(
                            GlideDrawable model,
                            String model2,
                            Target<GlideDrawable> target,
                            boolean isFromMemoryCache,
                            boolean isFirstResource
                    ) {
                        progressBar.setVisibility(View.GONE);
                        logo.setVisibility(View.VISIBLE);

                        // False lets Glide set the drawable on the logo view itself.
                        return false;
                    }

                    @Override
                    public boolean onException(
                            Exception e,
                            String model,
                            Target<GlideDrawable> target,
                            boolean isFirstResource
                    ) {
                        progressBar.setVisibility(View.GONE);
                        logo.setVisibility(View.VISIBLE);

                        // False keeps Glide's default failure handling on the target.
                        return false;
                    }
                }).into(holder.logo);

       return convertView;
    }

    /**
     * Static, so it holds no reference to the adapter; it caches the six row views stored as the
     * convertView tag.
     */
    static class StreamViewHolder {
        ImageView logo;
        TextView category;
        TextView date;
        TextView title;
        TextView installsCount;
        ProgressBar progressBar;
    }
}
