/*
 * Presents several child adapters as one list under text headers, so a ListView can show grouped
 * rows. getItem, getItemViewType and getView each map a flat position to a section and a local
 * position in the same way: they walk the sections in the order addSection received them and
 * subtract each section's row count plus one for its header. Counts and view types are computed
 * from the sections on every call, so adding a section changes the positions of every row after
 * it.
 */
package myplaces.pack;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List adapter made of sections: each section is one header row (disabled)
 * followed by the rows of its adapter, sections in the order they are added.
 * Positions count the headers: section k starts at the sum of the previous
 * sections' sizes + 1 each. getItemId(position) returns position.
 */
public class SeparatedListAdapter extends BaseAdapter {
	/**
	 * Headers take type 0, so every child's view types are shifted up by at least 1 and never
	 * clash with it.
	 */
	public static final int TYPE_SECTION_HEADER = 0;

	private final Context context;
	/**
	 * headers and sections are parallel lists: index s of one always belongs with index s of the
	 * other, because addSection appends to both.
	 */
	private final List<String> headers = new ArrayList<String>();
	private final List<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		this.context = context;
	}

	public void addSection(String header, Adapter adapter) {
		headers.add(header);
		sections.add(adapter);
	}

	public Object getItem(int position) {
		for (int s = 0; s < sections.size(); s++) {
			Adapter adapter = sections.get(s);
			// size includes the header row. Example with sections of 2 and 3 items, asking for
			// position 4: the first pass has size 3 and 4 is not below it, so position becomes 1;
			// the second pass has size 4, position 1 is not 0 and is below 4, so the result is the
			// second adapter's item 0.
			int size = adapter.getCount() + 1;
			if (position == 0) return headers.get(s);
			if (position < size) return adapter.getItem(position - 1);
			position -= size;
		}
		// Positions at or past getCount fall through every section and give null.
		return null;
	}

	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections)
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// one type for the headers plus the types of each section
		int total = 1;
		// Each section adds its own number of types, so the total must cover every shifted type
		// getItemViewType can return.
		for (Adapter adapter : sections)
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// type is the first shifted type of the current section. Example: if section A has 1 type
		// and section B has 2, A's type 0 becomes 1 and B's types 0 and 1 become 2 and 3.
		int type = 1;
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) return TYPE_SECTION_HEADER;
			if (position < size) {
				int itemType = adapter.getItemViewType(position - 1);
				// Negative types such as Adapter.IGNORE_ITEM_VIEW_TYPE are passed through
				// unshifted, so they keep their meaning for the list.
				return itemType < 0 ? itemType : type + itemType;
			}
			position -= size;
			// Advance the offset past this section's types before trying the next section.
			type += adapter.getViewTypeCount();
		}
		// Only reached for positions past the last row.
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// A position past the end gives -1, which is not the header type, so it counts as enabled.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (int s = 0; s < sections.size(); s++) {
			Adapter adapter = sections.get(s);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				// The cast relies on the ListView recycling views by view type: at a header
				// position convertView is either null or a previous header view.
				TextView header = (TextView) convertView;
				if (header == null)
					header = (TextView) LayoutInflater.from(context).inflate(R.layout.places_list_header, parent, false);
				header.setText(headers.get(s));
				return header;
			}
			// The child adapter gets its local position, minus the header, and the recycled view
			// untouched.
			if (position < size) return adapter.getView(position - 1, convertView, parent);
			position -= size;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}
}
