/*
 * Shows a list of AppInfo entries in a RecyclerView, each row with the app's name and icon.
 * Tapping a row opens the entry's appLink through an ACTION_VIEW intent. onCreateViewHolder and
 * onBindViewHolder hand off to inflateViewHolder and bindItem. The list given to the constructor
 * is read directly, so rows show whatever that list holds when they bind.
 */
package com.zenlerel.audio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenlerel.opus.R;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter {
    private List<AppInfo> items;
    private Context context;

    public AppListAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        items = apps;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder is the only place this adapter creates holders.
        bindItem((AppViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView thumbnailView;
        public ImageView overflowView;

        public AppViewHolder(View view) {
            super(view);
            titleView      = view.findViewById(R.id.title);
            thumbnailView  = view.findViewById(R.id.thumbnail);
            overflowView   = view.findViewById(R.id.overflow);
        }
    }

    public AppViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself; the parent is
        // passed only so layout_app's layout params are applied.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_app, parent, false);
        return new AppViewHolder(itemView);
    }

    public void bindItem(final AppViewHolder holder, int position) {
        final AppInfo info = items.get(position);
        holder.titleView.setText(info.appName);

        Glide.with(this.context)
            .load(info.icon)
            .into(holder.thumbnailView);

        // Tapping the item opens the app link
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(info.appLink));

                context.startActivity(intent);
            }
        });
    }
}
