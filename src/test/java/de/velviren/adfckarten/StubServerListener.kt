/*
 * Hooks into the JUnit run's lifecycle so that StubServer.start() is called once, at
 * testRunStarted, before any test class runs.
 */
package de.velviren.adfckarten

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import stubserver.StubServer

/**
 * Starts the replacement for the app's servers before the first test, so that the app reaches it
 * from its start on (Robolectric creates the application before a test's own code runs).
 */
class StubServerListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        StubServer.start()
    }
}
