/*
 * Shows one RecyclerView row per Category from the list given at construction, each with a title,
 * an item count and a thumbnail loaded by Glide. onCreateViewHolder passes to buildViewHolder,
 * which inflates category_list_row and looks up its four child views once in CategoryViewHolder.
 * onBindViewHolder casts the recycled holder back and hands it to bindCategory, which fills it
 * from the category at that position. The list is kept by reference, so the caller's later changes
 * to it show up in getItemCount and in later binds.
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
import com.mitaren.inex.model.Category;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference from the constructor; its size and order decide the rows, and position N
     * binds element N.
     */
    private final List<Category> categories;
    /**
     * Used only to start Glide requests; row views are inflated from the parent's context instead.
     */
    private final Context context;

    public CategoryAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder returns only CategoryViewHolder; a second
        // holder type would need a check here.
        bindCategory((CategoryViewHolder) viewHolder, position);
    }

    /**
     * Position must be in 0..size-1, or the list lookup throws; the thumbnail load it starts
     * finishes later, through the listener.
     */
    public void bindCategory(final CategoryViewHolder holder, int position) {

        final Category category = this.categories.get(position);

        /* Bind the category data to the holder views to display the information */
        holder.title.setText(category.getTitle());
        // String.valueOf turns the count into text, because TextView.setText(int) would read a
        // bare int as a string resource id.
        holder.itemsCount.setText(String.valueOf(category.getItemsCount()));

        /* Hide the progress bar and show the thumbnail once loading ends, whether it succeeded or failed */
        final ImageView thumbnail = holder.thumbnail;
        // Copied into final locals so the anonymous listener below can capture them.
        final ProgressBar progressBar = holder.progressBar;

        // The placeholder shows in the thumbnail while the URL loads; the listener then hides the
        // progress bar on either outcome.
        Glide.with(context).load(category.getThumbnailUrl())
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
                        thumbnail.setVisibility(View.VISIBLE);

                        // Returning false lets Glide still set the loaded drawable on the target;
                        // true would mean the listener had done that itself.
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
                        thumbnail.setVisibility(View.VISIBLE);

                        // False keeps Glide's own failure handling on the target, so the
                        // placeholder stays in view after an error.
                        return false;
                    }
                }).placeholder(R.drawable.app_default_photo).into(holder.thumbnail);
    }

    /**
     * Inflated with attachToRoot false because RecyclerView attaches the row itself; viewType is
     * ignored as there is one row layout.
     */
    public CategoryViewHolder buildViewHolder(final ViewGroup parent, int viewType) {
        // Create a new view
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_list_row, parent, false);

        // Instantiate the view holder
        return new CategoryViewHolder(view);
    }

    /**
     * Caches the row's child views so each bind avoids repeated findViewById calls.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView itemsCount;
        final ImageView thumbnail;
        final ProgressBar progressBar;

        CategoryViewHolder(View view) {
            super(view);

            // Binding the layout elements to the new object
            this.thumbnail = (ImageView) view.findViewById(R.id.category_thumbnail);
            this.title = (TextView) view.findViewById(R.id.category_title);
            this.itemsCount = (TextView) view.findViewById(R.id.category_itemsCount);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }
}
