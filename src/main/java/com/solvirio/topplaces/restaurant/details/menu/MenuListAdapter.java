/*
 * Renders the rows of the menu dialog: each item is a label string, shown with a file icon when it
 * mentions pdf and a globe icon otherwise. Rows are inflated from the layout id given to the
 * constructor and reuse their views through a Holder stored as the view tag.
 */
package com.solvirio.topplaces.restaurant.details.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvirio.topplaces.R;

public class MenuListAdapter extends ArrayAdapter<String>{

	private int viewResourceId;
	private Context context;
	private Drawable fileImage;
	private Drawable globeImage;

	public MenuListAdapter(Context context, int viewResourceId) {
		super(context, viewResourceId);
		this.viewResourceId = viewResourceId;
		this.context = context;
		// Both icons are loaded once here and shared by every row.
		fileImage = context.getResources().getDrawable(R.drawable.ic_action_editor_insert_drive_file);
		globeImage = context.getResources().getDrawable(R.drawable.ic_action_social_public);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder = null;
		View view=convertView;
		if(convertView==null){
			// The context must be an AppCompatActivity for its inflater, and the row layout must
			// contain R.id.name and R.id.image.
			view = ((AppCompatActivity)context).getLayoutInflater().inflate(viewResourceId, parent, false);
			holder = new Holder();
			holder.name = (TextView)view.findViewById(R.id.name);
			holder.image = (ImageView)view.findViewById(R.id.image);
			view.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		String name = getItem(position);
		// Only the exact " - Pdf" suffix is hidden. The icon test below uses the full label,
		// case-insensitively, so any label containing "pdf" gets the file icon.
		holder.name.setText(name.replaceAll(" - Pdf", ""));
		
		if(name.toLowerCase().contains("pdf")){
			holder.image.setImageDrawable(fileImage);
		}else{
			holder.image.setImageDrawable(globeImage);
		}
			
		return view;
	}

	class Holder{
		ImageView image;
		TextView name;
	}

	

}
