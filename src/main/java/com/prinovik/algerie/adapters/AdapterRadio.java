/*
 * Binds a list of Radio objects to item_radio rows showing name and category, and passes taps on a
 * row or its overflow button to caller-set listeners, together with the radio and its position.
 * The list is kept by reference, so a caller that changes it must notify the adapter to see the
 * change.
 */
package com.prinovik.algerie.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinovik.algerie.R;
import com.prinovik.algerie.models.Radio;

import java.util.List;

public class AdapterRadio extends RecyclerView.Adapter<AdapterRadio.ViewHolder> {

    private final Context context;
    private final List<Radio> items;
    /**
     * Must be set before any row is tapped: the row click calls it with no null check.
     */
    private OnItemClickListener onItemClickListener;
    private OnItemClickListener onItemOverflowClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, Radio radio, int position);
    }

    public AdapterRadio(Context context, RecyclerView recyclerView, List<Radio> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemOverflowClickListener(OnItemClickListener onItemOverflowClickListener) {
        this.onItemOverflowClickListener = onItemOverflowClickListener;
    }

    /**
     * Looks up a row's views once, so rebinding a recycled row doesn't search again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView radio_name;
        final TextView category_name;
        final View overflow;

        ViewHolder(View view) {
            super(view);
            radio_name = view.findViewById(R.id.radio_name);
            category_name = view.findViewById(R.id.category_name);
            overflow = view.findViewById(R.id.overflow);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies
        // layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_radio, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Radio radio = items.get(position);
        holder.radio_name.setText(radio.radio_name);
        holder.category_name.setText(radio.category_name);
        // The position captured here is the one at bind time, and it is passed as is to the
        // listener.
        holder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(v, radio, position));
        // A list without an overflow listener, such as the home list, shows no overflow button.
        holder.overflow.setVisibility(onItemOverflowClickListener == null ? View.GONE : View.VISIBLE);
        holder.overflow.setOnClickListener(v -> onItemOverflowClickListener.onItemClick(v, radio, position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
