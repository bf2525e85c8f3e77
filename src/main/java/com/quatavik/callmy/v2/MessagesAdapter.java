/*
 * Feeds a list widget one row per Message, showing the title, the day it was sent and an icon for
 * its type, with unread rows in bold. setData swaps in a new list and tells observers to redraw.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MessagesAdapter extends BaseAdapter {
	private List<Message> mMessages;
	Context context;

	public MessagesAdapter(Context context) {
		this.context = context;
		mMessages = new ArrayList<Message>();
	}

	@Override
	public int getCount() {
		// A null list, which setData(null) would leave behind, counts as empty.
		return mMessages != null ? mMessages.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mMessages.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Here view can be passed as null
		View messageView = inflater.inflate(R.layout.messages_item, null);
		Message message = (Message) getItem(position);

		// Initialize text views
		TextView title = messageView
				.findViewById(R.id.fragment_messages_item_title);
		TextView day = messageView
				.findViewById(R.id.fragment_messages_item_time);
		ImageView typeIcon = messageView
				.findViewById(R.id.fragment_messages_item_image);
		
		Log.i("MessagesAdapter", message.getId() + " " + message.getIsRead());

		// Keep a default title even if it doesn't exist.

		if (message.getTitle() == null) {
			title.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
			title.setText("No Title");
		} else {
			title.setText(message.getTitle());
		}

		day.setText(DateUtils.getDayString(message.getDateSent()));

		// Unread rows turn bold; a missing title keeps its italics by switching to bold italic.
		if (!message.getIsRead()) {
			
			if (message.getTitle() == null) {
				title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC), Typeface.BOLD_ITALIC);
			}
			else {
				title.setTypeface(Typeface.DEFAULT_BOLD);
			}
			
			day.setTypeface(Typeface.DEFAULT_BOLD);
		}

		// Add the correct image for the message type
		// 0 - audio
		// 1 - text
		// 2 - image
		if (message.getType() == 0) {
			typeIcon.setImageResource(R.drawable.ic_mic_black_24dp);
		}

		else if (message.getType() == 1) {
			typeIcon.setImageResource(R.drawable.ic_chat_black_24dp);
		}

		else {
			typeIcon.setImageResource(R.drawable.ic_photo_black_24dp);
		}

		return messageView;
	}

	public void setData(List<Message> messages) {
		// Keeps the caller's list itself, not a copy, so later changes to that list appear after
		// the next notifyDataSetChanged.
		this.mMessages = messages;
		notifyDataSetChanged();
	}
}
