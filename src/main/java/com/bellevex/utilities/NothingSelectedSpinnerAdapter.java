package com.bellevex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

/**
 * Puts a nothing-selected row at position 0 in front of the given adapter's rows, so position n
 * shows the adapter's row n - 1.
 */
public class NothingSelectedSpinnerAdapter extends BaseAdapter {

	private SpinnerAdapter adapter;
	private int nothingSelectedLayout;
	private LayoutInflater inflater;

	public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context) {
		this.adapter = adapter;
		this.nothingSelectedLayout = nothingSelectedLayout;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return adapter.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : adapter.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position == 0 ? -1 : adapter.getItemId(position - 1);
	}

	// Views are not recycled, as the nothing-selected row differs from the adapter's rows.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0)
			return inflater.inflate(nothingSelectedLayout, parent, false);
		return adapter.getView(position - 1, null, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (position == 0)
			return inflater.inflate(nothingSelectedLayout, parent, false);
		return adapter.getDropDownView(position - 1, null, parent);
	}

}
