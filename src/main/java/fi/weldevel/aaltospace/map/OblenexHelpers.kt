/*
 * Extension functions that render a Door.State onto the door views and turn exceptions into the
 * error types the UI shows. The background, icon, text and button setters each map states
 * separately, so a new state needs handling in every one. toUIError is the single mapping behind
 * the three error setters.
 */
package fi.weldevel.aaltospace.map

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.oblenex.OblenexError
import fi.weldevel.aaltospace.models.Door

/**
 * NEARBY and OPEN share green, and NOT_AVAILABLE and NOT_FOUND share gray. Any unlisted state,
 * such as NONE, throws IllegalStateException.
 */
fun View.setViewBackgroundState(state: Door.State) = when (state) {
    Door.State.NEARBY -> {
        setBackgroundColor(ContextCompat.getColor(context, R.color.green))
    }
    Door.State.NOT_AVAILABLE -> {
        setBackgroundColor(ContextCompat.getColor(context, R.color.mainGray))
    }
    Door.State.NOT_FOUND -> {
        setBackgroundColor(ContextCompat.getColor(context, R.color.mainGray))
    }
    Door.State.NOT_PERMITTED -> {
        setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDisabled))
    }
    Door.State.OPEN -> {
        setBackgroundColor(ContextCompat.getColor(context, R.color.green))
    }
    Door.State.OPENING -> {
        setBackgroundColor(ContextCompat.getColor(context, R.color.darkGreen))
    }
    else -> throw IllegalStateException()
}

/**
 * The closed icon is used unless the door is OPEN or OPENING; unlisted states throw.
 */
fun ImageView.setImageState(state: Door.State) = when (state) {
    Door.State.NEARBY -> {
        setImageState(R.drawable.ic_door_closed)
    }
    Door.State.NOT_AVAILABLE -> {
        setImageState(R.drawable.ic_door_closed)
    }
    Door.State.NOT_FOUND -> {
        setImageState(R.drawable.ic_door_closed)
    }
    Door.State.NOT_PERMITTED -> {
        setImageState(R.drawable.ic_door_closed)
    }
    Door.State.OPEN -> {
        setImageState(R.drawable.ic_door_open)
    }
    Door.State.OPENING -> {
        setImageState(R.drawable.ic_door_open)
    }
    else -> throw IllegalStateException()
}

/**
 * If the drawable cannot be loaded, apply is skipped and setImageDrawable gets null, which clears
 * the image.
 */
private fun ImageView.setImageState(@DrawableRes drawable: Int) {
    background = ContextCompat.getDrawable(context, R.drawable.bg_circle_border)
    (ContextCompat.getDrawable(context, drawable))?.apply {
        setTint(ContextCompat.getColor(context, android.R.color.white))
    }.let {
        setImageDrawable(it)
    }
}

/**
 * Unlisted states clear the text instead of throwing. NOT_FOUND also shows a toast every time it
 * is applied.
 */
fun TextView.setTextState(state: Door.State) = when (state) {
    Door.State.NEARBY -> {
        setText(R.string.door_click_to_open)
    }
    Door.State.NOT_AVAILABLE -> {
        text = null
    }
    Door.State.NOT_FOUND -> {
        Toast.makeText(context, context.getString(R.string.door_is_not_nearby), Toast.LENGTH_SHORT).show()
        text = null
    }
    Door.State.NOT_PERMITTED -> {
        text = null
    }
    Door.State.OPEN -> {
        setText(R.string.door_unlocked)
    }
    Door.State.OPENING -> {
        setText(R.string.door_opening)
    }
    else -> {
        text = null
    }
}

/**
 * Only NEARBY enables the button.
 */
fun Button.setOpenButtonState(state: Door.State) = when (state) {
    Door.State.NEARBY -> isEnabled = true
    Door.State.NOT_AVAILABLE -> isEnabled = false
    Door.State.NOT_FOUND -> isEnabled = false
    Door.State.NOT_PERMITTED -> isEnabled = false
    Door.State.OPEN -> isEnabled = false
    Door.State.OPENING -> isEnabled = false
    Door.State.NONE -> isEnabled = false
}

fun View.setErrorVisibility(exception: Exception) {
    // Only an Unauthorized error that re-login cannot solve hides the view; UnauthorizedWithLogin
    // and every other error show it.
    visibility = if (exception.toUIError() == OblenexErrorType.Unauthorized) View.GONE else View.VISIBLE
}

fun TextView.setErrorMessage(exception: Exception) {
    setText(exception.toUIError().title)
}

fun TextView.setErrorResolve(exception: Exception) {
    setText(exception.toUIError().actionTitle ?: 0)
}

/**
 * The first matching subtype wins, and any other exception maps to Common.
 */
fun Exception.toUIError() = when {
    this is OblenexError.Unauthorized -> if (this.solvableByReLogin) OblenexErrorType.UnauthorizedWithLogin else OblenexErrorType.Unauthorized
    this is OblenexError.MissingBluetooth -> OblenexErrorType.Bluetooth
    this is OblenexError.MissingDeviceLock -> OblenexErrorType.MissingDeviceLock
    this is OblenexError.MissingLocationPermission -> OblenexErrorType.LocationPermission
    this is OblenexError.MissingLocation -> OblenexErrorType.Location
    else -> OblenexErrorType.Common
}

/**
 * Returns the first door with a matching id across all buildings, or null when none matches.
 */
fun Collection<List<Door>>.findActiveDoor(activeDoorId: String): Door? {
    return flatten().firstOrNull { it.id == activeDoorId }
}
