/*
 * Gives every subclass a running Backend from Phone.backend() before each test and stops it
 * afterwards. A test that replaces the Backend has to store the new one in the field so that it is
 * the one stopped.
 */
package ru.dratetec.xincal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Backend;

/** A test of the app on a phone, with the back end's stand-in up; a test may stop and restart it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Phone.backend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
