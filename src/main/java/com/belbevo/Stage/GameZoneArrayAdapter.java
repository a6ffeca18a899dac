/*
 * Builds the rows of a list of game zone devices. For each position it inflates a list_row layout,
 * scales its text and two images through Tool.ScaleView, and fills the text with the device's
 * ServerName. The list given to the constructor is the same one ArrayAdapter serves, so its
 * entries drive the rows that getView fills.
 */
package com.belbevo.Stage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevo.Framework.GameZoneDevice;
import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Mobile2.R;

import java.util.ArrayList;

public class GameZoneArrayAdapter extends ArrayAdapter<GameZoneDevice> {

	private Context _context = null;
	private ArrayList<GameZoneDevice> _alGameZone = null;

	public GameZoneArrayAdapter(Context context, ArrayList<GameZoneDevice> alGameZone) {
		super(context, R.layout.list_row, alGameZone);
		_context = context;
		_alGameZone = alGameZone;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;

		// With no list there is nothing to show, so getView returns null instead of a row.
		if (_alGameZone == null) {
			rowView = null;
		} else {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			rowView = inflater.inflate(R.layout.list_row, parent, false);
			
			TextView txtRow = (TextView) rowView.findViewById(R.id.txtRow);
			ImageView ivTV = (ImageView) rowView.findViewById(R.id.ivTV);
			ImageView ivItemBG = (ImageView) rowView.findViewById(R.id.ivItemBG);
			
			// The tag marks whether the row's views have been scaled; it is set right after, so
			// the same row is not scaled twice.
			if (txtRow.getTag() == null) { //first time in, set up
				Tool.ScaleView(_context, txtRow);
				Tool.ScaleView(_context, ivTV);
				Tool.ScaleView(_context, ivItemBG);
			}
			txtRow.setTag("1"); //such that size is matched.(that is,checked)

			// A position past the end of the list keeps the layout's own text and the "1" tag.
			if (position < _alGameZone.size()) {
				GameZoneDevice clsGameZoneDevice = _alGameZone.get(position);
				if (clsGameZoneDevice != null) {
					txtRow.setText(clsGameZoneDevice.ServerName);
					// A filled row's tag ends up holding its ServerID in place of the "1" marker.
					txtRow.setTag(clsGameZoneDevice.ServerID);
				} else {
					// A null entry still yields a visible row with fixed text, and the case is
					// logged.
					txtRow.setText("GAMEZONE");
					LogManager.ErrorLog(GameZoneArrayAdapter.class, "clsGameZoneDevice == null");
				}
			}
		}

		return rowView;
	}
}
