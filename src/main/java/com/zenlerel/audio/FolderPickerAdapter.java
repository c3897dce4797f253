/*
 * Supplies the rows of a folder-picker dialog: position 0 is a fixed new-folder entry from
 * resources, followed by the given folder names sorted case-insensitively. getLabel maps a
 * position to its text by shifting folder positions down by one, and getItem and getView both use
 * it. The folder passed as current is drawn with a disabled icon and grey text, while the other
 * rows use the primary colour.
 */
package com.zenlerel.audio;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlerel.opus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

// handles presentation of folder list within alert dialog
public class FolderPickerAdapter extends BaseAdapter {
    private ArrayList<String> folders;
    private Context context;
    private LayoutInflater inflater;
    private String currentFolder;

    /**
     * A null set gives only the new-folder row; otherwise the names are copied into a new list and
     * sorted, since a set has no fixed order.
     */
    public FolderPickerAdapter(Context context, Set<String> folderList, String selectedFolder) {
        if (folderList != null) {
            folders = new ArrayList<>(folderList);

            Collections.sort(folders, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return a.compareToIgnoreCase(b);
                }
            });
        } else {
            folders = new ArrayList<>();
        }

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.currentFolder = selectedFolder;
    }

    /**
     * Position 1 gives folders.get(0), as position 0 is the new-folder entry.
     */
    public String getLabel(int position) {
        if (position == 0) {
            return context.getResources().getString(R.string.new_folder_text);
        } else {
            return folders.get(position - 1);
        }
    }

    @Override
    public int getCount() {
        // One extra row for the new-folder entry.
        return folders.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getLabel(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder viewHolder;

        // The holder is created only with a new view; a recycled view brings its own from the tag.
        if (convertView == null) {
            viewHolder = new FolderViewHolder();
            convertView = inflater.inflate(R.layout.row_folder_alert, null);
            viewHolder.icon = convertView.findViewById(R.id.icon_view);
            viewHolder.label = convertView.findViewById(R.id.folder_text_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FolderViewHolder) convertView.getTag();
        }

        // Every branch sets both the icon and the colour, so a recycled row never keeps the look
        // of the row it showed before.
        if (position == 0) {
            viewHolder.icon.setImageResource(R.drawable.ic_new_folder);
            viewHolder.label.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        } else if (getLabel(position).equals(currentFolder)) {
            viewHolder.icon.setImageResource(R.drawable.ic_change_folder_disabled);
            viewHolder.label.setTextColor(ContextCompat.getColor(context, R.color.grey_color));
        } else {
            viewHolder.icon.setImageResource(R.drawable.ic_change_folder);
            viewHolder.label.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }

        viewHolder.label.setText(getLabel(position));

        return convertView;
    }

    private class FolderViewHolder {
        ImageView icon;
        TextView label;
    }

}
