/*
 * Shows a star-rating dialog that starts at the user's current rating, passes the picked value to
 * a callback and then closes itself. newInstance stores the starting rating in the arguments under
 * RATING, and onCreateDialog reads it back. Call setRatingChangedListener to receive the value,
 * because the default callback does nothing.
 */
package fi.weldevel.aaltospace.room.facility

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import fi.weldevel.aaltospace.R
import me.zhanghai.android.materialratingbar.MaterialRatingBar

const val RATING = "RATING"

class RatingDialog: DialogFragment() {
  private var listener: (rating: Float) -> Unit = {}

  companion object {
    fun newInstance(currentUserRating: Int): RatingDialog {
      val dialog = RatingDialog()
      val args = Bundle()
      args.putInt(
        RATING,
        currentUserRating,
      )
      dialog.arguments = args
      return dialog
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = activity!!
    val view = LayoutInflater.from(builder).inflate(R.layout.fragment_rating_dialog, null)
    view.findViewById<MaterialRatingBar>(R.id.ratingStars).apply {
      // If there are no arguments, the rating falls back to 0, so the stars start empty.
      this.rating = (arguments?.getInt(RATING) ?: 0).toFloat()
      this.setOnRatingChangeListener { _, rating ->
        listener(rating)
        // The dialog dismisses itself after each change, so a single tap both picks the rating and
        // closes it.
        dismiss()
      }
    }
      return AlertDialog.Builder(activity!!)
        .setTitle(getString(R.string.rate_this_space))
        .setView(view)
        .setNegativeButton(getString(R.string.Cancel)) { _, _ -> dismiss() }
        .create()
  }

  fun setRatingChangedListener(listener: (rating: Float) -> Unit) {
    this.listener = listener
  }
}
