/*
 * Registers a card-processing activity result contract on a PaymentActivity and returns the
 * launcher; the callback receives the ProcessResult when the launched card activity finishes.
 */
package fi.weldevel.aaltospace.payments;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import eu.quamera.pia.CardProcessError;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.card.CardProcessActivityLauncherInput;
import eu.quamera.pia.card.CardProcessActivityResultContract;

class ActivityResultHelper {


    public static ActivityResultLauncher<CardProcessActivityLauncherInput> launcherForCard(PaymentActivity activity, ActivityResultCallback<ProcessResult<? extends CardProcessError>> callback) {

        CardProcessActivityResultContract resultContract = new CardProcessActivityResultContract();
        // AndroidX requires this registration before the activity reaches STARTED, otherwise it
        // throws IllegalStateException.
        return activity.registerForActivityResult(resultContract, callback);
    }

}
