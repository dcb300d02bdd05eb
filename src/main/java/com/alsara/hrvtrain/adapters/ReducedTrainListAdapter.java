/*
 * Shows a flat list of training videos in the platform's two-line list item, with the description
 * on the first line and "Duración: N minutos" on the second, both in black text. A row view is
 * created only when the list passes no reusable view.
 */
package com.alsara.hrvtrain.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.alsara.hrvtrain.model.TrainVideo;

import java.util.ArrayList;

public class ReducedTrainListAdapter extends BaseAdapter {

    private ArrayList<TrainVideo> items;
    private Context context;

    public ReducedTrainListAdapter(Context context, ArrayList<TrainVideo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TwoLineListItem twoLineListItem;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The cast depends on the root of simple_list_item_2 being a TwoLineListItem.
            twoLineListItem = (TwoLineListItem) inflater.inflate(
                    android.R.layout.simple_list_item_2, null);
        } else {
            // This cast assumes the list only hands back views this adapter created.
            twoLineListItem = (TwoLineListItem) convertView;
        }

        TextView text1 = twoLineListItem.getText1();
        TextView text2 = twoLineListItem.getText2();

        // Colour and size are set on every bind, so new and reused rows look the same; sizes are
        // in dip, 18 for the title and 14 for the duration.
        text1.setTextColor(Color.BLACK);
        text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        text2.setTextColor(Color.BLACK);
        text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        text1.setText(items.get(position).getDescription());
        text2.setText("Duración: " + items.get(position).getMinutes() + " minutos");

        return twoLineListItem;
    }
}
