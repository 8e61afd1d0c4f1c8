package tech.solnovia.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.sdk.SdkTestSupport.BRAND
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY

@RunWith(AppTestRunner::class)
class SessionsTest {
    @Test
    fun sessionsAreMadeFoundReadBackAndDeleted() {
        val sdk = SdkTestSupport.sdk()
        // There is no default session until one is made.
        assertNull(sdk.defaultSession())

        val plain = sdk.defaultSession(CLIENT_KEY, "u1")
        assertEquals(null, plain.clientBrand())
        assertEquals(plain.sessionId(), sdk.defaultSession()!!.sessionId())
        // The same key gives the same session; a brand makes another one, which becomes the default.
        assertEquals(plain.sessionId(), sdk.session(CLIENT_KEY, "u1").sessionId())
        val branded = sdk.defaultSession(CLIENT_KEY, "u1", BRAND)
        assertNotEquals(plain.sessionId(), branded.sessionId())
        assertEquals(branded.sessionId(), sdk.defaultSession()!!.sessionId())

        // The given session id is used as it is, and this session becomes the default.
        val withId = sdk.defaultSessionWithId(CLIENT_KEY, "u2", "sid-2", BRAND)
        assertEquals("sid-2", withId.sessionId())
        assertEquals("sid-2", sdk.defaultSession()!!.sessionId())
        // externalSession keeps the given id as well.
        assertEquals("sid-3", sdk.externalSession(CLIENT_KEY, "u3", "sid-3").sessionId())

        // The cast reaches setters for user agent and web version. The dev_ prefix stays in the
        // key the session reports.
        val s = sdk.session("dev_$CLIENT_KEY", "u4", BRAND) as XpointSdkExtendedApi.Session
        s.customData("cd-1").jurisdictionArea(XpointSdkApi.JurisdictionArea("us-nj", "New Jersey"))
        s.userAgent("Mozilla/5.0")
        s.webVersion("w-7")
        s.additionalGps(SdkTestSupport.TRENTON_LAT, SdkTestSupport.TRENTON_LON, 5.0, System.currentTimeMillis())
        val found = sdk.sessionById(s.sessionId())!!
        assertEquals(listOf("dev_$CLIENT_KEY", "u4", BRAND, "cd-1"),
            listOf(found.clientKey(), found.userId(), found.clientBrand(), found.customData()))
        assertEquals(XpointSdkApi.JurisdictionArea("us-nj", "New Jersey"), found.jurisdictionArea())
        // User agent, web version and extra GPS have no getter: they go out with the session's requests.
        val state = (found as CommonSdkSessionObjectClosure).sessionState
        assertTrue(state.userAgent().let { it.startsWith("xpoint-sdk-web/") && it.endsWith(" Mozilla/5.0") })
        assertEquals("w-7", state.toSystemInfo().jsVersion)
        // Degrees are kept as millionths in an Int: 40.2206 becomes 40220600.
        assertEquals(listOf(40220600 to -74759700), state.additionalGps().map { it.latitude to it.longitude })
        // Sessions count as active only once a periodic checker started them.
        assertTrue(sdk.activeSessions().isEmpty())

        val id = s.sessionId()
        found.deleteSession()
        // After deleteSession the id no longer finds the session.
        assertNull(sdk.sessionById(id))
        // init returned the same singleton that getInstance gives.
        assertSame(sdk, XpointSdk.getInstance())

        // A harmless mistake: a session for an empty client key can't check, with the code's own error.
        try {
            sdk.session("", "u5").checker().check(true)
            fail("no error for an empty client key")
        } catch (e: XpointSdkException) {
            assertEquals("Can't load config for key ", e.message)
        }
    }
}
