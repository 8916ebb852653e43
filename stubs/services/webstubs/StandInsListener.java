/*
 * Brings the web stand-ins (WebStandIns) up when a surefire run starts, outside Robolectric's
 * sandbox, so that every test and the app's start find them. Registered in pom.xml.
 */
package webstubs;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StandInsListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        WebStandIns.start();
    }
}
