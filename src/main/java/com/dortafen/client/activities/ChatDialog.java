/*
 * Shows the conversation with dispatch and sends new messages. onCreate reuses the notification
 * layout, adds a text field under its content and calls setContent. setContent fetches the whole
 * conversation in a background task and writes it as one text into the order view. Sending goes
 * through RestHandler.sendMessage, whose answer arrives on the UI thread. On success the field is
 * cleared and the conversation is reloaded, so the new message appears as the server stored it.
 */
package com.dortafen.client.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortafen.client.Enums;
import com.dortafen.client.R;
import com.dortafen.client.com.RestHandler;
import com.dortafen.client.objects.SuperActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages with dispatch: the conversation, and a field to write a new message.
 */
public class ChatDialog extends SuperActivity {

	private TextView	tv_conversation;
	private EditText	input;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);
		setTitle("Meddelanden");
		tv_conversation = (TextView) findViewById(R.id.tv_order);
		LinearLayout content = (LinearLayout) findViewById(R.id.content);
		content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		input = new EditText(this);
		input.setHint("Skriv ett meddelande");
		content.addView(input);

		Button send = (Button) findViewById(R.id.b_send);
		send.setText("Skicka");
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});
		setContent(true);
	}

	private void sendMessage() {
		String text = input.getText().toString().trim();
		// Trimming first means a message of only spaces or line breaks counts as empty and never
		// reaches the server.
		if (text.length() == 0) {
			Toast.makeText(this, "Skriv ett meddelande först.", Toast.LENGTH_SHORT).show();
			return;
		}
		RestHandler.sendMessage(text, new RestHandler.OnPostListener() {
			public void onFinish(String result) {
				input.setText("");
				setContent(true);
			}

			public void onError(Exception e, String message) {
				Toast.makeText(ChatDialog.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** Loads the conversation from the server. */
	@Override
	public void setContent(boolean forceRedraw) {
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... args) {
				try {
					JSONArray messages = RestHandler.getConversation();
					StringBuilder text = new StringBuilder();
					for (int i = 0; i < messages.length(); i++) {
						JSONObject m = messages.getJSONObject(i);
						// Entries whose from is "unit" are this device's own; any other value,
						// including a missing one, is shown as dispatch. Example:
						// {"from":"unit","time":"12:03","text":"Klar"} becomes "Du 12:03:", then
						// the text, then a blank line.
						String from = "unit".equals(m.optString("from")) ? "Du" : "Trafikledningen";
						text.append(from).append(" ").append(m.optString("time")).append(":\n")
								.append(m.optString("text")).append("\n\n");
					}
					// An empty array gives a placeholder instead of an empty view. Any failure,
					// network or JSON, gives the error text, so the view is always replaced.
					return messages.length() == 0 ? "Inga meddelanden." : text.toString();
				} catch (Exception e) {
					return "Meddelandena kunde inte hämtas.";
				}
			}

			@Override
			protected void onPostExecute(String conversation) {
				tv_conversation.setText(conversation);
			}
		}.execute();
	}

	@Override
	public void onBackKeyPressed() {
		finish();
	}

	/**
	 * Posted through Notify.post under its own id, so chat and order notifications can be shown
	 * and cancelled separately.
	 */
	public static void displayNotification(Context context) {
		Notify.post(context, Enums.NOTIFICATION_NEW_CHAT, "Nytt meddelande", "Trafikledningen har skickat ett meddelande.");
	}

	public static void cancelNotification(Context context) {
		Notify.manager(context).cancel(Enums.NOTIFICATION_NEW_CHAT);
	}
}
