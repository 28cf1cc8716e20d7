/*
 * Feeds DocumentsActivity's RecyclerView one card per Document and turns row taps into calls on
 * the presenter. The list passed in is kept and rewritten in place by updateItems. The listener is
 * looked up on each click, so setListener also takes effect for rows already on screen.
 */
package io.zalderel.droid.beacon.ui.documents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.entities.Document;

import java.util.List;

class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.DocumentViewHolder> {

    /**
     * The adapter owns this list after construction, and updateItems clears and refills it, so it
     * must be a mutable list.
     */
    private final List<Document> items;
    private final LayoutInflater layoutInflater;
    private DocumentsContract.Listener listener;

    DocumentsAdapter(Context context, DocumentsContract.Listener listener, List<Document> items) {
        this.items = items;
        this.layoutInflater = LayoutInflater.from(context);
        this.listener=listener;
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = layoutInflater.inflate(R.layout.card_document, parent, false);
        return new DocumentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {
        holder.setItem(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void setListener(DocumentsContract.Listener listener){
        this.listener=listener;
    }

    void updateItems(List<Document> documentList) {
        items.clear();
        items.addAll(documentList);
        // Redraws every row, since any part of the content may have changed.
        notifyDataSetChanged();
    }

    class DocumentViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.text)
        TextView titleView;
        @BindView(R.id.download_button)
        View downloadButton;

        private Document item;

        DocumentViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // Both listeners are set once per holder and read item and the adapter's listener at
            // click time. A recycled holder therefore acts on whichever document setItem gave it
            // last.
            itemView.setOnClickListener(view -> listener.openDocument(item));
            downloadButton.setOnClickListener(view -> listener.downloadDocument(item));
        }

        public void setItem(Document item) {
            this.item = item;
            // Only the name is shown; the activity reads the link later, when opening or
            // downloading.
            titleView.setText(item.name);
        }
    }
}
