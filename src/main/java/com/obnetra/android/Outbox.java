package com.obnetra.android;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetra.android.database.DB;
import com.obnetra.android.database.Message;
import com.obnetra.android.ui.controls.NewVideoMessageButton;
import com.obnetra.android.ui.dialogs.aspect.QikListActivity;
import com.obnetra.android.utilities.QikUtil;

import java.util.Date;

/**
 * "outbox" tab of VideoMail: the video messages this user sent (DB Outbox table), each shown as
 * sending until its stream is fully uploaded. Opening one plays the local file.
 */
public class Outbox extends QikListActivity {
	private static final int CONTEXT_PLAY = Menu.FIRST;
	private static final int CONTEXT_DELETE = Menu.FIRST + 1;

	private Inbox.MessageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox);
		((TextView) findViewById(android.R.id.empty)).setText(R.string.outbox_empty_text);

		adapter = new Inbox.MessageAdapter(this) {
			@Override
			void bind(View view, Message message) {
				((TextView) view.findViewById(R.id.message_author)).setText(getContext().getString(R.string.outbox_recipient_prefix) + message.recipientName);
				// The same progress FileInfo uses: 100 once no packet is left and the stream has a uuid.
				int progress = DB.getInstance().getStreamUploadingStatus(message.streamId).second();
				((TextView) view.findViewById(R.id.message_status)).setText(progress >= 100 ? R.string.outbox_state_sent : R.string.outbox_state_sending);
				view.findViewById(R.id.message_status).setVisibility(View.VISIBLE);
				view.findViewById(R.id.message_location).setVisibility(View.GONE);
				view.findViewById(R.id.new_indicator).setVisibility(View.GONE);
			}
		};
		setListAdapter(adapter);
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadMessages();
	}

	private void loadMessages() {
		adapter.clear();
		Message[] messages = DB.getInstance().getOutboxMessages();
		// getOutboxMessages returns null when the Outbox table has no rows.
		if (messages != null) {
			for (Message message : messages) {
				adapter.add(message);
			}
		}
	}

	public void onCapabilitiesUpdate() {
		((NewVideoMessageButton) findViewById(R.id.new_vmail_btn)).updateButton();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		QikUtil.playVideoFile(this, adapter.getItem(position).streamFile);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.outbox_context_title);
		menu.add(0, CONTEXT_PLAY, 0, R.string.outbox_context_play);
		menu.add(0, CONTEXT_DELETE, 0, R.string.outbox_context_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Message message = adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		switch (item.getItemId()) {
			case CONTEXT_PLAY:
				QikUtil.playVideoFile(this, message.streamFile);
				return true;
			case CONTEXT_DELETE:
				DB.getInstance().deleteMessageFromOutbox(message.streamId, message.recipientName, message.date);
				loadMessages();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

}
