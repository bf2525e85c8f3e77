/*
 * Backs a list of the groups the user follows, split into private and public sections. setData
 * turns the incoming groups into a flat row list of optional headers and group rows, and getView
 * inflates a header or a group row for each position, bolding groups with unread messages.
 * removeItem starts a LeaveGroupTask, and the row leaves the list only when that task reports
 * success through onLeaveGroupSuccess, which also tells the hosting context through
 * GroupsAdapterCallbacks. A failed leave shows an alert and keeps the row.
 */
package com.quatavik.callmy.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GroupsAdapter extends BaseAdapter implements LeaveGroupTaskCallbacks {

    private final Context mContext;
    /**
     * Header and group rows in display order, replaced as a whole by
     * processFollowingsIntoSections. Positions passed to getItem, getItemId and getView index
     * straight into it, and it starts empty, so the count is 0 until setData runs.
     */
    private List<GroupRowItem> mGroupRowItems;
    private LeaveGroupTask leaveGroupTask;

    public GroupsAdapter(Context context) {
        mContext = context;
        mGroupRowItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mGroupRowItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mGroupRowItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mGroupRowItems.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupRowItem item = (GroupRowItem)getItem(position);
        View rowView;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Header rows only supply a title; group rows supply a Group whose names and unread count
        // fill the item layout.
        if (item.getIsHeader()) {
            // get header layout
            rowView = inflater.inflate(R.layout.groups_header, null);

            TextView headerTitle = rowView.findViewById(R.id.fragment_followings_header_title);
            headerTitle.setText(item.getHeaderValue());

        } else {
            rowView = inflater.inflate(R.layout.groups_item, null);
            Group group = item.getGroup();

            TextView name = rowView.findViewById(R.id.fragment_followings_item_friendly_name);
            name.setText(group.getFriendlyName());

            TextView id = rowView.findViewById(R.id.fragment_followings_item_name);
            id.setText(group.getName());

            TextView unreadMessageCount = rowView.findViewById(R.id.fragment_followings_item_unread_message_count);

            // A count of zero or below shows blank text. Bold is applied only in the other branch,
            // and each call inflates a new row with the layout's default typeface, so rows without
            // unread messages need no reset.
            if (group.getUnreadMessageCount() <= 0) {
                // clear the number of messages
                unreadMessageCount.setText("");

            } else {
                // show number of messages
                unreadMessageCount.setText(Integer.toString(group.getUnreadMessageCount()));

                // make text bold
                name.setTypeface(Typeface.DEFAULT_BOLD);
                id.setTypeface(Typeface.DEFAULT_BOLD);
                unreadMessageCount.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }

        return rowView;
    } 

    /**
     * Nothing is removed here: the row stays until LeaveGroupTask calls back onLeaveGroupSuccess
     * with this same Group instance. Each call creates and starts a new task.
     */
    public void removeItem(Group group) {
        // remove mGroup via the API
        leaveGroupTask = new LeaveGroupTask(mContext, group, this);
        leaveGroupTask.execute();
    }

    
    /**
     * Private groups come first, then public, each keeping its input order. Headers appear only
     * when both sections have groups. For example, 2 private and 3 public give 7 rows (header, 2
     * groups, header, 3 groups); 0 private and 3 public give 3 rows and no header; an empty input
     * gives no rows.
     */
    private void processFollowingsIntoSections(List<Group> groups) {

        mGroupRowItems = new ArrayList<>();

        List<Group> localPrivateGroups = new ArrayList<>();
        List<Group> localPublicGroups = new ArrayList<>();

        // iterate over the groups and sort them into public and private
        for (Group group : groups) {
            if (group.getIsPrivate()) {
                localPrivateGroups.add(group);
            } else {
                localPublicGroups.add(group);
            }
        }

        if (localPrivateGroups.size() > 0) {
            // private groups
            if (localPublicGroups.size() > 0) {
                // only add header if there are sections to split the groups into
                mGroupRowItems.add(new GroupRowItem("Private Followings"));
            }

            for (Group group : localPrivateGroups) {
                mGroupRowItems.add(new GroupRowItem(group));
            }
        }

        if (localPublicGroups.size() > 0) {
            // public groups

            if (localPrivateGroups.size() > 0) {
                // only add header if there are sections to split the groups into
                mGroupRowItems.add(new GroupRowItem("Public Followings"));
            }

            for (Group group : localPublicGroups) {
                mGroupRowItems.add(new GroupRowItem(group));
            }
        }
    }

    // region LeaveGroupTaskCallbacks implementation

    @Override
    public void onLeaveGroupSuccess(Group group) {
        // find mGroup in the list and remove
        int groupIndexFound = -1;
        // Matches by reference, so only the exact Group object handed to removeItem is found; a
        // list rebuilt by setData with new Group objects while the request ran leaves nothing to
        // remove.
        for (GroupRowItem item : mGroupRowItems) {
            if (item.getGroup() == group) {
                groupIndexFound = mGroupRowItems.indexOf(item);
                break;
            }
        }

        // Whether or not a row was removed, the context is then cast to GroupsAdapterCallbacks, so
        // it must implement that interface or a ClassCastException is thrown.
        if (groupIndexFound >= 0) {
            mGroupRowItems.remove(groupIndexFound);
        }

        // tell the main activity that the mGroup was successfully deleted
        ((GroupsAdapterCallbacks) mContext).onLeftGroup();
        // update the UI
        notifyDataSetChanged();
    }

    @Override
    public void onLeaveGroupFailure(String msg) {
        // The alert text is fixed and the msg argument is not shown; the OK button only closes the
        // dialog.
        new AlertDialog.Builder(mContext)
                .setTitle("Unable to leave mGroup")
                .setMessage("Please check you are connected to the internet and try again")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                }).create().show();
    }

    // endregion

    public void setData(List<Group> groups) {
        // The rows are rebuilt before notifyDataSetChanged so the list redraws from the new
        // sections.
        processFollowingsIntoSections(groups);
        notifyDataSetChanged();
    }
}
