/*
 * Supplies Article pages to a ViewFlow. Each page is a ReadabilityWebView with a progress bar,
 * held in a ReadabilityPageViewHolder. getView asks the parent ViewFlow for its selected position
 * and binds each page with a flag that is true only for that page. Every holder created is kept in
 * mActiveViews, so clearDataAndViews can cancel their tasks and stop and destroy each web view.
 */
package com.velrivik.android.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.viewholder.ReadabilityPageViewHolder;
import com.velrivik.android.component.viewflow.ReadabilityWebView;
import com.velrivik.android.component.viewflow.ViewFlow;
import com.velrivik.android.data.type.Article;

import java.util.ArrayList;

public class ReaddabilityFlowAdapter extends BaseAdapter{
	
    private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Article> mData;
    /**
     * Grows once for each inflated page, not on each rebind, so it holds exactly the pages created
     * so far.
     */
    private ArrayList<ReadabilityPageViewHolder> mActiveViews = new ArrayList<ReadabilityPageViewHolder>();
	
	public ReaddabilityFlowAdapter(Context context,ArrayList<Article> data) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mData = data;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// parent must be a ViewFlow, since it is cast without a check.
		int selectedItem = ((ViewFlow)parent).getSelectedItemPosition();
	
		return selectedItem==position? drawView(position, convertView, true) : drawView(position, convertView,false);
	}
	
	
	/**
	 * visiable is true only for the page at the ViewFlow's selected position, and it is passed on
	 * to setView.
	 */
	public View drawView(int position, View view, boolean visiable) {
		ReadabilityPageViewHolder holder=null;
		
		if (view == null) {
			view = mInflater.inflate(R.layout.read_page_view, null);
			holder = new ReadabilityPageViewHolder(mContext);
			holder.webview = (ReadabilityWebView)view.findViewById(R.id.read_webview);
			holder.loadingProgressBar = (ProgressBar)view.findViewById(R.id.read_webview_progressbar);
			
			mActiveViews.add(holder);
			
			view.setTag(holder);
		}
		else {
			// A recycled page still holds its earlier article. Its pending task is cancelled and
			// its loading stopped before setView binds the new article.
			holder = (ReadabilityPageViewHolder)view.getTag();
			holder.cancelPotentialAsycTask();
			holder.webview.performLongClick();
			holder.webview.stopLoading();
		}
	
		holder.setView(mData.get(position),position, visiable);

		
		return view;
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return null;
	}
	
	/**
	 * After this call getCount can no longer be used and the destroyed web views cannot be shown
	 * again, so it must be the adapter's last call.
	 */
	public void clearDataAndViews() {
		mData = null;
		for (int i = 0; i < mActiveViews.size(); i ++) {
            mActiveViews.get(i).cancelPotentialAsycTask();
            mActiveViews.get(i).webview.stopLoading();
            mActiveViews.get(i).webview.destroy();
        }
	}
}
