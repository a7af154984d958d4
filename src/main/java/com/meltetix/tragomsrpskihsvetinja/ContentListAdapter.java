/*
 * Adapts a list of content items to list rows, each showing a caption, a description and an icon.
 * Fragments create it over their current list and call setData to swap in a new list, which
 * redraws the view.
 */
package com.meltetix.tragomsrpskihsvetinja;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContentListAdapter extends BaseAdapter {

	/**
	 * Used only to obtain the layout inflater service.
	 */
	private final Activity context;
	private List<ContentListItem> contentList;

    public ContentListAdapter(Activity context, List<ContentListItem> contentList) {
		this.context = context;
		this.contentList = contentList;
	}

	@Override
	public int getCount() {
		return contentList.size();
	}

	@Override
	public ContentListItem getItem(int position) {
		return contentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just row positions, so an id does not follow its item if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given; only new rows are inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.contentlistitem, parent, false);
        }

        TextView tvCaption = (TextView) convertView.findViewById(R.id.tvCaption);
        TextView tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);

        ContentListItem listItem = contentList.get(position);
        tvCaption.setText(listItem.caption);
        tvDescription.setText(listItem.description);
        
        // Items without a decoded bitmap fall back to the launcher icon.
        if (listItem.image != null) 
        	ivIcon.setImageBitmap(listItem.image);
        else
        	ivIcon.setImageResource(R.drawable.ic_launcher);
        
        
        return convertView;
	}
	
	
	public void setData(List<ContentListItem> listItems) {
		
        // The old list object is emptied in place, so anything else still holding it sees it empty
        // afterwards.
        if (contentList != null) { 
        	contentList.clear(); 
        } 
		
		if (listItems != null) { 
			contentList = listItems; 
		}
		else { 
			contentList = new ArrayList<ContentListItem>(); 
		}
		
        // Makes the attached list view query getCount and getView again.
        notifyDataSetChanged(); 
	}
}
