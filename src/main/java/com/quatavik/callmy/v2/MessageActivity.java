/*
 * Base screen for showing a single message: subclasses implement LoadMessage to render mMessage
 * and call configureForMessage to obtain it. The message either arrives ready-made as a Parcelable
 * intent extra or is fetched from a URL by LoadMessageDetailsTask, whose started, success and
 * failure callbacks drive a shared ProgressDialog before LoadMessage runs. After that,
 * markMessageAsRead and updateActionButton start the read-status and acknowledgement tasks, and
 * their callbacks update the local flags so the floating respond button is shown or hidden again.
 */
package com.quatavik.callmy.v2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public abstract class MessageActivity extends AppCompatActivity implements
		UpdateMessageStatusTaskCallbacks, AcknowledgeMessageTaskCallbacks,
		LoadMessageDetailsTaskCallbacks {
		protected Message mMessage;
		protected Group mGroup;
		/**
		 * Created in onCreate and reused for every loading state; onPause dismisses it so it does
		 * not outlive the visible window.
		 */
		protected ProgressDialog mDialog;
		protected UpdateMessageStatusTask readMessageTask;
		protected AcknowledgeMessageTask acknowledgeMessageTask;
		private LoadMessageDetailsTask mLoadMessageDetailsTask;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Configure DateUtils with this activity's context
			DateUtils.setContext(this);
			
			// Configure action bar (toolbar in AppCompat land)
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
			    actionBar.setBackgroundDrawable(
			    		new ColorDrawable(getResources().getColor(R.color.primary, null)));
			    actionBar.setDisplayHomeAsUpEnabled(true);
			    actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
				actionBar.setTitle("Message");
			}
			
			// Configure dialog
			mDialog = new ProgressDialog(this);
		}

		/**
		 * Called once mMessage is set, either straight from the intent or after a successful
		 * details load; implementations render the message.
		 */
		protected abstract void LoadMessage();

		/**
		 * A messageDetailsUrl extra takes precedence: the message is fetched asynchronously and
		 * mMessage is only assigned in onLoadMessageDetailsSuccess. Without that extra, the
		 * message and group come from the messageToOpen and group extras and LoadMessage runs at
		 * once. The Retry button in the failure dialog calls this method again, which repeats the
		 * same choice.
		 */
		protected void configureForMessage() {
			String messageDetailsUrl = getIntent().getStringExtra(
					"messageDetailsUrl");
			if (messageDetailsUrl != null) {
				mLoadMessageDetailsTask = new LoadMessageDetailsTask(this,
						messageDetailsUrl);
				mLoadMessageDetailsTask.execute();
			} else {
				mMessage = getIntent().getParcelableExtra("messageToOpen");
				mGroup = getIntent().getParcelableExtra("group");
				LoadMessage();
			}
		}

		protected void setMessageTitle() {
			// Set the toolbar title
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null && mMessage != null) {
				actionBar.setTitle(mMessage.getTitle());
				if (mMessage.getDateSent() != null) {
					actionBar.setSubtitle(DateUtils.getLongString(mMessage
							.getDateSent()));
				}
			}
		}

		@Override
		protected void onPause() {
			super.onPause();
			mDialog.dismiss();
		}

		/**
		 * Looks the button up each time and does nothing in layouts that lack it. Visibility
		 * follows getDoesRequireResponse; on click, getRequireAcknowledgement alone decides
		 * between sending an acknowledgement and opening ResponseActivity for a result.
		 */
		protected void updateActionButton() {
			// respond button
			FloatingActionButton btnRespond = findViewById(R.id.text_message_respond_fab);
			if (btnRespond == null) {
				return;
			}
			if (mMessage.getDoesRequireResponse()) {
				btnRespond.show();
				btnRespond.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mMessage.getRequireAcknowledgement()) {
							acknowledgeMessageTask = new AcknowledgeMessageTask(
									MessageActivity.this, mMessage);
							acknowledgeMessageTask.execute();
						} else {
							Intent intent = new Intent(MessageActivity.this,
									ResponseActivity.class);
							intent.putExtra("mMessage", mMessage);
							startActivityForResult(intent, 1);
						}
					}
				});
			} else {
				btnRespond.hide();
			}
		}

		/**
		 * An already-read message only closes the progress dialog; otherwise
		 * UpdateMessageStatusTask reports back through the status callbacks, and only success sets
		 * isRead locally.
		 */
		protected void markMessageAsRead() {
			if (mMessage.getIsRead()) {
				mDialog.dismiss();
			} else {
				// Create the read message task passing in the message
				readMessageTask = new UpdateMessageStatusTask(this, this);
				readMessageTask.execute(mMessage);
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow and the back button both return RESULT_OK with the launching
				// intent, so the caller gets the same result however the screen is left.
				setResult(RESULT_OK, getIntent());
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		}

		@Override
		public void onBackPressed() {
			setResult(RESULT_OK, getIntent());
			super.onBackPressed();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			// Any RESULT_OK marks the message as responded, whatever the requestCode; the button
			// is refreshed either way so it hides once nothing is pending.
			if (resultCode == RESULT_OK) {
				mMessage.setHasResponded(true);
			}

			updateActionButton();
		}

		@Override
		public void onAcknowledgeMessageSuccess() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("Acknowledgment sent")
					.setMessage(
							"You have successfully acknowledged this message")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// hasAcknowledged is set only when the user taps OK.
									mMessage.setHasAcknowledged(true);
									updateActionButton();
								}
							});
			// Callbacks can arrive after the activity is destroyed, when no dialog can be attached
			// to its window, so the dialog is shown only while the activity is alive.
			if (!isDestroyed()) {
				builder.create().show();
			}
		}

		@Override
		public void onAcknowledgeMessageFailure(String reason) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("Unable to confirm mMessage").setMessage(reason)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			if (!isDestroyed()) {
				builder.create().show();
			}
		}
		
		@Override
		public void onUpdateMessageStatusSuccess() {
			mDialog.dismiss();
			mMessage.setIsRead(true);
		}

		@Override
		public void onUpdateMessageStatusFailure() {
			mDialog.dismiss();
		}
		
		@Override
		public void onLoadMessageDetailsStarted() {
			if (!isDestroyed()) {
				mDialog.setTitle("Message");
				mDialog.setMessage("Loading message...");
				mDialog.show();
			}
		}

		@Override
		public void onLoadMessageDetailsSuccess(Message message) {
			mMessage = message;
			// Hidden rather than dismissed; the toolbar title is set before LoadMessage renders
			// the body.
			mDialog.hide();
			setMessageTitle();
			LoadMessage();
		}

		@Override
		public void onLoadMessageDetailsFailure(String errorMessage) {
			if (!isDestroyed()) {
				mDialog.dismiss();
				// Posting through runOnUiThread builds the alert on the main thread whichever
				// thread delivers this callback. Retry re-runs configureForMessage, which reads
				// the intent again and fetches again; Cancel closes the screen.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(MessageActivity.this)
								.setTitle("Cannot load messages")
								.setMessage(
										"Failed to load this message. Please ensure you are connected to the internet and try again.")
								.setPositiveButton("Retry",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												configureForMessage();
											}
										})
								.setNegativeButton(android.R.string.cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										}).create().show();
					}
				});
			}
		}
}
