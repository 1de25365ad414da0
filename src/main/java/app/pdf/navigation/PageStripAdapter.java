/*
 * Supplies the page strip list with one thumbnail per page, minus the page shown apart in the
 * owner's current page view. Each new holder is registered in the owner's holders set so it can be
 * re-laid out later.
 */
package app.pdf.navigation;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.material.data.Material;

public class PageStripAdapter extends RecyclerView.Adapter
{
    public final PageStripView owner;
    public final Material material;

    public PageStripAdapter(PageStripView owner, Material material)
    {
        this.owner = owner;
        this.material = material;
    }

    // One page (the first, or the last in reverse order) is shown apart in the current page view
    @Override
    public int getItemCount()
    {
        return material.getPages().length - 1;
    }

    /**
     * Normal order leaves out page 0, so position p binds page p + 1. Reverse order leaves out the
     * last page, so p binds page p. With 5 pages, position 0 binds page 1, or page 0 when
     * reversed.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        ((PageStripView.PageItemHolder) holder).item.bindPage(material.getPage(position + (material.reverseOrder ? 0 : 1)));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        PageStripView.PageItemHolder holder = new PageStripView.PageItemHolder(owner.new PageItemView(owner.getContext()));
        owner.holders.add(holder);

        return holder;
    }
}
