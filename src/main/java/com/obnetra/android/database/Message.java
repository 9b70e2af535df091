package com.obnetra.android.database;

/**
 * Row of the messages list, incoming or outgoing, linked to a stream by uuid and id.
 */
public class Message {
	public String streamUuid;
	/* people mentioned on message.
	 * They are displayed when too many people on screen
	 */
	public String recipientName;
	public String title;
	public String sender;
	public long date;
	public String location;
	public String streamFile;
	public int streamId;
	public int messageId; //db messageid
	public int isUnread;
	public long lastUpdateTime; // last message update time, for both incoming and outgoing
	
	public String vodUrl; // url of video if any
	public String sharingLink; // sharing link
	
	@Override
	public String toString(){
		// Returns a constant and carries no field values.
		return "Message";
	}

	// Message Type
	public static final int INCOMING_MESSAGE = 1;
	public static final int OUTGOING_MESSAGE = 2;
	
	public Message(){}
	public Message(String uuid, String _title, String _sender) {
		this.streamUuid = uuid;
		this.title = _title;
		this.sender = _sender;
	}
	
}
