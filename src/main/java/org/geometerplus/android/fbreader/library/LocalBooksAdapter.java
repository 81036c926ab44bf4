/*
 * Binds rows of a book cursor to list items that show the title, the author and a cover image
 * loaded from a file path. It also caches every title, so getItem can answer by position without
 * moving the cursor. The column indexes assume the _id,title,author,coverPath order of the cursors
 * that MyBooksDatabase returns.
 */
package org.geometerplus.android.fbreader.library;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.zlibrary.ui.android.R;

public class LocalBooksAdapter extends CursorAdapter {

    /**
     * Index 0 is _id, which CursorAdapter requires; these three must follow the SELECT column
     * order.
     */
    protected static final int COLUMN_INDEX_TITLE = 1;
    protected static final int COLUMN_INDEX_AUTHOR = 2;
    protected static final int COLUMN_INDEX_COVER_PATH = 3;

    protected Cursor cursor;
    protected List<String> titles;

    public LocalBooksAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        cursor = c;
        setTitles(c);
    }

    /**
     * Caches all titles once. An empty cursor, or none (a re-created search result), leaves titles
     * null. The cursor ends on its last row, which is fine because CursorAdapter moves to each
     * position before bindView.
     */
    protected void setTitles(Cursor c) {
        if (c == null || c.getCount() == 0) {
            return;
        }
        titles = new ArrayList<String>(c.getCount());
        c.moveToFirst();
        titles.add(c.getString(COLUMN_INDEX_TITLE));
        while (c.moveToNext()) {
            titles.add(c.getString(COLUMN_INDEX_TITLE));
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        String title = cursor.getString(COLUMN_INDEX_TITLE);
        holder.tv_name.setText(title);

        String coverPath = cursor.getString(COLUMN_INDEX_COVER_PATH);
        // createFromPath yields null when the file can't be decoded, which leaves the image view
        // empty.
        Drawable cover = Drawable.createFromPath(coverPath);
        holder.iv.setImageDrawable(cover);

        String authorStr = cursor.getString(COLUMN_INDEX_AUTHOR);
        holder.tv_summary.setText(authorStr);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list attaches the view itself; passing the parent
        // still applies its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_tree_item, parent, false);
        // The holder is stored as the tag so that bindView can cast it back each time the view is
        // reused.
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public Object getItem(int position) {
        // Answers from the cache built at construction, or null when that cursor was empty or
        // null.
        return titles != null ? titles.get(position) : null;
    }
    
}
