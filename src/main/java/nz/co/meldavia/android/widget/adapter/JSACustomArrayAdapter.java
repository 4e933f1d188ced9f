package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An ArrayAdapter that inflates the row layout once per row view, keeps one row wrapper of type W
 * in the view's tag, and reuses both when the view is recycled.
 */
public abstract class JSACustomArrayAdapter<T, W extends JSACustomRowWrapper> extends ArrayAdapter<T> {

    private final Class<W> mWrapperClass;
    private final int mRowLayout;

    @SuppressWarnings("unchecked")
    public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int rowLayout, List<? extends T> items) {
        super(context, rowLayout, (List<T>) items);
        mWrapperClass = wrapperClass;
        mRowLayout = rowLayout;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(mRowLayout, parent, false);
            try {
                row.setTag(mWrapperClass.getConstructor(View.class).newInstance(row));
            } catch (Exception e) {
                throw new IllegalStateException("row wrapper needs a public (View) constructor: " + mWrapperClass, e);
            }
        }
        updateRow((W) row.getTag(), getItem(position));
        return row;
    }

    protected abstract void updateRow(W rowWrapper, T item);
}
