/*
 * Drives a navigation drawer list whose position 0 is a header and whose positions 1..n show
 * titles[i-1] with icons entry i-1. getItemCount adds one for the header, getItemViewType gives 0
 * for the header and 1 otherwise, and buildViewHolder inflates the matching layout. NavViewHolder
 * looks up only that layout's views. bindRow fills the header from App's account id, username and
 * photo URL through Volley's ImageLoader. It fills ordinary rows with a title, an icon and, at
 * positions 4 and 5, a counter read from App.
 */
package com.mitaren.inex.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.mitaren.inex.R;
import com.mitaren.inex.app.App;
import com.pkmmte.view.CircularImageView;

public class NavigationAdapter extends RecyclerView.Adapter {
    /**
     * With n titles the list has n+1 rows; a title's row position is its index plus one.
     */
    private final String[] titles;
    /**
     * Holds drawable resource ids aligned by index with titles.
     */
    private final TypedArray icons;
    private final Context context;

    /**
     * Taken from App at construction, and taken again in bindRow if it was still null.
     */
    private ImageLoader imageLoader = App
            .getInstance().getImageLoader();

    public NavigationAdapter(String[] titles, TypedArray icons, Context context) {
        this.titles = titles;
        this.icons = icons;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // The extra row is the header: 5 titles give 6 rows, positions 0..5.
        return this.titles.length +1 ;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 marks the header and 1 a normal row; buildViewHolder and the NavViewHolder constructor
        // branch on these same values.
        if(position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Header and row holders share the NavViewHolder class, so this one cast covers both view
        // types.
        bindRow((NavViewHolder) holder, position);
    }

    public void bindRow(final NavViewHolder holder, int position) {

        if (imageLoader == null)
            imageLoader = App.getInstance().getImageLoader();

        // Normal rows read title and icon at position-1: position 3 uses titles[2] and icons entry
        // 2.
        if(position != 0) { // to handle the drawer header view

            switch(position) {

                // The counter starts hidden and is shown only for a positive count, so a recycled
                // holder never keeps another row's number.
                case 5:
                    holder.counter.setVisibility(View.GONE);

                    if(App.getInstance().getNotificationsCount() > 0) {
                        // The empty-string concatenation turns the count into text, avoiding
                        // setText(int) treating it as a resource id.
                        holder.counter.setText("" +
                                App.getInstance().getNotificationsCount());
                        holder.counter.setVisibility(View.VISIBLE);
                    }
                    holder.title.setText(this.titles[position-1]);
                    break;
                // The same pattern as position 5, but the count shown is the unread count.
                case 4:
                    holder.counter.setVisibility(View.GONE);

                    if(App.getInstance().getUnreadCount() > 0) {
                        holder.counter.setText("" +
                                App.getInstance().getUnreadCount());
                        holder.counter.setVisibility(View.VISIBLE);
                    }
                    holder.title.setText(this.titles[position-1]);
                    break;
                default :
                    holder.counter.setVisibility(View.GONE);
                    holder.title.setText(this.titles[position-1]);
                    break;
            }

            // The -1 passed to getResourceId is the value it returns when the entry holds no
            // resource.
            holder.icon.setImageResource(this.icons.getResourceId(position-1, -1));

        } else {

            // A non-zero account id means signed in: the photo and the "@"-prefixed username are
            // shown over a dimmed cover.
            if(App.getInstance().getAccountId() != 0) {

                holder.userPhoto.setVisibility(View.VISIBLE);
                holder.userName.setVisibility(View.VISIBLE);

                holder.userName.setText(
                        String.format("%s%s", context.getString(R.string.at_sign), App.getInstance().getAccountUsername())
                );

                // A null or empty URL skips the network request and shows the default photo
                // directly.
                if(App.getInstance().getPhotoUrl() != null &&
                        App.getInstance().getPhotoUrl().length() > 0) {

                    // The listener shows the default photo while loading and again if the request
                    // fails.
                    imageLoader.get(App.getInstance()
                                    .getPhotoUrl(), ImageLoader
                            .getImageListener(holder.userPhoto,
                                    R.drawable.profile_default_photo,
                                    R.drawable.profile_default_photo));

                } else {
                    holder.userPhoto.setImageResource(R.drawable.profile_default_photo);
                }
                holder.userCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The alpha range is 0..255, so 155 leaves the cover at about 61% opacity.
                holder.userCover.setImageAlpha(155);

            } else {

                // When signed out, the header shows the logo scaled to fit inside and hides the
                // photo and name.
                holder.userCover.setImageResource(R.drawable.header_logo);
                holder.userCover.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.userCover.setVisibility(View.VISIBLE);

                holder.userPhoto.setVisibility(View.GONE);
                holder.userName.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns null for any viewType other than 0 or 1; getItemViewType produces only those two.
     */
    public NavViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        NavViewHolder viewHolder = null;

        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );

        if(viewType == 1) {

            final View view = inflater.inflate(
                    R.layout.nav_drawer_row,
                    parent,
                    false);

            // create a new view holder
            viewHolder = new NavViewHolder(view, viewType, context);

        } else if(viewType == 0) {

            final View view = inflater.inflate(
                    R.layout.header_navigation_drawer,
                    parent,
                    false);

            // create a new view holder
            viewHolder = new NavViewHolder(view, viewType, context);
        }
        return viewHolder;
    }

    /**
     * Fields are not final because each holder fills only its own layout's views; in a header
     * holder, title, counter and icon stay null.
     */
    class NavViewHolder extends RecyclerView.ViewHolder {
        final Context context;
        ImageView icon;
        CircularImageView userPhoto;
        ImageView userCover;
        TextView title, counter, userName;

        NavViewHolder(View view, int viewType, Context context) {
            super(view);

            this.context = context;

            if(viewType == 1) {

                this.counter = (TextView) view.findViewById(R.id.nav_Counter);
                this.title = (TextView) view.findViewById(R.id.nav_title);
                this.icon = (ImageView) view.findViewById(R.id.nav_icon);

            } else {

                this.userPhoto = (CircularImageView) view.findViewById(R.id.user_photo);
                this.userCover = (ImageView) view.findViewById(R.id.user_cover);
                this.userName = (TextView) view.findViewById(R.id.user_name);
            }
        }
    }
}
