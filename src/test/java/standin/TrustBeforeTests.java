package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Run listener of the test JVM (surefire's {@code listener} property): makes the stand-in servers'
 * TLS identity and trusts it before the first test. A client made once per JVM, such as the map
 * SDK's shared OkHttp client (built at the first SDK start, in whichever test that is), takes the
 * trust there is when it is made, so the trust must come first.
 */
public class TrustBeforeTests extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        Tls.trustInThisJvm();
    }
}
