package com.belvolio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** Fills a history row with the remark, the coins and the date. */
public class ListAdapter extends ArrayAdapter<PurchaseHistory> {

	private int resource;

	public ListAdapter(Context context, int resource, ArrayList<PurchaseHistory> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		PurchaseHistory item = getItem(position);
		((TextView) row.findViewById(R.id.history_remark)).setText(item.remark);
		((TextView) row.findViewById(R.id.history_total)).setText(item.total);
		((TextView) row.findViewById(R.id.history_date)).setText(item.date);
		return row;
	}
}
