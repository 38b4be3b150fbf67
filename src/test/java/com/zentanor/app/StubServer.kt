package com.zentanor.app

import com.zentanor.app.data.remote.WpApiClient
import com.zentanor.stubs.TeamServerStub
import org.junit.rules.ExternalResource

/**
 * A class rule: starts the stand-in team server (stubs/) on a free port of 127.0.0.1 before the app of
 * the test class is created and points the app's server address (zentanor.server.url) at it.
 */
class StubServer : ExternalResource() {
    val stub = TeamServerStub()
    private var previousUrl: String? = null

    override fun before() {
        stub.start()
        previousUrl = System.getProperty(WpApiClient.SERVER_URL_PROPERTY)
        System.setProperty(WpApiClient.SERVER_URL_PROPERTY, stub.baseUrl)
    }

    override fun after() {
        stub.stop()
        previousUrl?.let { System.setProperty(WpApiClient.SERVER_URL_PROPERTY, it) } ?: System.clearProperty(WpApiClient.SERVER_URL_PROPERTY)
    }
}
