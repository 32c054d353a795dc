package fi.weldevel.aaltospace.payments;

import static fi.weldevel.aaltospace.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import eu.quamera.pia.TerminalBrowser;
import eu.quamera.pia.ui.webview.ThreeDSecureActivity;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import standin.backend.Backend;
import standin.backend.BackendServer;
import standin.terminal.PaymentTerminalServer;

/** Paying for a chargeable reservation made on the reservation screen, with the card process and the payment terminal. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PaymentActivityTest {

    private BackendServer backend;
    private PaymentTerminalServer terminal;

    @Before
    public void servers() throws Exception {
        backend = AppTestSupport.servers();
        AppTestSupport.atNoon(backend.state());
        System.setProperty("pia.terminal.url", TerminalBrowser.TERMINAL);
        terminal = PaymentTerminalServer.start(PaymentTerminalServer.PORT);
    }

    @After
    public void stopTerminal() {
        terminal.stop();
    }

    /** Reserves the chargeable project room A301 as the coworking identity; the payment screen that follows, and its card process. */
    private PaymentActivity reserveAndPay(MainActivity main) {
        MakeReservationActivity screen = MakeReservationActivityTest.openFromFindSpace(main, "A301").get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reservation_price).getVisibility());
        screen.findViewById(R.id.make_reservation_button).performClick();
        Intent payment = await(() -> {
            for (Intent i = shadowOf(screen).getNextStartedActivity(); i != null; i = shadowOf(screen).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(PaymentActivity.class.getName())) return i;
            }
            return null;
        });
        return Robolectric.buildActivity(PaymentActivity.class, payment).setup().get();
    }

    /** The card process started by the payment screen, after the payment is registered with the backend. */
    private static ThreeDSecureActivity cardProcess(PaymentActivity payment, ShadowActivity.IntentForResult[] launched) {
        launched[0] = shadowOf(payment).getNextStartedActivityForResult();
        ThreeDSecureActivity card = Robolectric.buildActivity(ThreeDSecureActivity.class, launched[0].intent).setup().get();
        await(() -> shadowOf(card.webView).getLastLoadedUrl());
        return card;
    }

    private static String status(PaymentActivity payment, int text) {
        return await(() -> payment.getString(text).contentEquals(((TextView) payment.findViewById(R.id.paymentStatus)).getText())
                ? payment.getString(text) : null);
    }

    private Backend.Reservation reservation() {
        return backend.state().reservations().stream().filter(r -> r.identityId.equals("cowork-tero")).reduce((a, b) -> b).get();
    }

    @Test
    public void paidReservationIsKept() throws Exception {
        terminal.setPaid(true);
        MainActivity main = AppTestSupport.signIn("+358401110002", "Coworking");
        PaymentActivity payment = reserveAndPay(main);
        ShadowActivity.IntentForResult[] launched = new ShadowActivity.IntentForResult[1];
        ThreeDSecureActivity card = cardProcess(payment, launched);
        assertEquals("registered", reservation().paymentStatus);

        assertTrue(TerminalBrowser.click(card.webView, "pay"));
        shadowOf(payment).receiveResult(launched[0].intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());

        status(payment, R.string.payment_successful);
        assertEquals(View.VISIBLE, payment.findViewById(R.id.paymentSuccessIcon).getVisibility());
        assertEquals("completed", reservation().paymentStatus);
        assertEquals("completed", backend.state().payments().get(0).status);
        assertTrue(!reservation().cancelled);
    }

    /** A payment the terminal declines fails, and one the payer cancels is cancelled; either way the reservation is cancelled. */
    @Test
    public void declinedOrCancelledPaymentCancelsTheReservation() throws Exception {
        MainActivity main = AppTestSupport.signIn("+358401110002", "Coworking");
        String[] links = {"pay", "cancel"};
        int[] texts = {R.string.payment_failed_for_some_reason, R.string.payment_cancelled};
        for (int i = 0; i < 2; i++) {
            PaymentActivity payment = reserveAndPay(main);
            ShadowActivity.IntentForResult[] launched = new ShadowActivity.IntentForResult[1];
            ThreeDSecureActivity card = cardProcess(payment, launched);
            TerminalBrowser.click(card.webView, links[i]);
            shadowOf(payment).receiveResult(launched[0].intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());

            status(payment, texts[i]);
            assertEquals(View.VISIBLE, payment.findViewById(R.id.paymentFailureIcon).getVisibility());
            assertTrue(reservation().cancelled);
        }
        assertEquals(2, backend.state().reservations().stream().filter(r -> r.identityId.equals("cowork-tero")).count());
    }
}
