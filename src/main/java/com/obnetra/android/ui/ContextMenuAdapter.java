/*
 * Adapter for a menu of actions given as string resource ids: each added id takes the next
 * position, the row text is that resource's string, and the row id is the resource id itself.
 */
package com.obnetra.android.ui;

import android.content.Context;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

public class ContextMenuAdapter extends ArrayAdapter<String> {

    final Context ctx;

    final SparseIntArray mapping;

    public ContextMenuAdapter(final Context ctx, int resource, int textViewResourceId) {
        super(ctx, resource, textViewResourceId);
        this.ctx = ctx;
        mapping = new SparseIntArray();
    }

    public void addAction(int actionResId) {
        // Keying by the current size gives positions 0, 1, 2 in insertion order, and an unknown
        // position maps to 0.
        mapping.append(mapping.size(), actionResId);
    }

    @Override
    public int getCount() {
        return mapping.size();
    }

    @Override
    public String getItem(int position) {
        return ctx.getString((int) getItemId(position));
    }

    public int getAction(int position) {
        return mapping.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getAction(position);
    }

}
