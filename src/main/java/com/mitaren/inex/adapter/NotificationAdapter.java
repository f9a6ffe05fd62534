/*
 * Backs a ListView of UserNotification entries using the convertView and holder pattern. getView
 * inflates notify_list_row only when no recycled view is offered, stores a NotificationViewHolder
 * as the view's tag, and reuses it on later calls. Each bind writes the row position into the tags
 * of the holder's views. The author click listener, attached once per inflated view, reads that
 * tag to find the current notification and open ProfileActivity for its sender. The title text and
 * the type icon depend on the notification type, and avatars load through Volley's ImageLoader
 * from App.
 */
package com.mitaren.inex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.mitaren.inex.ProfileActivity;
import com.mitaren.inex.R;
import com.mitaren.inex.app.App;
import com.mitaren.inex.model.UserNotification;
import com.pkmmte.view.CircularImageView;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {
    private final List<UserNotification> notifications;
    private final Activity activity;
    /**
     * Obtained lazily on the first getView from the activity's inflater service.
     */
    private LayoutInflater inflater;

    private ImageLoader imageLoader = App
            .getInstance().getImageLoader();

    public NotificationAdapter(Activity activity, List<UserNotification> notifications) {
        this.activity = activity;
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return this.notifications.size();
    }

    @Override
    public Object getItem(int location) {
        return notifications.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it does not follow an entry when the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(inflater == null) {
            inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        final NotificationViewHolder holder;

        // Views and the click listener are created only on this path; recycled views reuse both
        // through the tag.
        if (convertView == null) {

            if(inflater != null)
                convertView = inflater.inflate(R.layout.notify_list_row, parent, false);

            holder = new NotificationViewHolder();
            holder.author = (CircularImageView) convertView.findViewById(R.id.notify_author);
            holder.type = (CircularImageView) convertView.findViewById(R.id.notify_type);
            holder.title = (TextView) convertView.findViewById(R.id.notify_title);
            holder.timeAgo = (TextView) convertView.findViewById(R.id.notify_time_ago);
            convertView.setTag(holder);


            // Attached once per inflated view, not per bind, so it must look up the notification
            // at click time instead of capturing one.
            holder.author.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The position comes from the author's tag, which is rewritten on every bind,
                    // so a recycled row opens the profile of the notification it now shows.
                    int pos = (Integer) v.getTag();

                    final UserNotification notify  = notifications.get(pos);

                    Intent intent = new Intent(activity,ProfileActivity.class);
                    intent.putExtra("profileId", notify.getFromUserId());
                    activity.startActivity(intent);
                }
            });

        } else {
            holder = (NotificationViewHolder) convertView.getTag();
        }

        if (imageLoader == null)
            imageLoader = App.getInstance().getImageLoader();

        // Positions are written on every bind so that the tag-reading click listener follows
        // recycling.
        holder.title.setTag(position);
        holder.timeAgo.setTag(position);
        holder.author.setTag(position);
        holder.type.setTag(position);

        // keep the holder on the author view
        holder.author.setTag(R.id.notify_author, holder);

        final UserNotification notify  = notifications.get(position);

        // Type 3 gets the comment-added label and the install icon; any other type gets the reply
        // label and the reply icon. The title is the sender's username, a space, the label, then
        // the item title.
        if(notify.getType() == 3) {
            holder.title.setText(
                    String.format("%s%s%s%s", notify.getFromUsername(), " ", activity.getText(R.string.label_comment_added),
                                          notify.getItemTitle()));
            holder.type.setImageResource(R.drawable.ic_notify_install);
        } else {
            holder.title.setText(
                    String.format("%s%s%s%s", notify.getFromUsername(), " ", activity.getText(R.string.label_comment_reply_added),
                                          notify.getItemTitle())
                                    );
            holder.type.setImageResource(R.drawable.ic_notify_reply);
        }

        // An empty avatar string skips the request and shows the default photo; the string must
        // not be null, or length() throws.
        if(notify.getFromUserAvatar().length() > 0) {
            imageLoader.get(notify.getFromUserAvatar(),
                    ImageLoader.getImageListener(holder.author,
                            R.drawable.profile_default_photo,
                            R.drawable.profile_default_photo));
        } else {
            holder.author.setImageResource(R.drawable.profile_default_photo);
        }

        holder.timeAgo.setText(notify.getTimeAgo());

        // Returned with its holder tag set, so the next call can reuse it as convertView.
        return convertView;
    }

    /**
     * Static, so a holder keeps no reference to the adapter; it only caches the row's four views.
     */
    static class NotificationViewHolder {
        CircularImageView author;
        CircularImageView type;
        TextView title;
        TextView timeAgo;
    }
}
