package io.zalderel.droid.beacon.ui.home.map;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.entities.Reportable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists reports and facilities with their type icon, title and creation time. A row tap opens the
 * report's details; the more button asks the listener for the report's popup menu.
 */
public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ViewHolder> {

    private List<Reportable> reports = new ArrayList<>();
    private ReportPopupListener listener;

    public interface ReportPopupListener {
        void showReportPopup(View v, Reportable report);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconImg;
        public TextView titleTxt;
        public TextView dateTxt;
        public ImageButton optionsButton;

        public ViewHolder(View v) {
            super(v);
            iconImg = v.findViewById(R.id.report_icon);
            titleTxt = v.findViewById(R.id.report_title);
            dateTxt = v.findViewById(R.id.report_date);
            optionsButton = v.findViewById(R.id.report_more_button);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_report, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Reportable report = reports.get(position);
        holder.iconImg.setImageResource(report.getIcon());
        holder.titleTxt.setText(report.getTitle());

        // Facilities may have no creation time; the row then shows none.
        Date date = report.getCreatedOn();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy,  h:mm a", Locale.getDefault());
        holder.dateTxt.setText(date != null ? dateFormat.format(date) : "");

        holder.itemView.setOnClickListener(v -> ReportDetailActivity.launch(v.getContext(), report));
        // The listener is read at click time, so setting it after binding still takes effect.
        holder.optionsButton.setOnClickListener(v -> {
            if (listener != null)
                listener.showReportPopup(v, report);
        });
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    /**
     * Puts the report at the top; an entry that is not in the list yet is still inserted.
     */
    public void moveReportToBeginning(Reportable report) {
        reports.remove(report);
        reports.add(0, report);
        notifyDataSetChanged();
    }

    /**
     * Copies the items, so later changes to the caller's list have no effect.
     */
    public void setData(List<Reportable> data) {
        reports.clear();
        reports.addAll(data);
        notifyDataSetChanged();
    }

    public void setShowPopupListener(ReportPopupListener listener) {
        this.listener = listener;
    }
}
