package app.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Parcel;

import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultPlumbingTest {

    @Test
    public void trackedReferenceResolvesAfterAParcelRoundTrip() {
        Object payload = new Object();
        TrackedReference<Object> written = new TrackedReference<>(payload);
        Parcel parcel = Parcel.obtain();
        written.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TrackedReference<?> read = TrackedReference.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(written, read);
        assertSame(payload, read.getReference());
        written.weakenReference();
        assertSame(payload, read.getReference());
    }

    @Test
    public void contractHandsBackTheResultOrReportsAnUnexpectedIntent() {
        SerializableResultContract<String, String, AppCompatActivity> contract =
                new SerializableResultContract<>(AppCompatActivity.class, message -> "unexpected");
        Intent launch = contract.createIntent(RuntimeEnvironment.getApplication(), "input");
        assertEquals("input", launch.getSerializableExtra(SerializableResultContract.getKey()));
        Intent result = new Intent().putExtra(SerializableResultContract.getKey(), "paid");
        assertEquals("paid", contract.parseResult(0, result));
        assertEquals("unexpected", contract.parseResult(0, new Intent()));
        assertEquals("unexpected", contract.parseResult(0, null));
    }
}
