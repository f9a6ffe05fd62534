/*
 * Shows FeedItem rows in a RecyclerView with a title, install count and Glide-loaded logo, plus an
 * install-state icon when an account is signed in. Holders come from buildViewHolder, which
 * inflates item_list_row into ItemViewHolder, and onBindViewHolder hands each one to bindItem.
 * bindItem reads App.getInstance().getAccountId() on every bind. Rows bound after a sign-in or
 * sign-out reflect the new state, while rows already on screen keep the old icon until they are
 * bound again.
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
import com.mitaren.inex.app.App;
import com.mitaren.inex.model.FeedItem;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference; getItemCount and bindItem read it directly, so element N is row N.
     */
    private final List<FeedItem> items;
    private final Context context;

    public ItemAdapter(Context context, List<FeedItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because buildViewHolder is the only source of holders for this adapter.
        bindItem((ItemViewHolder) viewHolder, position);
    }

    /**
     * Position must be in 0..size-1; the logo arrives asynchronously, and the listener restores
     * the visibility of the logo and the progress bar.
     */
    public void bindItem(final ItemViewHolder holder, int position) {

        final FeedItem item = this.items.get(position);

        /* Bind the item data to the holder views to display the information */
        holder.progressBar.setVisibility(View.VISIBLE);
        // Holders are recycled, so the spinner is shown again before the new load; a holder whose
        // earlier load had finished would otherwise show no progress.
        holder.logo.setVisibility(View.VISIBLE);

        holder.title.setText(item.getTitle());
        // String.valueOf avoids setText(int), which would treat the count as a resource id.
        holder.installsCount.setText(String.valueOf(item.getInstallsCount()));

        /* Hide the progress bar and show the logo once loading ends, whether it succeeded or failed */
        final ImageView logo = holder.logo;
        final ProgressBar progressBar = holder.progressBar;

        // The placeholder fills the logo until the load finishes; both callbacks hide the progress
        // bar, so a failed URL leaves no spinner.
        Glide.with(context).load(item.getLogoUrl())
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

                        // False lets Glide put the drawable into the logo view itself.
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
                }).placeholder(R.drawable.app_default_photo).into(holder.logo);

        // An account id of 0 counts as signed out, and then the icon is hidden rather than left
        // empty.
        if(App.getInstance().getAccountId() != 0) {
            holder.installedIcon.setVisibility(View.VISIBLE);
            // Cleared first because the holder may be recycled. An item with both flags false,
            // bound into a holder that last showed the installed icon, would otherwise keep that
            // icon.
            holder.installedIcon.setImageDrawable(null);

            // Installed wins over can-install. If neither holds, the icon stays empty.
            if(item.getFromUserInstalledItem()) {
                holder.installedIcon.setImageResource(R.drawable.ic_item_installed);
            } else if(item.getFromUserToUserCanInstall()) {
                holder.installedIcon.setImageResource(R.drawable.ic_item_not_installed);
            }
        } else {
            holder.installedIcon.setVisibility(View.GONE);
        }
    }

    /**
     * attachToRoot is false since RecyclerView adds the row; viewType is unused as there is one
     * layout.
     */
    public ItemViewHolder buildViewHolder(final ViewGroup parent, int viewType) {
        // Create a new view
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_row, parent, false);

        // Instantiate the view holder
        return new ItemViewHolder(view);
    }

    /**
     * Caches the row's views; installedIcon is shown or hidden per bind, depending on the account
     * state.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final ImageView installedIcon;
        final TextView title;
        final TextView installsCount;
        final ProgressBar progressBar;

        ItemViewHolder(View view) {
            super(view);

            // Binding the layout elements to the new object
            this.logo = (ImageView) view.findViewById(R.id.stream_logo_url);
            this.title = (TextView) view.findViewById(R.id.stream_title);
            this.installsCount = (TextView) view.findViewById(R.id.stream_installs_count);
            this.installedIcon = (ImageView) view.findViewById(R.id.stream_icon_installed);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }
}
