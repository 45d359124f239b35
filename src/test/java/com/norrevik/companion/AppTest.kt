/*
 * Robolectric tests that drive MainActivity through its Compose semantics tree against a local
 * CoachServer. Each test points the "coach" base_url at a server before launching. The tests type
 * and tap by visible text, then run the main looper until the expected text appears. pair() plays
 * WhatsApp's part by posting the link's text to the server's webhook. After each test, every
 * launched activity is shut down, the last frames are run, and the first server is stopped.
 */
package com.norrevik.companion

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.os.Vibrator
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.norrevik.companion.signals.SignalListener
import com.norrevik.companion.signals.SignalRules
import com.norrevik.companion.signals.SignalStore
import com.norrevik.companion.stubs.CoachServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = CoachServer()
    /**
     * The number contains spaces and a plus sign, and the server compares only its digits.
     */
    private val phone = "+1 555 0123"

    @Before fun start() {
        // androidx keeps the first Application in a static factory; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // This must come before any launch, because CoachApi reads base_url on every request.
        use(server)
    }

    @After fun stop() {
        // Ends each activity's work and lets its last frame run: a frame left queued stalls Compose in the next test.
        started.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        server.server.shutdown()
    }

    /**
     * commit() writes synchronously, so the URL is stored before the next launch. start() with the
     * default port 0 takes any free port.
     */
    private fun use(s: CoachServer) = app.getSharedPreferences("coach", 0).edit().putString("base_url", s.start()).commit()

    private val started = mutableListOf<ActivityController<MainActivity>>()

    /**
     * setup() runs create, start and resume, so onResume has already asked for a signal count.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()

    @OptIn(ExperimentalComposeUiApi::class)
    private fun MainActivity.nodes(): List<SemanticsNode> {
        // Collects the whole tree in depth-first order, parent before children.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // Lazy lists place their items when drawn, which Robolectric does not do by itself.
        val compose = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // measureAndLayoutForTest places any lazy-list items that are waiting, so nodes() sees
        // every bubble.
        val root = (compose.getChildAt(0) as ViewRootForTest).apply { measureAndLayoutForTest() }
        return all(root.semanticsOwner.rootSemanticsNode)
    }

    /**
     * The text must match one whole Text value exactly, and the first node in tree order wins.
     */
    private fun MainActivity.find(text: String) = nodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }

    /**
     * When no node has this text, the !! throws and the test fails.
     */
    private fun MainActivity.tap(text: String) = find(text)!!.config[SemanticsActions.OnClick].action!!()

    /**
     * Uses the first editable node. On the pair and chat screens that is the only text field.
     */
    private fun MainActivity.type(text: String) =
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))

    private fun MainActivity.await(text: String) = waitUntil { find(text) != null }

    private fun waitUntil(done: () -> Boolean) {
        // Runs up to 500 rounds of 100 ms of looper time and 10 ms of real sleep. That gives
        // OkHttp's threads several seconds before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(10)
        }
        fail()
    }

    private fun MainActivity.pair() {
        type(phone)
        tap("Get a pairing code")
        await("Send it on WhatsApp")
        tap("Send it on WhatsApp")
        // This is the ACTION_VIEW intent PairDone started. Its data is the waLink, whose text
        // parameter holds the code.
        val link = shadowOf(this).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.data!!
        // What WhatsApp does with the link: sends its text to the coach from the user's number.
        val body = """{"from":"$phone","text":"${link.getQueryParameter("text")}"}"""
        OkHttpClient().newCall(Request.Builder().url(server.server.url("/whatsapp")).post(body.toRequestBody()).build())
            .execute().use { assertTrue(it.isSuccessful) }
        // "Signals" is the chat screen's button, so seeing it means the app has left the pair
        // screen.
        await("Signals")
    }

    @Test fun startShowsPairScreen() {
        assertEquals("Coach Sir", app.getString(R.string.app_name))
        launch().await("Pair your phone number to chat with your coach.")
    }

    @Test fun pairsThroughWhatsAppAndResumesOnNextStart() {
        launch().pair()
        // The second activity finds the token saved by the first and opens the chat screen without
        // pairing.
        launch().await("Signals")
    }

    @Test fun expiredCodeAsksForNewOne() {
        // A TTL of 0 makes any unlinked code expired on the first poll, and the server answers
        // 410.
        use(CoachServer(codeTtlMillis = 0))
        launch().run {
            type(phone)
            tap("Get a pairing code")
            await("That code expired. Tap to get a new one.")
        }
    }

    @Test fun chatSendsAndCoachRepliesOverSocket() = launch().run {
        pair()
        // Waits for the socket to connect, so the server's ack, typing and reply messages reach an
        // open socket.
        waitUntil { viewModel.state.value.live }
        viewModel.send(" ")
        // A blank message must leave the conversation empty.
        assertTrue(viewModel.state.value.messages.isEmpty())
        type("I ran 5k")
        tap("Send")
        await("I ran 5k")
        await("Noted: I ran 5k. Keep going!")
        assertTrue(viewModel.state.value.pending.isEmpty())
        // 40 ms is the received vibration, so the last buzz came from the coach's reply.
        assertEquals(40, shadowOf(getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test fun refusedSessionReturnsToPairing() {
        // The server knows no session for this token, so it answers 401 and the app falls back to
        // pairing.
        app.getSharedPreferences("coach", 0).edit().putString("token", "unknown").commit()
        launch().await("Get a pairing code")
    }

    @Test fun signalsTabShowsEngineRulesAndAccess() = launch().run {
        pair()
        tap("Signals")
        await("Workout finished")
        // The engine Switch is the only toggleable node on this screen; clicking it turns the
        // engine on.
        nodes().first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()
        assertTrue(viewModel.state.value.engineEnabled && SignalRules.engineEnabled(app))
        tap("Settings")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(this).nextStartedActivity.action)
        tap("Allow")
        // The test expects READ_MEDIA_IMAGES, so this runs on SDK 33 or newer.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(this).lastRequestedPermission.requestedPermissions[0])
        tap("Turn on")
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(this).lastRequestedPermission.requestedPermissions[0])
        tap("Chat")
        await("Send")
    }

    @Test fun listenerQueuesNotificationsThatMatchEnabledRules() {
        val listener = Robolectric.buildService(SignalListener::class.java).create().get()
        fun post(pkg: String, title: String, text: String) = listener.onNotificationPosted(
            StatusBarNotification(
                pkg, pkg, 1, null, 0, 0,
                Notification.Builder(app, "c").setContentTitle(title).setContentText(text).build(),
                Process.myUserHandle(), null, 0,
            ),
        )
        post("com.strava", "Run done", "5 km") // engine off
        SignalRules.setEngineEnabled(app, true)
        post("com.strava", "Run done", "5 km")
        post("com.strava", "Run done", "again") // within the cooldown
        post("com.other", "Hello", "nothing to see") // no package or keyword matches
        post("com.shop", "Your ORDER is on its way", "") // any package; text left out
        post("com.google.android.calendar", "gym", "") // the rule is off
        // Only two signals are queued. The first Strava post counts, and the order rule keeps a
        // null title because that rule leaves the text out.
        assertEquals(
            listOf("workout" to "Run done", "late_food" to null),
            SignalStore(app).peekAll().map { it.ruleId to it.title },
        )
        // A new activity counts the queue from the store on resume.
        assertEquals(2, launch().viewModel.state.value.queuedSignals)
    }

    @Test fun ruleSwitchIsSaved() {
        launch().viewModel.setRuleEnabled("workout", false)
        // The second launch builds a new view model, which reads the switch saved by the first.
        assertFalse(launch().viewModel.state.value.rules.first { it.id == "workout" }.enabled)
    }

    @Test fun signOutForgetsSessionAndKeepsRules() {
        launch().run {
            pair()
            viewModel.setRuleEnabled("workout", false)
            viewModel.signOut()
            await("Get a pairing code")
            // Signing out clears only the token, so the rule switches in "signals" stay.
            assertFalse(viewModel.state.value.rules.first().enabled)
        }
        // Since the token is gone, a fresh launch opens the pair screen.
        launch().await("Get a pairing code")
    }
}
