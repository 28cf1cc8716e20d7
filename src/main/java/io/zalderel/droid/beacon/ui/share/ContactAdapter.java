/*
 * Shows share contacts in a RecyclerView, each as a name plus its email, or its phone when there
 * is no email. Taps go to an optional listener. When removal is enabled, a button on each row
 * deletes that contact from the adapter's own list.
 */
package io.zalderel.droid.beacon.ui.share;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.entities.ShareContact;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {

    /**
     * The adapter's own list, which setData and addContact fill and removeContact shrinks. getData
     * exposes it directly.
     */
    private List<ShareContact> data = new ArrayList<>();
    private OnContactClickListener listener;
    private boolean removeEnabled = false;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_share_contact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ShareContact contact = data.get(position);
        holder.name.setText(Utils.null2Empty(contact.name));
        // Email takes priority over phone, and the text is cleared when both are empty so a
        // recycled row does not keep an old value.
        if (!Utils.isEmpty(contact.email)) {
            holder.info.setText(contact.email);
        } else if (!Utils.isEmpty(contact.phone)) {
            holder.info.setText(contact.phone);
        } else {
            holder.info.setText("");
        }


        holder.itemView.setOnClickListener(v -> contactSelected(contact));
        // removeEnabled is read only here, so enableRemove takes effect when rows are next bound.
        holder.remove.setVisibility(removeEnabled ? View.VISIBLE : View.GONE);
        holder.remove.setOnClickListener(view -> removeContact(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setData(List<ShareContact> data) {
        // Copies the entries into the adapter's own list instead of keeping the caller's list.
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public List<ShareContact> getData() {
        return data;
    }

    public void setListener(OnContactClickListener clickListener) {
        this.listener = clickListener;
    }

    public void enableRemove(boolean value) {
        this.removeEnabled = value;
    }

    public void addContact(ShareContact contact) {
        this.data.add(contact);
        notifyDataSetChanged();
    }

    private void removeContact(int index) {
        this.data.remove(index);
        notifyDataSetChanged();
    }

    private void contactSelected(ShareContact contact) {
        // Taps are ignored until a listener is set.
        if (listener != null) {
            listener.onContactClicked(contact);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView name;
        AppCompatTextView info;
        AppCompatImageButton remove;

        public ViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        private void init(View view) {
            this.name = view.findViewById(R.id.share_contact_name);
            this.info = view.findViewById(R.id.share_contact_info);
            this.remove = view.findViewById(R.id.share_contact_remove);
        }
    }

    public interface OnContactClickListener {
        public void onContactClicked(ShareContact contact);
    }
}
