/*
 * Binds a cursor to a RecyclerView. onCreate inflates the layout, picks one or two columns and
 * attaches a single RowAdapter for the activity's life. swapCursor later gives the adapter a new
 * cursor and asks for a full redraw. For each visible row the adapter moves the shared cursor to
 * that row and reads the title, description, pubdate and thumb columns by name, so any cursor
 * passed in must have those columns. Until a cursor is set, or once it is closed, the list shows
 * no rows.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen with one list of feed items (title, description, date, thumbnail address) over a
 * cursor, laid out by ColumnGridLayoutManager, and an ad area (R.id.contentAdLayout) below it.
 */
public abstract class AndromoRecyclerActivity extends FragmentActivity {
    protected RecyclerView recyclerView;
    /**
     * Created with the activity and never replaced; swapCursor changes only the cursor it reads.
     */
    private final RowAdapter adapter = new RowAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_activity);
        recyclerView = findViewById(R.id.list);
        // Two columns when ScreenUtils reports column mode, else one; chosen once, when the
        // activity is created.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, ScreenUtils.isColumnMode(this) ? 2 : 1));
        recyclerView.setAdapter(adapter);
    }

    /**
     * The previous cursor is not closed here, so whoever owns it must close it; passing null
     * empties the list, because getItemCount then returns 0.
     */
    public void swapCursor(Cursor cursor) {
        adapter.cursor = cursor;
        // A whole-list change is reported, so every visible row is bound again.
        adapter.notifyDataSetChanged();
    }

    /** Hook for screens that load their ad later than onCreate. */
    public void onDelayedAdLoad() {
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per row view, so binding a recycled row does not search the view tree
         * again.
         */
        final TextView title, description, date, thumb;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            date = row.findViewById(R.id.date);
            thumb = row.findViewById(R.id.thumb);
        }
    }

    static final class RowAdapter extends RecyclerView.Adapter<RowHolder> {
        Cursor cursor;

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // The one shared cursor is repositioned on every bind, so after binding it rests on
            // the last bound row; a missing column throws IllegalArgumentException from
            // getColumnIndexOrThrow.
            cursor.moveToPosition(position);
            holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
            holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
            holder.thumb.setText(cursor.getString(cursor.getColumnIndexOrThrow("thumb")));
        }

        @Override
        public int getItemCount() {
            // A null or closed cursor counts as empty, so onBindViewHolder is never asked to read
            // from it.
            return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
        }
    }
}
