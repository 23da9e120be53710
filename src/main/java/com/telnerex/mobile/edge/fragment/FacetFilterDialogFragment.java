/*
 * Shows search facets as a sectioned list of checkable rows and reports the chosen rows to a host
 * fragment. Two insertion-ordered maps, categoryCounts and categoryItems, share the same section
 * titles as keys. They are filled either by loadDefaultFacets, with fixed content-type and
 * date-range entries, or by populateFacets, from facet data keyed by field name. FacetAdapter
 * reads both maps by section position. Row clicks and checkbox changes flip each MediaItem's
 * checked flag, update the shared selectedItems list and pass that list to the callback, chosen by
 * its concrete type. setDismissOnSelect and setLoadDefaults are read in onCreateView, so they only
 * take effect when called before the view is created.
 */
package com.telnerex.mobile.edge.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.model.KeyValue;
import com.telnerex.mobile.base.ui.BaseListAdapter;
import com.telnerex.mobile.base.ui.PinnedHeaderListView;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.BrowseItemListFragment;
import com.telnerex.mobile.edge.model.MediaItem;
import com.telnerex.mobile.edge.model.SourceType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class FacetFilterDialogFragment extends DialogFragment {
    /**
     * Section title to row count, and the source of section order. Every key here must also be a
     * key in categoryItems, because the adapter looks rows up by the title found at a given
     * position in this map.
     */
    private Map<String, Integer> categoryCounts = new LinkedHashMap<String, Integer>();
    /**
     * Section title to that section's rows, filled in the same order as categoryCounts so that
     * position-based lookups in both maps agree.
     */
    private Map<String,ArrayList<MediaItem>> categoryItems = new LinkedHashMap<String, ArrayList<MediaItem>>();
    private FacetAdapter adapter = new FacetAdapter();
    private PinnedHeaderListView listView;
    private SlidingMenuFragment callback;
    private boolean alternateIcons = false;
    private boolean dismissOnSelect = false;
    private boolean loadDefaults = true;
    /**
     * Checked items across all sections, passed whole to the callback after each change;
     * loadDefaultFacets empties it.
     */
    private ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();
    private TextView emptyView;
    /**
     * Static, so it is shared by every instance. loadDefaultFacets sets it for each source type.
     */
    private static String dateFieldName = "MODIFIED_TIME_ROUND";
    
    /**
     * The callback is only read when a row or checkbox changes, so it can be set at any point
     * before the user makes a selection.
     */
    public void setCallback(SlidingMenuFragment callback){
    	this.callback = callback;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
    }
    
    public void setDismissOnSelect(boolean value){
    	this.dismissOnSelect = value;
    }
    
    public void setLoadDefaults(boolean value){
    	this.loadDefaults = value;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){ 
        // Inflate the layout for this fragment
        View facetView = inflater.inflate(R.layout.right_browse_slide_fragment_dark,
							container, false);
        // dismissOnSelect doubles as the dialog-mode flag: only then is the dialog title set and
        // the bottom panel with its cancel button shown.
        if(dismissOnSelect){
        	this.getDialog().setTitle(R.string.search_facets);
        }
        emptyView = (TextView)facetView.findViewById(R.id.noFacets);
        listView = ((PinnedHeaderListView)facetView.findViewById(R.id.leftSlideListView));
        // The default file-system facets are loaded before the adapter is attached, so the first
        // layout pass already has sections to show.
        if(this.loadDefaults){
        	this.loadDefaultFacets(SourceType.FILE_SYSTEM);
        }
        listView.setAdapter(this.adapter);
        RelativeLayout bottomPanel =(RelativeLayout)facetView.findViewById(R.id.bottomPanel);
    	Button cancelButton = (Button)facetView.findViewById(R.id.cancel);
        listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener(){

			@Override
			public void onSectionClick(BaseListAdapter parent, View view, int groupPosition,
					long header, int position) {
			}

			@Override
            public void onItemClick(BaseListAdapter parent, View view,
                 int groupPosition, int childPosition, long header, int position){
				// A group position becomes a section title by copying the ordered key set into a
				// list; the same step is repeated in the adapter.
				Set<String> headers = categoryCounts.keySet();
				List<String> header_list = new ArrayList<String>();
				header_list.addAll(headers);
                MediaItem item = categoryItems.get(header_list.get(groupPosition)).get(childPosition);
                // The row's checked state is flipped first, and selectedItems is then brought in
                // line with the new state.
                item.setChecked(! item.getChecked());

                if(item.getChecked()){
                	selectedItems.add(item);
                }else{
                	selectedItems.remove(item);
                }
            	// The selection goes to the callback through the first of these types it matches;
            	// a callback of any other type, or null, gets nothing.
            	if(callback instanceof BrowseItemListFragment){
            		((BrowseItemListFragment)callback).applyFilters(selectedItems);
            	}else if(callback instanceof BrowseItemBaseFragment){
            		((BrowseItemBaseFragment)callback).applyFilters(selectedItems);
            	}else if(callback instanceof BrowseListFragment){
            		((BrowseListFragment)callback).applyFacets(selectedItems);
            	}else if(callback instanceof BrowseFragment2){
            		((BrowseFragment2)callback).applySearchFilters(selectedItems);
            	}
                // Items without a click action go to Fragment.instantiate with their target class
                // name and arguments; items with one have it run instead.
                if(!item.hasClickAction()){
                	Fragment.instantiate(getActivity(), item.getTargetClass().getName(), item.getArguments());
                }else{
                	item.getClickAction().run();
                }
                // Redraws the rows so the checkbox reflects the toggled state.
                adapter.notifyDataSetChanged();
                if(dismissOnSelect){
                	FacetFilterDialogFragment.this.dismiss();
                }
            }
        });
        if(dismissOnSelect){
        	bottomPanel.setVisibility(View.VISIBLE);
        	cancelButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					FacetFilterDialogFragment.this.dismiss();
				}
        		
        	});
        }
		adapter.notifyDataSetChanged();
        return facetView;
    }
    
    /**
     * The null checks let this run before onCreateView has created the views.
     */
    public void showEmptyState(){
    	if(emptyView != null){
    		emptyView.setVisibility(View.VISIBLE);
    	}
    	if(listView != null){
    		listView.setVisibility(View.GONE);
    	}
    }

    private void showList(){
    	if(emptyView != null){
    		emptyView.setVisibility(View.GONE);
    	}
    	if(listView != null){
    		listView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * An empty map only switches to the empty state; the maps and the adapter keep whatever they
     * held before. A non-empty map rebuilds every section from scratch.
     */
    public void populateFacets(Map<String,List<KeyValue>> facets){
    	if(facets.isEmpty()){
    		showEmptyState();
    	}else{
    		showList();
    		categoryItems.clear();
    		categoryCounts.clear();
    		Iterator<String> masterKeyIterator = facets.keySet().iterator();
    		while(masterKeyIterator.hasNext()){
    			ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    			String masterKey = masterKeyIterator.next();
    			List<KeyValue> items_temp = facets.get(masterKey);
    			Iterator<KeyValue> subIterator = items_temp.iterator();
    			while(subIterator.hasNext()){
    				KeyValue temp = subIterator.next();
    				MediaItem mediaItem = new MediaItem(this.getActivity());
    				// A key such as "pdf (12)" splits into exactly two parts, giving key "pdf" and
    				// priority 12. Keys with no "(" or with more than one keep the whole text and
    				// priority stays unset. Text inside the parentheses that is not an integer
    				// is treated the same way, keeping the whole text.
    				String [] arr = temp.key.split("\\(");
    				if(arr != null && (arr.length == 2)){
    					try{
		    				int priority = Integer.parseInt(arr[1].split("\\)")[0]);
		    				mediaItem.setPriority(priority);
		    				mediaItem.setKey(arr[0].trim());
    					}catch(NumberFormatException e){
    						mediaItem.setKey(temp.key);
    					}
    				}else{
    					mediaItem.setKey(temp.key);
    				}
    				mediaItem.setLabel(masterKey);
    				// A facet value with the text selected="1" in it starts out checked.
    				if(temp.value.indexOf("selected=\"1\"") != -1){
    					mediaItem.setChecked(true);
    				}
    				// Where the raw value goes depends on the field: date facets keep it as the
    				// URL, size facets as the icon name, and all others as the description.
    				if(masterKey.equalsIgnoreCase("MODIFIED_TIME_ROUND")){
    					mediaItem.setUrl(temp.value);
    				}else if(masterKey.equalsIgnoreCase("SIZEINKB")){
    					mediaItem.setIconName(temp.value);
    				}else if(masterKey.equalsIgnoreCase("EXT_NAME")){
    					mediaItem.setDescription(temp.value);
    				}else{
    					mediaItem.setDescription(temp.value);
    				}
    				mediaItem.setHidden(true);
    				mediaItem.setSelectable(true);
    				mediaItem.setAlias(null);
    				// Items already in selectedItems are checked again after a rebuild; a match
    				// depends on how MediaItem defines equality.
    				if(selectedItems.contains(mediaItem)){
    					mediaItem.setChecked(true);
    				}
    				items.add(mediaItem);
    			}		
    			// Only the five known field names become sections, under display titles such as
    			// "Modified" or "Size". Fields with other names, and fields with no values, are
    			// dropped.
    			if(items.size() > 0){
	    			if(masterKey.equalsIgnoreCase("MODIFIED_TIME_ROUND")){
	    				categoryItems.put("Modified", items);
	    				categoryCounts.put("Modified", items.size());
	    			}else if(masterKey.equalsIgnoreCase("SIZEINKB")){
	    				categoryItems.put("Size", items);
	    				categoryCounts.put("Size", items.size());
	    			}else if(masterKey.equalsIgnoreCase("EXT_NAME")){
	    				categoryItems.put("Extension", items);
	    				categoryCounts.put("Extension", items.size());
	    			}else if(masterKey.equalsIgnoreCase("DATA_TYPE")){
	    				categoryItems.put("Type", items);
	    				categoryCounts.put("Type", items.size());
	    			}else if(masterKey.equalsIgnoreCase("CLIENTID")){
	    				categoryItems.put("Client", items);
	    				categoryCounts.put("Client", items.size());
	    			}
    			}
    		}
    		adapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Replaces all sections and clears the current selection. The date sections are built for
     * every source type; the "Content Type" section is built only for FILE_SYSTEM.
     */
    public void loadDefaultFacets(SourceType type){
    	this.showList();
		categoryItems.clear();
		categoryCounts.clear();
		selectedItems.clear();
		categoryItems.clear();
		categoryCounts.clear();
		
		ArrayList<MediaItem> categoryTypes = new ArrayList<MediaItem>();
        ArrayList<MediaItem> mediaCars = new ArrayList<MediaItem>();
        if(SourceType.FILE_SYSTEM == type){
	        MediaItem items = new MediaItem(this.getActivity());
	        items.setKey("Documents");
	        ArrayList<String> ext = new ArrayList<String>();
	        ext.add("ppt");
	        ext.add("pptx");
	        ext.add("doc");
	        ext.add("docx");
	        ext.add("xls");
	        ext.add("xlsx");
	        ext.add("pdf");
	        ext.add("pdfx");
	        // Each content-type item carries its list of extensions plus a category name for the
	        // filter it stands for.
	        items.setFilesAndCategory(ext,"Office");
	        items.setAlias(null);
	        items.setHidden(true);
	        categoryTypes.add(items);
	        
	        //Create Videos
	        items = new MediaItem(this.getActivity());
	        items.setKey("Videos");
	        ext = new ArrayList<String>();
	        ext.add("mpeg");
	        ext.add("avi");
	        ext.add("mpe");
	        ext.add("mpg");
	        ext.add("flv");
	        ext.add("mp4");
	        ext.add("3gp");
	        items.setFilesAndCategory(ext,"Video");
	        items.setAlias(null);
	        items.setHidden(true);
	        categoryTypes.add(items);
	        
	        //Create Images
	        items = new MediaItem(this.getActivity());
	        items.setKey("Images");
	        ext = new ArrayList<String>();
	        ext.add("jpg");
	        ext.add("png");
	        ext.add("bmp");
	        ext.add("mpg");
	        ext.add("jpeg");
	        ext.add("gif");
	        ext.add("jpe");
	        items.setFilesAndCategory(ext,"Image");
	        items.setAlias(null);
	        items.setHidden(true);
	        categoryTypes.add(items);
	        
	        //Create Music
	        items = new MediaItem(this.getActivity());
	        items.setKey("Music");
	        ext = new ArrayList<String>();
	        ext.add("wma");
	        ext.add("wav");
	        ext.add("ogg");
	        ext.add("m4a");
	        ext.add("m4p");
	        ext.add("3gp");
	        ext.add("mp4");
	        ext.add("mp3");
	        items.setFilesAndCategory(ext,"Audio");
	        items.setAlias(null);
	        items.setHidden(true);
	        categoryTypes.add(items);
	      
	        categoryItems.put("Content Type", categoryTypes);
	        categoryCounts.put("Content Type", categoryTypes.size());
        }
        
        //Adjust field names for EMAIL
        if(SourceType.EMAIL == type){
        	// The static field is shared across instances and becomes the label of every date item
        	// built below.
        	dateFieldName = "RECEIVEDTIME";
        }else{
        	dateFieldName = "MODIFIED_TIME_ROUND";
        }
        //Create Today
        MediaItem items = new MediaItem(this.getActivity());
        items.setKey("Today");
        items.setLabel(dateFieldName);
        // Shared upper bound for all four ranges: the current day at 23:59:59 GMT. If the time is
        // 10 March 14:00 GMT, this gives 10 March 23:59:59.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	    cal.set(Calendar.HOUR_OF_DAY, 23);
	    cal.set(Calendar.MINUTE, 59);
	    cal.set(Calendar.SECOND, 59);
	    cal.set(Calendar.MILLISECOND, 0); 
	    Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal2.add(Calendar.DAY_OF_MONTH, -1); 
	    cal2.set(Calendar.HOUR_OF_DAY, 0);
	    cal2.set(Calendar.MINUTE, 0);
	    cal2.set(Calendar.SECOND, 0);
	    cal2.set(Calendar.MILLISECOND, 0); 
        // Both bounds are turned from milliseconds into Unix seconds by dividing by 1000, and
        // gapInDays repeats the day offset used for the start bound.
        items.setUrl("<dateParameter startUnixDate='"+(cal2.getTimeInMillis()/1000)+"' displayName='Today' selected='1' endUnixDate='" + (cal.getTimeInMillis()/1000) + "' custom='1' gapInDays='1'/>");
        items.setHidden(true);
        items.setAlias(null);
        mediaCars.add(items);
        
        //Create Past Week
        items = new MediaItem(this.getActivity());
        items.setKey("Past Week");
        items.setLabel(dateFieldName);
        Calendar cal3 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Start of the week range: midnight GMT seven days back, so from 10 March the range runs
        // from 3 March 00:00:00 to 10 March 23:59:59.
        cal3.add(Calendar.DAY_OF_MONTH, -7); 
        cal3.set(Calendar.HOUR_OF_DAY, 0);
        cal3.set(Calendar.MINUTE, 0);
        cal3.set(Calendar.SECOND, 0);
        cal3.set(Calendar.MILLISECOND, 0); 
        items.setUrl("<dateParameter startUnixDate='"+(cal3.getTimeInMillis()/1000) +"' displayName='Past Week' selected='1' endUnixDate='" + (cal.getTimeInMillis()/1000) + "' custom='1' gapInDays='7'/>");
        items.setHidden(true);
        items.setAlias(null);
        mediaCars.add(items);
        
        //Create Past Month
        items = new MediaItem(this.getActivity());
        items.setKey("Past Month");
        items.setLabel(dateFieldName);
        Calendar cal4 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The month and year ranges follow the same pattern with offsets of 29 and 364 days.
        cal4.add(Calendar.DAY_OF_MONTH, -29); 
        cal4.set(Calendar.HOUR_OF_DAY, 0);
        cal4.set(Calendar.MINUTE, 0);
        cal4.set(Calendar.SECOND, 0);
        cal4.set(Calendar.MILLISECOND, 0); 
        items.setUrl("<dateParameter startUnixDate='"+(cal4.getTimeInMillis()/1000) +"' displayName='Past Month' selected='1' endUnixDate='" + (cal.getTimeInMillis()/1000) + "' custom='1' gapInDays='29'/>");
        items.setHidden(true);
        items.setAlias(null);
        mediaCars.add(items);       
 
        //Create Past Year
        items = new MediaItem(this.getActivity());
        items.setKey("Past Year");
        items.setLabel(dateFieldName);
        Calendar cal5 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal5.add(Calendar.DAY_OF_MONTH, -364); 
        cal5.set(Calendar.HOUR_OF_DAY, 0);
        cal5.set(Calendar.MINUTE, 0);
        cal5.set(Calendar.SECOND, 0);
        cal5.set(Calendar.MILLISECOND, 0); 
        items.setUrl("<dateParameter startUnixDate='"+(cal5.getTimeInMillis()/1000) +"' displayName='Past Year' selected='1' endUnixDate='" + (cal.getTimeInMillis()/1000) + "' custom='1' gapInDays='364'/>");
        items.setHidden(true);
        items.setAlias(null);
        mediaCars.add(items); 

        
    	// The date section's title follows the source type, giving "Received" for email and
    	// "Modified" for everything else.
    	if(SourceType.EMAIL == type){
    		categoryItems.put("Received", mediaCars);
    		categoryCounts.put("Received", mediaCars.size());
    	}else{
    		categoryItems.put("Modified", mediaCars);
    		categoryCounts.put("Modified", mediaCars.size());
    	}
		adapter.notifyDataSetChanged();
    }
    
    /**
     * Presents the two maps as a sectioned list. getItem and getItemId are not used for lookups;
     * rows are read straight from categoryItems by section title and child index.
     */
    public class FacetAdapter extends BaseListAdapter {
    
    	@Override
        public Object getItem(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getItemId(int groupPosition, int childPosition) {
            return 0;
        }
        
        @Override
        public int getSectionCount() {
            return categoryCounts.size();
        }

        @Override
        public boolean isItemEnabled(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public int getCountForSection(int groupPosition) {
            Collection<Integer> counts = categoryCounts.values();
            List<Integer> counts_array = new ArrayList<Integer>();
            counts_array.addAll(counts);
            return counts_array.get(groupPosition);
        }

        @Override
        public View getItemView(int groupPosition, int childPosition, final View view, ViewGroup parent) {
            Set<String> headers = categoryCounts.keySet();
			List<String> header_list = new ArrayList<String>();
			header_list.addAll(headers);
            MediaItem item = categoryItems.get(header_list.get(groupPosition)).get(childPosition);
            View convertView = null;
            // A recycled row view is reused, and every widget in it is reset below, so nothing
            // carries over from the item it showed before.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.right_browse_slide_fragment_child_dark, null);
            }else{
                convertView =  view;
            }
            TextView textView = (TextView)convertView.findViewById(R.id.tvChild);
            // A priority of 0 shows the bare key. Otherwise the count is added back, so key "pdf"
            // with priority 12 shows as "pdf (12)".
            if(item.getPriority() == 0){
            	textView.setText(item.getKey());
            }else{
            	textView.setText(item.getKey() + " (" + item.getPriority() +")");
            }
            textView.setTag(item.getAlias());
            // For primary items, getHeight or getWidth is used as the drawable resource ID,
            // depending on alternateIcons; other items hide the icon.
            if(item.getPrimary()){
            	ImageView iconView = (ImageView)convertView.findViewById(R.id.ivIcon);
            	if(alternateIcons){
            		iconView.setImageResource(item.getHeight());
            	}else{
            		iconView.setImageResource(item.getWidth());
            	}
            	iconView.setVisibility(View.VISIBLE);
            }else{
            	ImageView iconView = (ImageView)convertView.findViewById(R.id.ivIcon);
            	iconView.setVisibility(View.GONE);
            }
        	View divider = (View)convertView.findViewById(R.id.divider);
        	// The divider is hidden under the last row of each section and shown under every other
        	// row.
        	if(childPosition == categoryItems.get(header_list.get(groupPosition)).size() -1){
        		divider.setVisibility(View.INVISIBLE);
        	}else{
        		divider.setVisibility(View.VISIBLE);
        	}
        	CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.selectioncheck);
        	// The listener from a recycled row is removed before setChecked, so binding does not
        	// fire it. The contains checks below keep selectedItems free of duplicates.
        	checkBox.setTag(item);
        	checkBox.setOnCheckedChangeListener(null);
        	
        	checkBox.setChecked(item.getChecked());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			public void onCheckedChanged(CompoundButton buttonView,
    					boolean isChecked) {
    				// The item comes from the checkbox tag, not from the enclosing getItemView
    				// call, so a recycled row always acts on the item it currently shows.
    				MediaItem item = (MediaItem) buttonView.getTag();
    				item.setChecked(isChecked);
    				if(isChecked){
    					if(!selectedItems.contains(item)){
    						selectedItems.add(item);
    		            	if(callback instanceof BrowseItemListFragment){
    		            		((BrowseItemListFragment)callback).applyFilters(selectedItems);
    		            	}else if(callback instanceof BrowseItemBaseFragment){
    		            		((BrowseItemBaseFragment)callback).applyFilters(selectedItems);
    		            	}else if(callback instanceof BrowseListFragment){
    		            		((BrowseListFragment)callback).applyFacets(selectedItems);
    		            	}else if(callback instanceof BrowseFragment2){
    		            		((BrowseFragment2)callback).applySearchFilters(selectedItems);
    		            	}
    	    			}
    				}else{
    					if(selectedItems.contains(item)){
    						selectedItems.remove(item);
    		            	if(callback instanceof BrowseItemListFragment){
    		            		((BrowseItemListFragment)callback).applyFilters(selectedItems);
    		            	}else if(callback instanceof BrowseItemBaseFragment){
    		            		((BrowseItemBaseFragment)callback).applyFilters(selectedItems);
    		            	}else if(callback instanceof BrowseListFragment){
    		            		((BrowseListFragment)callback).applyFacets(selectedItems);
    		            	}else if(callback instanceof BrowseFragment2){
    		            		((BrowseFragment2)callback).applySearchFilters(selectedItems);
    		            	}
    	    			}
    				}
    				// In dialog mode, any checkbox change closes the dialog, whether or not
    				// selectedItems changed.
    				if(dismissOnSelect){
    	                FacetFilterDialogFragment.this.dismiss();
    				}
    			}
    		}); 
            return convertView;
        }

        @Override
        public View getSectionHeaderView(int groupPosition, View view, ViewGroup parent) {
            LinearLayout linearLayout = null;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                linearLayout = (LinearLayout)inflater.inflate(R.layout.header_item_dark, null);
            }else{
                linearLayout = (LinearLayout)view;
            }
            Set<String> headers = categoryCounts.keySet();
			List<String> header_list = new ArrayList<String>();
			header_list.addAll(headers);
            TextView textView = (TextView)linearLayout.findViewById(R.id.favoritesHeader);
            textView.setText(header_list.get(groupPosition));
            return linearLayout;
        }
    }

}
