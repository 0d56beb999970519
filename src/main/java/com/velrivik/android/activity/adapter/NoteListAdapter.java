/*
 * Shows a list split into sections. Each section is a caption plus a child Adapter, flattened into
 * one header row followed by that child's rows. getItem, getItemViewType and getView each walk the
 * sections and subtract every section's size (child count plus one) until the position falls
 * inside one of them. View type 0 marks headers. Each section's own types are shifted past type 0
 * and past the types of the sections before it. mData serves only to map a row back to its index
 * in the data list.
 */
package com.velrivik.android.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrivik.android.R;
import com.velrivik.android.data.type.NoteItem;

import java.util.ArrayList;
import java.util.List;

public class NoteListAdapter extends BaseAdapter {
    
    /**
     * Pairs a header caption with the adapter that supplies the rows below it.
     */
    class Section {
        String caption;
        Adapter adapter;
        
        Section (String caption,Adapter adapter){
            this.caption = caption;
            this.adapter = adapter;
        }
    }
    
    /**
     * Headers use type 0, so child types are offset to start at 1.
     */
    private static int TYPE_SECTION_HEADER = 0;
    
    private List<Section> sections = new ArrayList<Section>();
    private List<NoteItem> mData = new ArrayList<NoteItem>();
    
    private LayoutInflater mInflater;

    public NoteListAdapter(Context context,ArrayList<NoteItem> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
    }
    
    /**
     * The order of calls sets the order in which the sections are shown.
     */
    public void addSection(String caption,Adapter adapter) {
        sections.add(new Section(caption, adapter));
    }

    /**
     * With sections of 2 and 3 items, position 0 is header A, positions 1 and 2 are A's items,
     * position 3 is header B (3 minus 3 gives 0), and positions 4 to 6 are B's items. Any position
     * past the end returns null.
     */
    public Object getItem(int position) {
        for(Section section : this.sections) {
            if(position == 0) return section;
            int size = section.adapter.getCount() + 1;
            
            if(position < size) return section.adapter.getItem(position - 1);
            
            position -= size;
        }
        return null;
    }
    
    //return the position of the selected NoteItem
    public int getPositioninDataList(int position){
        // Sections need not follow the data order (unparseable dates go last), so the row's
        // note is looked up in the data list.
        return mData.indexOf(getItem(position));
    }

    /**
     * Each section adds one header row, so sections of 2 and 3 items give 7 rows.
     */
    public int getCount() {
        int total = 0;
        
        for(Section section : this.sections) {
            total += section.adapter.getCount() + 1;
        }
        
        return total;
    }
    
    /**
     * One type for headers, plus every type of every child adapter.
     */
    @Override
    public int getViewTypeCount() {
        int total = 1;
        for(Section section : this.sections) {
            total += section.adapter.getViewTypeCount();
        }
        return total;
    }

    /**
     * If the first child has 1 type and the second has 2, the first section's rows get type 1 and
     * the second's get type 2 or 3. A position past the end gives -1.
     */
    @Override
    public int getItemViewType(int position) {
        int typeOffset = TYPE_SECTION_HEADER + 1;
        
        for(Section section : this.sections) {
            if(position == 0) return TYPE_SECTION_HEADER;
            int size = section.adapter.getCount() + 1;
            
            if(position < size) return typeOffset + section.adapter.getItemViewType(position - 1);
            
            position -= size;
            typeOffset += section.adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean areAllItemsSelectable() { return false; }
    
    /**
     * Header rows cannot be clicked or selected.
     */
    @Override
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    /**
     * sectionnum counts the sections walked so far and is passed to the header as its index.
     * convertView goes straight to the child or header builder, which depends on the per-type
     * recycling set up above.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int sectionnum = 0;
        for(Section section : this.sections) {
            if(position == 0) return getHeaderView(section.caption, sectionnum, convertView, parent);
            int size = section.adapter.getCount() + 1;
            
            if(position < size) return section.adapter.getView(position - 1, convertView, parent);
            
            position -= size;
            sectionnum++;
        }
        return null;
    }

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * After this call no other method may be used, because each of them iterates sections.
	 */
	public void cleanup() {
		sections = null;
		mData = null;
	}

    /**
     * Reuses a recycled header view when one is given, and inflates the header layout only when
     * none is.
     */
    protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
       
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.note_section_header, null);
        }
        
        TextView textCaption = (TextView) convertView.findViewById(R.id.note_section_name);
        textCaption.setText(caption);
        
        return convertView;
    }
}
