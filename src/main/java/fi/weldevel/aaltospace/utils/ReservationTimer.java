/*
 * Counts down a reservation's length in one-second ticks, reports mm:ss text and whole-minute
 * changes to listeners, and signals the end. It also builds the notifications for an ongoing or
 * ending reservation. Callers create it through build and start it as a CountDownTimer; remaining
 * and lastMinuteEmitted change only in onTick. The notification builders wire PendingIntents to
 * MainActivity and to the cancel and extend broadcast receivers, passing the reservation under
 * RESERVATION.
 */
package fi.weldevel.aaltospace.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;

import androidx.core.app.NotificationCompat;

import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.models.Reservation;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ReservationTimer extends CountDownTimer {
    /**
     * Intent extra key for the reservation sent to the cancel and extend receivers.
     */
    public static final String RESERVATION = "RESERVATION_INTENT";

    public interface TimeChangedListener {
        void onTimeChanged(String time);
    }

    public interface TimeElapsedListener {
        void onTimeElapsed();
        void onMinutesRemaining(int mins);
    }

    /**
     * Last millisUntilFinished seen in onTick; it stays 0 until the first tick.
     */
    private long remaining = 0;
    private long total = 0;
    /**
     * Minute value last used for onMinutesRemaining; -1 means nothing has been reported yet.
     */
    private int lastMinuteEmitted = -1;

    private TimeChangedListener listener;
    private TimeElapsedListener timeElapsedListener;

    private ReservationTimer(long millisInFuture) {
        super(millisInFuture, TimeUnit.SECONDS.toMillis(1));
        total = millisInFuture;
    }

    private ReservationTimer(Reservation reservation) {
        super(reservation.durationMs(), TimeUnit.SECONDS.toMillis(1));
        total = reservation.durationMs();
    }

    /**
     * From Android 12 (API 31), a PendingIntent must state its mutability, so FLAG_MUTABLE or
     * FLAG_IMMUTABLE is added to FLAG_UPDATE_CURRENT. Earlier versions get FLAG_UPDATE_CURRENT
     * alone and ignore mutable.
     */
    public static int getPendingIntentFlag(boolean mutable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (mutable) {
                flags |= PendingIntent.FLAG_MUTABLE;
            } else {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            return flags;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    public static ReservationTimer build(Reservation reservation, TimeChangedListener listener, TimeElapsedListener timeElapsedListener) {
        ReservationTimer timer = new ReservationTimer(reservation);
        timer.setTimeChangedListener(listener);
        timer.setTimeElapsedListener(timeElapsedListener);
        return timer;
    }

    public static ReservationTimer build(long millisInFuture, TimeChangedListener listener, TimeElapsedListener timeElapsedListener) {
        ReservationTimer timer = new ReservationTimer(millisInFuture);
        timer.setTimeChangedListener(listener);
        timer.setTimeElapsedListener(timeElapsedListener);
        return timer;
    }

    public long getTotalMillis() {
        return total;
    }

    public long getRemaining() {
        return remaining;
    }

    public void setTimeChangedListener(TimeChangedListener listener) {
        this.listener = listener;
    }

    public void setTimeElapsedListener(TimeElapsedListener listener) {
        this.timeElapsedListener = listener;
    }

    @Override
    public String toString() {
        return "ReservationTimer={remaining: " + remaining + ", listener: " + listener + "}";
    }

    /**
     * Gives whole minutes, then the seconds left over. For example, 125,400 ms gives 2 minutes and
     * 125 − 120 = 5 seconds, "02:05". Minutes are not capped at 59, so 90 minutes prints "90:00".
     */
    private String formatTime(long millis) {
        return String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    public static NotificationCompat.Builder buildOngoingNotification(Context context, Reservation reservation) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        intent.putExtra("facility", reservation.getFacility());
        // Intents that differ in action do not match for PendingIntent lookup. This keeps this
        // content intent apart from the ending notification's, though both use request code 0.
        intent.setAction("121212");
        Intent cancelReservationIntent = new Intent(context, CancelReservationBroadcastReceiver.class);
        cancelReservationIntent.putExtra(ReservationTimer.RESERVATION, reservation);

        // Request code 0 with FLAG_UPDATE_CURRENT means a matching existing PendingIntent has its
        // extras replaced by this reservation's facility.
        PendingIntent goToActivity = PendingIntent.getActivity(context, 0, intent, getPendingIntentFlag(true));
        // The request code is the current time cut to int, so it varies per call and each build
        // gets its own cancel PendingIntent instead of updating one.
        PendingIntent cancelReservationPendingIntent =
                PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), cancelReservationIntent, getPendingIntentFlag(true));

        String contentText;
        // Full-day reservations show fixed text. Otherwise the duration is inserted in whole
        // minutes, for example 5,400,000 ms gives 90.
        if (reservation.isFullDay()) {
            contentText = context.getString(R.string.ongoing_fullday_reservation_notification_content);
        } else {
            contentText = context.getString(R.string.ongoing_reservation_notification_content,
                TimeUnit.MILLISECONDS.toMinutes(reservation.durationMs()));
        }

        return new NotificationCompat.Builder(context, "reservation")
                .setContentIntent(goToActivity)
                .setContentTitle(context.getString(R.string.ongoing_reservation_notification_title, reservation.getFacility().getSpaceId()))
                .setContentText(contentText)
                .setSmallIcon(R.mipmap.notification_icon)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.Cancel), cancelReservationPendingIntent)
                .setOngoing(true)
                .setUsesChronometer(true);
    }

    /**
     * Builds a notification with the default notification sound and an Extend action that
     * broadcasts the reservation to ExtendReservationBroadcastReceiver. Tapping it opens
     * MainActivity with the facility, as the ongoing notification does.
     */
    public Notification buildReservationEndingNotification(Context context, Reservation reservation){
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent extendReservationIntent = new Intent(context, ExtendReservationBroadcastReceiver.class);
        extendReservationIntent.putExtra(RESERVATION, reservation);
        PendingIntent extendReservationPendingIntent =
                PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), extendReservationIntent, getPendingIntentFlag(true));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "reservation")
                .setContentTitle(context.getString(R.string.ongoing_reservation_notification_title, reservation.getFacility().getSpaceId()))
                .addAction(android.R.drawable.ic_menu_add, context.getString(R.string.extend), extendReservationPendingIntent)
                .setContentText(context.getString(R.string.reservation_ending_content))
                .setSmallIcon(R.mipmap.notification_icon)
                .setSound(alarmSound);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("facility", reservation.getFacility());
        intent.setAction("1211212");
        PendingIntent goToActivity = PendingIntent.getActivity(context, 0, intent, getPendingIntentFlag(true)); //mutable

        builder.setContentIntent(goToActivity);

        return builder.build();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        remaining = millisUntilFinished;
        if (listener != null) {
            listener.onTimeChanged(formatTime(millisUntilFinished));
        }
        int mins = (int) TimeUnit.MILLISECONDS.toMinutes(remaining);
        if (lastMinuteEmitted == -1 || mins < lastMinuteEmitted) {
            lastMinuteEmitted = mins;
            timeElapsedListener.onMinutesRemaining(mins + 1);
        }
    }

    @Override
    public void onFinish() {
        // CountDownTimer does not run a final onTick at zero, so the text listener is not sent
        // "00:00" when the timer ends.
        if (timeElapsedListener != null) {
            timeElapsedListener.onTimeElapsed();
        }
    }
}
