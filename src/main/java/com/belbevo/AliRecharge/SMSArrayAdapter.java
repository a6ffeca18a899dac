/*
 * Draws each RMB amount string as a list row and gives the row at the selected index a focus
 * background. It shares the caller's list, so the rows follow changes to it once the adapter is
 * notified. setSelectItem only stores the index, so the caller must trigger a redraw for the
 * highlight to move.
 */
package com.belbevo.AliRecharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Mobile2.R;

import java.util.ArrayList;

public class SMSArrayAdapter extends ArrayAdapter<String> {  
    
  private Context _context = null;
  private ArrayList<String> _alPrice = null;
  /**
   * Appended after each amount, so "30" shows as "30 RMB".
   */
  private String CURRENCY_NAME = "RMB";

  /**
   * -1 highlights nothing; RechargeSMS sets it on a row tap and to 0 when the list reloads.
   */
  private int selectItem = -1;
  public void setSelectItem(int selectItem) {
    this.selectItem = selectItem;
  }
  
  public SMSArrayAdapter(Context context, ArrayList<String> alPrice) {
    super(context, R.layout.list_row, alPrice);
    _context = context;
    _alPrice = alPrice;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (_alPrice == null) {
      return null;
    }

    LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Each call inflates list_price_row afresh; convertView is not reused, and the layout passed
    // to super is not what is drawn.
    View rowView = inflater.inflate(R.layout.list_price_row, parent, false);

    TextView textView = (TextView) rowView.findViewById(R.id.txtRow);
    Tool.ScaleView(_context, textView);
    // Positions past the end of the list, and null entries, leave the row's text blank.
    if (position < _alPrice.size()) {
      String sPrice = _alPrice.get(position);
      if (sPrice != null) {
        textView.setText(sPrice + " " + CURRENCY_NAME);
        
        if( position == selectItem )
        {
          textView.setBackgroundResource(R.drawable.bt_pay_focus_01);
        } else {
          textView.setBackgroundResource(R.drawable.bt_pay_normal_01);
        }
      } else {
        LogManager.ErrorLog(SMSArrayAdapter.class, "sPrice == null");
      }
    }

    return rowView;
  }  
}
