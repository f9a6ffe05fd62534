/*
 * Shows UserProfile rows in a RecyclerView, each with a username, a ratings count, an install-back
 * count and an avatar loaded by Glide. onCreateViewHolder passes to buildViewHolder, which
 * inflates popular_list_row into PopularViewHolder, and onBindViewHolder casts each holder and
 * hands it to bindUser. The users list is kept by reference, so its current size and order decide
 * the rows.
 */
package com.mitaren.inex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.mitaren.inex.R;
import com.mitaren.inex.model.UserProfile;

import java.util.List;

public class PopularAdapter extends RecyclerView.Adapter {
    /**
     * Shared with the caller; element N is bound to row N.
     */
    private final List<UserProfile> users;
    /**
     * Used only to start Glide requests; rows are inflated from the parent's context.
     */
    private final Context context;

    public PopularAdapter(Context context, List<UserProfile> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getItemCount() {
        return this.users.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because buildViewHolder is the only source of holders for this adapter.
        bindUser((PopularViewHolder) viewHolder, position);
    }

    /**
     * Position must be in 0..size-1; text is set at once, while the avatar arrives later through
     * the listener.
     */
    public void bindUser(final PopularViewHolder holder, int position) {

        final UserProfile user = this.users.get(position);

        /* Bind the user data to the holder views to display the information */
        holder.progressBar.setVisibility(View.VISIBLE);
        // Recycled holders may have hidden the spinner after an earlier load, so it is shown again
        // before this one.
        holder.avatar.setVisibility(View.VISIBLE);

        holder.username.setText(user.getUsername());
        // String.valueOf is needed because setText(int) would read the number as a string resource
        // id.
        holder.rating.setText(String.valueOf(user.getRatingsCount()));
        holder.installsCount.setText(String.valueOf(user.getInstallsBackCount()));

        /* Hide the progress bar and show the avatar once loading ends, whether it succeeded or failed */
        final ImageView avatar = holder.avatar;
        // Final locals so the anonymous listener can capture them.
        final ProgressBar progressBar = holder.progressBar;

        // Both callbacks hide the spinner and show the avatar, so a failed URL never leaves the
        // row loading forever.
        Glide.with(context).load(user.getAvatar())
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
                        avatar.setVisibility(View.VISIBLE);

                        // False lets Glide itself place the drawable into the avatar view.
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
                        avatar.setVisibility(View.VISIBLE);

                        // False keeps Glide's default failure handling on the target.
                        return false;
                    }
                }).into(holder.avatar);
    }

    /**
     * Inflated with attachToRoot false because RecyclerView attaches rows itself; viewType is
     * ignored.
     */
    public PopularViewHolder buildViewHolder(final ViewGroup parent, int viewType) {
        // Create a new view
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.popular_list_row, parent, false);

        // Instantiate the view holder
        return new PopularViewHolder(view);
    }

    /**
     * Caches the five row views so binds avoid repeated lookups.
     */
    class PopularViewHolder extends RecyclerView.ViewHolder {
        final TextView username;
        final TextView rating;
        final TextView installsCount;
        final ImageView avatar;
        final ProgressBar progressBar;

        PopularViewHolder(View view) {
            super(view);

            // Binding the layout elements to the new object
            this.username = (TextView) view.findViewById(R.id.user_username);
            this.rating = (TextView) view.findViewById(R.id.user_rating);
            this.installsCount = (TextView) view.findViewById(R.id.user_install_back);
            this.avatar = (ImageView) view.findViewById(R.id.user_avatar);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }
}
