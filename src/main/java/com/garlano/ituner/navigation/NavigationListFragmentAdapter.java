package com.garlano.ituner.navigation;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.entities.NavigationEntityItem;
import com.garlano.itunerlib.R;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Array adapter of navigation items with a prefix filter over titles and subtitles. The visible
 * list and mOriginalItems are kept apart, so filtering can always start again from the full set.
 */
public class NavigationListFragmentAdapter extends ArrayAdapter<NavigationEntityItem> implements Serializable, Filterable {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -4742250436327915166L;
	/**
     * Filter class to filter out the items by different criteria.
     *
     */
    private class ItemsFilter extends Filter {

    	
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
        	// Runs on the filter's worker thread. A null constraint leaves values null, so
        	// publishResults changes nothing. An empty constraint keeps every item.
        	FilterResults oReturn = new FilterResults();
        	  
        	ArrayList<NavigationEntityItem> results = null;
            if (constraint != null) {
            	
        		results = new ArrayList<NavigationEntityItem>();
        		
				// We implement here the filter logic
                if (constraint.length() == 0) {
                    // No filter implemented we return all the list
                    for (NavigationEntityItem str : mOriginalItems) {
                    	results.add(str);
					}
                    
                } else {
                    // We perform filtering operation
                    for (NavigationEntityItem str : mOriginalItems) {
                    	CharSequence subtitle = str.getSubTitle(mShowSimpleTitles);
                    	CharSequence title = str.getTitle(mShowSimpleTitles);
                        // Case-insensitive prefix match on either the subtitle or the title. For
                        // example, "ro" matches "Rock FM" but not "Euro Hits".
                        if (subtitle != null && subtitle.toString().toUpperCase().startsWith(constraint.toString().toUpperCase())
                        		|| title != null &&title.toString().trim().toUpperCase().startsWith(constraint.toString().toUpperCase()))
                        	results.add(str);
                    }
                }
                
                oReturn.values = results;
        	}
            return oReturn;
        }
        

        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {

        	//Let's add our items to the list
          if (results != null && results.values != null){
	          // Runs on the UI thread. The visible list is rebuilt from the results, and an empty
	          // result leaves it cleared.
	          clear();
	          if (results.values instanceof ArrayList<?>){
	          	
		          ArrayList<?> tmpList = (ArrayList<?>) results.values;
		          
		          
		          @SuppressWarnings("unchecked")
				List<NavigationEntityItem> filteredList = (List<NavigationEntityItem>)tmpList;
		          
		          
		          
		          if (tmpList != null && !tmpList.isEmpty() && tmpList.get(0) instanceof NavigationEntityItem)
		        	  for (NavigationEntityItem filteredMedia : filteredList) {
						
		        			add(filteredMedia);
					}
	          }
	          notifyDataSetChanged();  
          }
        }

    }

	/**
	 * Updates the enabled state of the item attached to a toggle
	 */
	private class ToggleListener implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag is the item bound to this toggle in getView. A toggle with no tag is
			// ignored.
			NavigationEntityItem entityItem = (NavigationEntityItem) buttonView.getTag();
			if (entityItem != null) {
				entityItem.setEnabled(isChecked);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Cached views of a row
	 */
	private static class NavigationListFragmentAdapterHolder {
		ImageView mIcon;
		TextView mIconText;
		TextView mTitle;
		TextView mSubTitle;
		ToggleButton mToggle;
	}
    
	/**
	 * Layout resource
	 */
	private int mResource;

	/**
	 * Context activity
	 */
	private Context mContext;
	
	/**
	 * Source list for filtering
	 */
	private List<NavigationEntityItem> mOriginalItems;
	
	/**
	 * Filtering class
	 */
	private ItemsFilter mFilter;
	/**
	 * ToggleButton listener
	 */
	private OnCheckedChangeListener mOnToggleListener;
	
	/**
	 * Show Simple titles
	 */
	private final boolean mShowSimpleTitles;
	
	/**
	 * Creates a NavigationListFragmentAdapter with the specified resource and list
	 * @param context	Activity context
	 * @param resource	Layout resource
	 * @param list		Object's list
	 */
	public NavigationListFragmentAdapter(Context context, int resource,
			List<NavigationEntityItem> list, boolean showSimpleTitles) {
		super(context, resource, list);
		mOnToggleListener = new ToggleListener();
		mContext = context;
		mResource = resource;
		// This is a copy because ArrayAdapter keeps the passed list as its own. Without it,
		// clear() in publishResults would also empty the source that filtering reads.
		mOriginalItems = new ArrayList<>(list);
		mShowSimpleTitles = showSimpleTitles;
	}

	/**
	 * Creates a NavigationListFragmentAdapter with the specified resource and empty list
	 * @param context	Activity context
	 * @param resource	Layout resource
	 */
	public NavigationListFragmentAdapter(Context context, int resource, boolean showSimpleTitles) {
		super(context, resource);
		mOnToggleListener = new ToggleListener();
		mContext = context;
		mResource = resource;
		mOriginalItems = new ArrayList<>();
		mShowSimpleTitles = showSimpleTitles;
	}

	@Override
	public Filter getFilter() {
		 if (mFilter == null) {
			 mFilter = new ItemsFilter();
	        }
		return mFilter;
	}
	
	
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		
		NavigationListFragmentAdapterHolder holder;
		
		if (rowView == null) {
			
			// Get new layout inflater
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

			// Inflate new view from list view layout
			rowView = inflater.inflate(mResource, parent, false);
			
			// Make a view holder and get it's components
			holder = new NavigationListFragmentAdapterHolder();
			holder.mIcon = (ImageView) rowView.findViewById(R.id.iv_icon);
			holder.mIconText = (TextView) rowView.findViewById(R.id.tv_icon_text);
			holder.mTitle = (TextView) rowView.findViewById(R.id.tv_title);
			holder.mSubTitle = (TextView) rowView.findViewById(R.id.tv_subtitle);
			holder.mToggle = (ToggleButton) rowView.findViewById(R.id.toggle);
			
			// Store the view holder for re-use
			rowView.setTag(holder);
        } else {

        	// View exists, get the view holder
        	holder = (NavigationListFragmentAdapterHolder) rowView.getTag();
        }

		
		// Change data in row view
		NavigationEntityItem entityItem = getItem(position);
		if (entityItem != null){
			MediaService service = MediaService.sService;
			if (parent instanceof ListView){
				// Marks the row of the item the service is currently playing.
				boolean isCurrent = service != null && !service.isStoped() && service.getCurrentPlayable().equals(entityItem);
				
				ListView lv = (ListView) parent;
				
				// ListView positions include header views, so the adapter position is offset by
				// them to check the right row.
				lv.setItemChecked(position+lv.getHeaderViewsCount(), isCurrent);
			}
					
			CharSequence title = entityItem.getTitle(mShowSimpleTitles);
			if (title != null && holder.mTitle != null)
				holder.mTitle.setText(title);
			CharSequence subtitle = entityItem.getSubTitle(mShowSimpleTitles);
			if (subtitle != null && holder.mSubTitle != null){
				if (subtitle.equals("")) holder.mSubTitle.setVisibility(View.GONE);
				else {
					holder.mSubTitle.setVisibility(View.VISIBLE);
					holder.mSubTitle.setText(subtitle);
				}
			}
			
			String imageUrl = entityItem.getImageURL();
			if ( imageUrl != null && holder.mIcon != null) {
				
				if (imageUrl.equals("")) holder.mIcon.setImageResource(R.drawable.placeholder_radios);
				else{
					// The image may name a bundled drawable resource
					int id = mContext.getResources().getIdentifier(imageUrl, null, mContext.getPackageName());
					// getIdentifier returns 0 when no bundled resource matches that name, and the
					// string is then loaded as a URL.
					if (id != 0){
						// Requests are tagged with the context so they can be paused or cancelled
						// together.
						Picasso.with(mContext).load(id).tag(mContext)
						.placeholder(R.drawable.placeholder_radios)
						.error(R.drawable.placeholder_radios)
						.into(holder.mIcon);
					}
					else {
						Picasso.with(mContext).load(imageUrl).tag(mContext)
						.placeholder(R.drawable.placeholder_radios)
						.error(R.drawable.placeholder_radios)
						.into(holder.mIcon);
					}
				}
				
			}
			
			// Row numbers are 1-based, so position 0 shows "1".
			if (holder.mIconText != null) holder.mIconText.setText(""+(position+1));
			
			if (holder.mToggle != null){
				
				boolean isEnabled = entityItem.isEnabled();
				
				// The tag is set before setChecked. A listener still attached from this row's
				// previous binding therefore acts on the current item.
				holder.mToggle.setTag(entityItem);
				holder.mToggle.setChecked(isEnabled);
				holder.mToggle.setOnCheckedChangeListener(mOnToggleListener);
				
				// A disabled item dims its whole row to 30% opacity.
				rowView.setAlpha(isEnabled?1f:0.3f);
				holder.mToggle.setAlpha(1f);
			}
		}
		return rowView;
	}

	/**
	 * Fill the adapter with the media list
	 * @param data list of media new entries
	 */
	public void setData(List<NavigationEntityItem> data, String query){
	  
		
		// Replaces the source set and runs the query again. The adapter updates later, when the
		// asynchronous filter publishes. A null query leaves the visible list as it was.
		// A new list, so that a filter pass still running on the worker thread keeps its own.
		mOriginalItems = new ArrayList<NavigationEntityItem>(data);



		getFilter().filter(query);

	}
	
	
}
