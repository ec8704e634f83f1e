/*
 * Wraps another SpinnerAdapter and adds a prompt row at position 0, which is shown as the closed
 * spinner's value but takes no room in the drop-down and cannot be picked. Every other call passes
 * position − 1 to the wrapped adapter.
 */
package com.elnetro.vectonepassportscanner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

/** Puts a prompt row (the nothingSelectedLayout) before the adapter's rows, so row n is item n - 1. */
public class NothingSelectedSpinnerAdapter extends BaseAdapter {

    private final SpinnerAdapter mAdapter;
    private final int mNothingSelectedLayout;
    private final Context mContext;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context) {
        mAdapter = adapter;
        mNothingSelectedLayout = nothingSelectedLayout;
        mContext = context;
    }

    @Override
    public int getCount() {
        // One more than the wrapped adapter: an empty adapter still gives one row, the prompt.
        return mAdapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The prompt row has no item, so a spinner still on it reports null as the selected item.
        return position == 0 ? null : mAdapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position here, not the wrapped adapter's id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // The prompt is inflated fresh each time and convertView is ignored.
            return LayoutInflater.from(mContext).inflate(mNothingSelectedLayout, parent, false);
        }
        // Passing null instead of convertView keeps a recycled prompt view from being handed to
        // the wrapped adapter as one of its rows.
        return mAdapter.getView(position - 1, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // the prompt is no choice: it takes no room in the list
        return position == 0 ? new View(mContext) : mAdapter.getDropDownView(position - 1, null, parent);
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the prompt row is disabled; every wrapped row keeps its place, shifted down by one.
        return position != 0;
    }
}
