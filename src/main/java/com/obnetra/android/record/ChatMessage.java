/*
 * Pairs an author string with message text in package-visible fields.
 */
package com.obnetra.android.record;

public class ChatMessage {
	public ChatMessage(String author, String text) {
		this.author = author;
		this.text = text;
	}
	String author;
	String text;
}
