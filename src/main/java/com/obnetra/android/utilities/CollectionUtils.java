/*
 * Small helpers for building lists, maps and sets, composing single-argument functions, walking
 * database cursors and joining values into strings. Function objects chain with then or chain.
 * mapCursor and doMap apply a function or procedure to every row of a cursor. mapCursor leaves the
 * cursor open, while doMap always closes it.
 */
package com.obnetra.android.utilities;

import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import junit.framework.Assert;

public class CollectionUtils {

	public static abstract class Procedure<T> {
		public abstract void apply(T o);
		/**
		 * Called once by doMap after the last row; does nothing unless overridden.
		 */
		public void postProcess() {
		}
	}

	public static abstract class Function<A, B> {
		public abstract B apply(A a);

		public <C> Function<A, C> then(final Function<B, C> fun) {
			return chain(Function.this, fun);
		}
	}

	public static abstract class Filter<T> extends Function<List<T>, List<T>> {
		public abstract List<T> apply(List<T> l);

	}

	public final static String[] EMPTY_STRING_ARRAY = new String[0];

	public static <T> T[] array(T... objects) {
		return objects;
	}

	public static <T> ArrayList<T> newList() {
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> newList(T... objects) {
		ArrayList<T> list = new ArrayList<T>(objects.length);
		Collections.addAll(list, objects);
		return list;
	}

	public static <T1, T2> HashMap<T1, T2> newMap() {
		return new HashMap<T1, T2>();
	}

	/**
	 * Arguments are read as key, value, key, value. With an odd count the last one is dropped, so
	 * (a, 1, b) gives {a=1}, and later duplicate keys overwrite earlier ones.
	 */
	@SuppressWarnings("unchecked")
	public static <T> HashMap<T, T> newMap(T... objects) {
		HashMap<T, T> map = new HashMap<T, T>();
		for (int i = 0; i < objects.length / 2; i++) {
			map.put(objects[i * 2], objects[i * 2 + 1]);
		}
		return map;
	}

	public static <T> HashSet<T> newSet() {
		return new HashSet<T>();
	}
	
	public static <T, R> Function<List<T>, List<R>> map(final Function<T, R> fun) {
		return new Function<List<T>, List<R>>() {
			@Override
			public List<R> apply(List<T> list) {
				List<R> dst = newList();
				for (T o : list) {
					dst.add(fun.apply(o));
				}
				return dst;
			}
		};
	}
	

	/**
	 * Returns the filter itself, typed as a plain list function so it can be chained.
	 */
	public static <T> Function<List<T>, List<T>> filter(final Filter<T> filter) {
		return filter;
	}

	public static <R> Function<Cursor, List<R>> mapCursor(final Function<Cursor, R> function) {
		return new Function<Cursor,List<R>>() {
			@Override
			public List<R> apply(Cursor cursor) {
				List<R> result = newList();
				// A null, closed or empty cursor yields an empty list, and the cursor is not
				// closed here.
				if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				    do {
						R r = function.apply(cursor);
						result.add(r);
				    } while (cursor.moveToNext());
				}
				return result;
			}
		};
	}
	
	public static void doMap(final Procedure<Cursor> procedure, final Cursor cursor) {
		// Fails with an assertion error if the cursor is null or already closed.
		Assert.assertFalse(cursor == null || cursor.isClosed());
		try {
			if (cursor.moveToFirst()) {
				do {
					procedure.apply(cursor);
				} while (cursor.moveToNext());
			}
			procedure.postProcess();
		} catch (Throwable th) {
			QLog.e("CollectionUtils", "Unhandled exception", th);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	public static <T> String str(String delimiter, Collection<T> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null && delimiter != null && !list.isEmpty()) {
			for (T o : list) {
				sb.append(o);
				sb.append(delimiter);
			}
			// Every element is followed by the delimiter, so the trailing one is removed: [1, 2,
			// 3] with ", " gives "1, 2, 3". A null or empty list, or a null delimiter, gives an
			// empty string.
			sb.delete(sb.length() - delimiter.length(), sb.length());
		}
		return sb.toString();
	}

	public static <T> T first(ArrayList<T> list) {
		return (list != null && list.size() > 0) ? list.get(0) : null;
	}
	
	public static <T> T last(ArrayList<T> list) {
		return (list != null && list.size() > 0) ? list.get(list.size() - 1) : null;
	}
	
	/**
	 * Applies fun1 first and passes its result to fun2.
	 */
	public static <A, B, C> Function<A, C> chain(final Function<A, B> fun1, final Function<B, C> fun2) {
		return new Function<A, C>() {
			public C apply(A o) {
				return fun2.apply(fun1.apply(o));
			}
		};
	}
	
	public static class Pair<A, B> implements Serializable {
		private static final long serialVersionUID = 9098562858338002398L;
		private A first;
		private B second;
		
		public Pair(A first, B second) {
			this.first = first;
			this.second = second;
		}
		
		public A first() { return first;}
		
		public B second() { return second;}
	}
	
	public static <A, B> Pair<A, B> pair(final A first, final B second) {
		return new Pair<A, B>(first, second);
	}
	
	public static class StringPair extends Pair<String, String> implements Serializable {
		private static final long serialVersionUID = -7118346745710516953L;
		
		public StringPair(String first, String second) {
			super(first, second);
		}
	};
	
	/**
	 * Later pairs with an equal first value overwrite earlier ones.
	 */
	public static <A, B, P extends Pair<A, B>> HashMap<A, B> toMap(List<P> list) {
		HashMap<A, B> map = newMap();
		for (P pair : list) {
			map.put(pair.first(), pair.second());
		}
		return map;
	}
}
