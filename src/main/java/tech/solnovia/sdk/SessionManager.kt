/*
 * Creates, reuses and removes sessions, indexing each in three concurrent maps: by full key, by
 * key with sessionId cleared, and by sessionId. createOrGet reuses a matching session or builds
 * and registers a new one; deleteSession stops one and unregisters it; createOrGetForStarting
 * replaces a session that is no longer active.
 */
package tech.solnovia.sdk

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import tech.solnovia.CasMap
import tech.solnovia.uuid

/**
 * Manages sessions.
 */
class SessionManager(
    private val platform: String,
    private val appVersionFull: String,
    private val osVersion: String,
    private val serialNumberProvider: () -> String,
    private val currentTimeMillis: () -> Long,
    private val clientConfigService: ClientConfigService? = null,
    private val noActiveSessionsListener: () -> Unit,
    private val clientSideDenyListener: ((Session, CheckResult, String) -> Unit)? = null
) {
    private val sessionsByKey = CasMap<SessionKey, Session>()
    private val sessionsByKeyWithoutSessionId = CasMap<SessionKey, Session>()
    private val sessionsById = CasMap<String, Session>()

    /**
     * The Boolean is true only for an existing session that is active and, when startNeeded,
     * already started; an unstarted one comes back unchanged with false.
     */
    fun createOrGetForStarting(sessionKey: SessionKey, startNeeded: Boolean): Pair<Session, Boolean> {
        val session = this.createOrGet(sessionKey)
        if (startNeeded && !session.hasStarted()) {
            return session to false
        }
        if (session.isActive()) {
            return session to true
        }
        // Unregistering first lets createOrGet below build a fresh session instead of finding this
        // one again.
        this.deleteSession(session)
        // A next check more than 30 seconds away keeps the old key, and so its session id, and
        // becomes the new session's delay, e.g. 45000 ms ahead gives 45 s; 10000 ms ahead gives
        // null and the caller's key.
        val durationUntilCheck = session.nextIntervalCheckTime()?.let {
            (it - this.currentTimeMillis()).toDuration(DurationUnit.MILLISECONDS)
        }
            ?.takeIf { it > 30.toDuration(DurationUnit.SECONDS) }
        val newSession = this.createOrGet(if (durationUntilCheck != null) session.key else sessionKey, durationUntilCheck)
        newSession.copyFields(session)
        return newSession to false
    }

    /**
     * A null sessionId matches on the other fields alone; a given id tries an exact match, then
     * the same fields with any id, before building a new session, given a random uuid if it has
     * none.
     */
    fun createOrGet(sessionKey: SessionKey, continuesWithDelay: Duration? = null): Session {
        if (sessionKey.sessionId == null) {
            val existedSession =
                this.sessionsByKeyWithoutSessionId.snapshot()[sessionKey]
            if (existedSession != null) {
                return existedSession
            }
        } else {
            val existedSession =
                this.sessionsByKey.snapshot()[sessionKey]
            if (existedSession != null) {
                return existedSession
            }
            val existedSessionWithoutSessionId =
                this.sessionsByKeyWithoutSessionId.snapshot()[sessionKey.copy(sessionId = null)]
            if (existedSessionWithoutSessionId != null) {
                return existedSessionWithoutSessionId
            }
        }
        val sessionKeyUpd = if (sessionKey.sessionId == null) {
            sessionKey.copy(sessionId = uuid())
        } else {
            sessionKey
        }
        checkNotNull(sessionKeyUpd.sessionId)
        // Handed to each session; calls noActiveSessionsListener when no session is both active
        // and started.
        val whenSessionStopped = {
            if (this.activeSessions().isEmpty()) {
                this.noActiveSessionsListener()
            }
        }
        val session = Session(
            key = sessionKeyUpd,
            platform = this.platform,
            osVersion = this.osVersion,
            mobileVersion = this.appVersionFull,
            serialNumber = this.serialNumberProvider(),
            currentTimeMillis = this.currentTimeMillis,
            clientConfigService = this.clientConfigService,
            continuesWithDelay = continuesWithDelay,
            onSessionStopped = whenSessionStopped,
            clientSideDenyListener = this.clientSideDenyListener
        )
        this.sessionsByKey[sessionKeyUpd] = session
        this.sessionsByKeyWithoutSessionId[sessionKeyUpd.copy(sessionId = null)] = session
        this.sessionsById[sessionKeyUpd.sessionId] = session

        return session
    }

    /**
     * The three removals mirror the three puts in createOrGet and must stay in step with them.
     */
    fun deleteSession(sessionState: Session) {
        checkNotNull(sessionState.key.sessionId)
        sessionState.stop()
        this.sessionsByKey.remove(sessionState.key)
        this.sessionsByKeyWithoutSessionId.remove(sessionState.key.copy(sessionId = null))
        this.sessionsById.remove(sessionState.key.sessionId)
    }

    fun getBy(sessionId: String): Session? {
        return this.sessionsById.snapshot()[sessionId]
    }

    fun activeSessions(): Collection<Session> {
        return this.sessionsById.snapshot()
            .mapNotNull { it.value.takeIf { sess -> sess.run { isActive() && hasStarted() } } }
    }
}
