/*
 * Lets the user reorder and drop entries of a list of Uri strings passed in the launching Intent,
 * showing each row as the Uri's last path segment. The touch callback and the adapter share mList:
 * the callback edits it in place and then tells the adapter, so the rows follow the list. Both
 * fields are set in onCreate, so no touch event can be handled before it runs.
 */
package com.brirofen.mediaconverter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows the chosen files ("mAppList") in order: dragging an item moves it and swiping removes it.
 * Leaving the screen returns RESULT_OK with the list in its new order under "mListView".
 */
public class ItemDragActivity extends AppCompatActivity {
    /**
     * The working order; index i always matches adapter position i, so each change to it must be
     * followed by the matching notify call.
     */
    private ArrayList<String> mList;

    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * Up and down drags reorder the list; left and right swipes both remove, since onSwiped
     * ignores the direction.
     */
    final ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            int from = source.getAdapterPosition(), to = target.getAdapterPosition();
            // Removing first and then inserting puts the item at its final index: moving 0 to 2 in
            // [a, b, c] gives [b, c] and then [b, c, a].
            mList.add(to, mList.remove(from));
            // The same from and to positions as the list edit, so RecyclerView animates only this
            // one move.
            adapter.notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // The position is read before the removal, and the same index goes to
            // notifyItemRemoved; the list may become empty.
            int position = viewHolder.getAdapterPosition();
            mList.remove(position);
            adapter.notifyItemRemoved(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching Intent must carry mAppList, because copying a null list throws.
        setContentView(R.layout.activity_item_drag);
        // A copy, so that the caller's list is left as it was until the result comes back.
        mList = new ArrayList<String>(getIntent().getStringArrayListExtra("mAppList"));

        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // simple_list_item_1 has a TextView as its root, which is why onBindViewHolder
                // casts itemView to TextView; RecyclerView attaches the row itself, hence false.
                View item = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                // ViewHolder is abstract, so an empty anonymous subclass is enough to hold the
                // row.
                return new RecyclerView.ViewHolder(item) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(Uri.parse(mList.get(position)).getLastPathSegment());
            }

            @Override
            public int getItemCount() {
                // Read on each call, so rows vanish as items are swiped away.
                return mList.size();
            }
        };
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        new ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView);
    }

    @Override
    public void finish() {
        // Because finish is overridden, leaving by Back also returns RESULT_OK, with whatever
        // mList holds at that moment. The result must be set before super.finish.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("mListView", mList));
        super.finish();
    }
}
