package cz.obdalia.porter.blegui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that adds one footer row after the data items. An empty or null item list still shows
 * the footer.
 */
public abstract class FooterAdapter<T> extends BaseAdapter {
    private Context context;
    private List<T> items;
    private int footerLayoutId;

    /**
     * Constructor.
     *
     * @param items Data to be displayed.
     * @param footerLayoutId Resource ID of layout used as footer. List item layout is specified
     *                       in method getItemView().
     */
    public FooterAdapter(Context context, List<T> items,
                         int footerLayoutId) {
        this.context = context;
        this.footerLayoutId = footerLayoutId;
        // A null list becomes an empty one. A non-null list is kept by reference, so later changes
        // to it appear after notifyDataSetChanged().
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<>();
        }
    }

    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getCount() {
        // The extra position is the footer.
        return items.size() + 1;
    }

    @Override
    public T getItem(int index) {
        // The footer position has no item and returns null.
        return index < items.size() ? items.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Override this method to supply list item view.
     *
     * @param convertView Any view (just like in getView() in well known BaseAdapter).
     * Reuse it if not null.
     */
    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Subclasses receive only item positions. The footer is inflated anew each time, and
        // convertView is not reused for it.
        if (position < items.size()) {
            return getItemView(position, convertView, parent);
        } else {
            return LayoutInflater.from(context).inflate(footerLayoutId, parent, false);
        }
    }
}
