/*
 * Supplies the section bar's list with one item per section title. Each new holder is registered
 * in the owner's items set so the selection can be refreshed across live rows.
 */
package app.pdf.navigation;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.toc.TableOfContents;

public class SectionListAdapter extends RecyclerView.Adapter
{

    public final SectionListView owner;
    public final TableOfContents summary;

    public SectionListAdapter(SectionListView owner, TableOfContents summary)
    {
        this.owner = owner;
        this.summary = summary;
    }

    @Override
    public int getItemCount()
    {
        // A null summary gives an empty list.
        return (this.summary != null) ? this.summary.sectionTitles.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // Binding stores the position as the item's section index and refreshes its highlight. An
        // out-of-range position leaves the holder untouched.
        if (summary != null && summary.sectionTitles.size() > position)
        {
            SectionListView.SectionItemView view = ((SectionListView.SectionItemHolder) holder).view;
            String sectionTitle = summary.sectionTitles.get(position);
            view.label.setText(sectionTitle.toUpperCase());
            view.sectionIndex = position;
            view.updateSelection();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Registration lets SectionListView refresh and re-highlight this row later.
        SectionListView.SectionItemHolder holder = new SectionListView.SectionItemHolder(owner.new SectionItemView(owner.getContext()));
        owner.items.add(holder);

        return holder;
    }
}
