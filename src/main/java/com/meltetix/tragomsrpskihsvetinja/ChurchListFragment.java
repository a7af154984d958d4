/*
 * Shows church items in a list and opens an item's link when it is tapped. MainActivity passes the
 * list in through setItemList, which may run before the view exists. onActivityCreated then wraps
 * whatever list is held in a ContentListAdapter, and later setItemList calls route new data
 * through that adapter.
 */
package com.meltetix.tragomsrpskihsvetinja;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ChurchListFragment extends ListFragment {

	List<ContentListItem> contentList;
	
	ContentListAdapter claChurches;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_church_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// If no list has been handed in yet, the adapter still starts, over an empty list.
		if (contentList == null){
			contentList = new ArrayList<ContentListItem>();
		}
		
		claChurches = new ContentListAdapter(getActivity(), contentList);
		ListView lvChurches = getListView();
		lvChurches.setAdapter(claChurches);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ContentListItem church = claChurches.getItem(position);
		// A null or empty link shows a toast instead of starting a view intent.
		if ( (church.link != null) && (!church.link.isEmpty()) ) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(church.link));
			startActivity(intent);
		}
		else {
			Toast.makeText(getActivity(), getResources().getString(R.string.msg_no_link), Toast.LENGTH_LONG).show();
		}
	}
	
	public void setItemList(List<ContentListItem> listItems) {
		
		if (listItems != null) 
			contentList = listItems;
		else 
			contentList = new ArrayList<ContentListItem>();
		
		// Before onActivityCreated there is no adapter, so only the field changes, and
		// onActivityCreated picks it up later.
		if (claChurches != null)
			claChurches.setData(listItems);
	}
}
