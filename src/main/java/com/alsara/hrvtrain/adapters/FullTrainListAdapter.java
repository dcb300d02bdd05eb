/*
 * Feeds an ExpandableListView with training videos grouped by an integer intensity. Each group is
 * one entry of the types list, and its children are the video list stored under that same integer
 * in the map. Group rows show "Intensidad N" and child rows show a video's description and
 * duration, each inflated from an app layout or reused from the convertView the list passes back.
 * The types list fixes group order, and the map must hold a list for every type it names.
 */
package com.alsara.hrvtrain.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.alsara.hrvtrain.R;
import com.alsara.hrvtrain.model.TrainVideo;

import java.util.ArrayList;
import java.util.HashMap;

public class FullTrainListAdapter extends BaseExpandableListAdapter {
    private Activity activity;
    private HashMap<Integer, ArrayList<TrainVideo>> videos;
    private ArrayList<Integer> types;

    public FullTrainListAdapter(Activity activity, ArrayList<Integer> types, HashMap<Integer, ArrayList<TrainVideo>> videos) {
        this.activity = activity;
        this.types = types;
        this.videos = videos;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The map is keyed by the type value, not the group position; with types [3, 1], group 0
        // reads videos.get(3). A type with no map entry yields null here and in getChildrenCount,
        // so the chained call throws.
        return videos.get(types.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only the position inside a group, so they repeat across groups;
        // hasStableIds returning false matches this.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return videos.get(types.get(groupPosition)).size();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        String description = ((TrainVideo) getChild(groupPosition, childPosition)).getDescription();
        // %d requires getMinutes to return an integral type, otherwise String.format throws at
        // runtime.
        String minutes = String.format("Duración: %d minutos", ((TrainVideo) getChild(groupPosition, childPosition)).getMinutes());
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listitem_trainlist, null);
        }

        TextView descriptionText = convertView.findViewById(R.id.description);
        // The duration text goes into the view whose id is seconds.
        TextView minutesText = convertView.findViewById(R.id.seconds);
        descriptionText.setText(description);
        minutesText.setText(minutes);
        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return types.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return types.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The group object is the Integer type value, so %d prints it directly.
        String intensity = String.format("Intensidad %d", getGroup(groupPosition));
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listitem_trainlist_title, null);
        }
        TextView intensityText = convertView.findViewById(R.id.intensity);
        intensityText.setText(intensity);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
