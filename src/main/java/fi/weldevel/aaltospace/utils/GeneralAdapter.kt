/*
 * Provides a RecyclerView adapter base where subclasses choose a layout per item and create the
 * matching holder. The layout resource id from getLayoutId doubles as the view type, so
 * onCreateViewHolder inflates it directly and passes it to getViewHolder. Every holder is bound
 * through Binder, which receives the item and all three callbacks.
 */
package fi.weldevel.aaltospace.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class GeneralAdapter<T>(private val callback: (T) -> Unit, private val secondaryCallback: (T) -> Unit, private val tertiaryCallback: (T) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var listItems = listOf<T>()

    /**
     * Replaces the list reference and redraws every row, with no diffing.
     */
    fun setItems(listItems: List<T>) {
        this.listItems = listItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return getViewHolder(inflater.inflate(viewType, parent, false), viewType)
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    /**
     * The cast is unchecked, so a holder from getViewHolder that does not implement Binder throws
     * ClassCastException here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as Binder<T>).bind(listItems[position], callback, secondaryCallback, tertiaryCallback)
    }

    override fun getItemViewType(position: Int): Int {
        return getLayoutId(position, listItems[position])
    }

    protected abstract fun getLayoutId(position: Int, obj: T): Int
    abstract fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder

    interface Binder<T> {
        fun bind(data: T, callback: (T) -> Unit, secondaryCallback: (T) -> Unit, tertiaryCallback: (T) -> Unit)
    }
}
