/*
 * Checks what initSDK builds from its configuration: the request builder's environment, token and
 * property, and the Logger's metadata. It also checks whether the chirp discovery service exists,
 * reading the module's private field by reflection. An unknown environment name is refused with
 * IllegalArgumentException.
 */
package com.zalsano.mobile.stratissdkbridge

import com.zalsano.stratissdk.constants.ServerEnvironment
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.network.service.ServiceProvider
import java.lang.reflect.InvocationTargetException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.ReactHost

@RunWith(RobolectricTestRunner::class)
class StratisSDKBridgePackageTest {

    /**
     * Only the environment name and the chirp flag in propertyIntegrations vary between tests.
     */
    private fun configuration(environment: String, chirp: Boolean) = JSONObject()
        .put("serverEnvironment", environment).put("accessToken", "token-1").put("propertyID", "P-1")
        .put("remoteLoggingEnabled", false).put("loggingMetadata", JSONObject().put("app", "test"))
        .put("propertyIntegrations", JSONObject().put("chirp", chirp))

    private fun chirpService(host: ReactHost) =
        host.module.javaClass.getDeclaredField("chirpDeviceDiscoveryService").apply { isAccessible = true }.get(host.module)

    @Test
    fun packageGivesTheModuleAndInitSDKBuildsTheSDK() {
        val host = ReactHost()
        assertEquals("StratisSDKBridge", host.module.getName())

        host.call("initSDK", configuration("SANDBOX", chirp = false))

        val requests = ServiceProvider.shared.requestBuilder
        assertEquals(ServerEnvironment.SANDBOX, requests.serverEnvironment)
        assertEquals("token-1", requests.accessToken)
        assertEquals("P-1", requests.propertyID)
        assertEquals("test", Logger.metadata["app"])
        assertEquals("P-1", Logger.metadata["propertyID"])
        // The metadata joins the app value from loggingMetadata with propertyID and device_arch.
        assertTrue(Logger.metadata.containsKey("device_arch"))
        // With chirp false, the field stays null.
        assertNull(chirpService(host))
    }

    @Test
    fun chirpIntegrationCreatesTheChirpDiscoveryService() {
        val host = ReactHost()
        host.call("initSDK", configuration("DEV", chirp = true))
        assertNotNull(chirpService(host))
    }

    @Test(expected = IllegalArgumentException::class)
    fun unknownServerEnvironmentIsRefused() {
        // The module's exception arrives wrapped in InvocationTargetException; rethrowing its
        // target lets expected match the IllegalArgumentException from the unknown "STAGING".
        try {
            ReactHost().call("initSDK", configuration("STAGING", chirp = false))
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}
