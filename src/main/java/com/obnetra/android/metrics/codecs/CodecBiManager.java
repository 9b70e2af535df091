package com.obnetra.android.metrics.codecs;

import android.content.Context;

import com.obnetra.android.utilities.CollectionUtils;

import java.util.LinkedList;

/**
 * Front end for the codec store; every call goes straight to CodecsDao.
 */
public class CodecBiManager {
	
	private static CodecBiManager instance;
	
	/**
	 * The lazy singleton is not synchronized, so two threads can each create an instance; the
	 * first Context passed is kept for good.
	 */
	public static CodecBiManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new CodecBiManager(ctx);
		}
		return instance;
	}
	
	private CodecsDao dao;
	
	public CodecBiManager(Context ctx) {
		dao = new CodecsDaoImpl(ctx);
	}
	
	/**
	 * Marks a codec as sent in the database
	 */
	public void markAsSent(int refId) {
		dao.markAsSent(refId);
	}
	
	/**
	 * Returns all the codecs which have not been sent yet
	 */
	public LinkedList<CollectionUtils.Pair<String, Integer>> getPendingCodecs() {
		return dao.getPendingCodecs();
	}

	/**
	 * Adds a codec to the db
	 */
	public void addCodec(Codec codec) {
		dao.addCodec(codec);
	}
}
