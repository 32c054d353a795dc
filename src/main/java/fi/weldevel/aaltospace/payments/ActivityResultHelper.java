package fi.weldevel.aaltospace.payments;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import eu.quamera.pia.card.CardProcessActivityLauncherInput;
import eu.quamera.pia.card.CardProcessActivityResultContract;

class ActivityResultHelper {


    /**
     * Must be called before the activity reaches STARTED; later registration throws
     * IllegalStateException.
     */
    public static ActivityResultLauncher<CardProcessActivityLauncherInput> launcherForCard(PaymentActivity activity, ActivityResultCallback callback) {

        CardProcessActivityResultContract resultContract = new CardProcessActivityResultContract();
        return activity.registerForActivityResult(resultContract, callback);
    }

}
