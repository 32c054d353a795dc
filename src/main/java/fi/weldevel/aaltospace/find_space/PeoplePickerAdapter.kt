/*
 * Shows a list of strings as tappable picker rows. Tapping a row smooth-scrolls the RecyclerView
 * passed in to that row, which lets a picker layout bring it to the centre. The adapter only
 * displays and scrolls; selection itself is left to the layout manager and its listeners.
 */
package fi.weldevel.aaltospace.find_space

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import fi.weldevel.aaltospace.R

class PeoplePickerAdapter(
    private val context: Context,
    private val dataList: List<String?>,
    private val recyclerView: RecyclerView
) :
    RecyclerView.Adapter<PeoplePickerAdapter.TextVH>() {


    /**
     * Looks up the text view once per inflated row, so rebinding only sets text and a listener.
     */
    class TextVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var pickerTxt: TextView

        init {
            pickerTxt = itemView.findViewById(R.id.picker_item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextVH {
        val itemView: View = LayoutInflater
            .from(context)
            .inflate(R.layout.picker_item_layout, parent, false)

        return TextVH(itemView)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: TextVH, position: Int) {
        holder.pickerTxt.text = dataList[position]

        // The listener captures the position at bind time; a new listener replaces the old one on
        // each rebind.
        holder.pickerTxt.setOnClickListener { view ->
            recyclerView.smoothScrollToPosition(position)
        }
    }
}
