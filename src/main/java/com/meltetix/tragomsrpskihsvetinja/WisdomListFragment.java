/*
 * Lists wisdom items and opens a tapped item's link in any app that handles it. MainActivity
 * passes the list through setItemList, possibly before the view is built. onActivityCreated wraps
 * the held list in a ContentListAdapter, and later calls go through that adapter's setData.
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

public class WisdomListFragment extends ListFragment {

	List<ContentListItem> contentList;

	ContentListAdapter claWisdoms;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wisdom_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// If no list has been handed in yet, the adapter starts over an empty list.
		if (contentList == null){
			contentList = new ArrayList<ContentListItem>();
		}
		
		claWisdoms = new ContentListAdapter(getActivity(), contentList);
		ListView lvWisdoms = getListView();
		lvWisdoms.setAdapter(claWisdoms);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ContentListItem wisdom = claWisdoms.getItem(position);
		// An item without a link only produces a toast.
		if ( (wisdom.link != null) && (!wisdom.link.isEmpty()) ) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wisdom.link));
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

		// With no adapter yet, only the field is updated, and onActivityCreated uses it later.
		if (claWisdoms != null)
			claWisdoms.setData(listItems);
	}
}
