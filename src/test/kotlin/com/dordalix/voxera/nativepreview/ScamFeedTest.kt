/*
 * Tests the community scam feed through the suspend functions the feed screen calls, run with
 * runBlocking against a host backend. feed() fetches the posts for one category, or for all of
 * them when given null, and turns the JSON array into a list. report() rebuilds, from a post, the
 * CommunityReport a card would hold, so actions run against a card as it was last seen. The tests
 * cover publishing, category filtering, one vote per account, withdrawing a vote, own-post and
 * owner rules, and refusal of too-short reports.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 62-64: the community scam feed, through the functions the feed screen calls. */
@RunWith(RobolectricTestRunner::class)
class ScamFeedTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val api by lazy { VoxeraApiGateway("https://feed-api.example") }

    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() = closeHost(backend)

    private fun feed(session: VoxeraApiGateway.Session, category: String?): List<JSONObject> {
        // The cast to Success makes any other outcome fail the test straight away.
        val posts = (fetchScamFeed(api, session, category) as NativeOperation.Success).value.getJSONArray("posts")
        return (0 until posts.length()).map { posts.getJSONObject(it) }
    }

    /**
     * Arguments follow the constructor's order. The copy freezes upvotes, voted and flagged at the
     * moment of fetching, so later actions on it act on stale state.
     */
    private fun report(post: JSONObject) = CommunityReport(
        post.getString("id"), post.getString("title"), post.getString("body"), post.getString("category"),
        post.getString("country"), post.getString("createdAt"), post.getInt("upvotes"),
        post.getBoolean("mine"), post.getBoolean("voted"), post.getBoolean("flagged"),
    )

    @Test
    fun publishedReportShowsInItsCategoryAndCountsOneVotePerAccount() {
        val author = signIn(context, "+525512345678")
        var completed = false
        var status = ""
        runBlocking {
            publishScamFeedAndReset(
                api, author, "fake_bank", "Falso aviso del banco", "Piden el código de verificación por SMS para desbloquear la cuenta.",
                onComplete = { completed = true }, locale = "en", onStatus = { status = it }, onLoading = {},
            )
        }
        // status is passed as the failure message, so a failed publish shows what the screen would
        // have reported.
        assertTrue(status, completed)
        assertEquals(NativeScamFeedText.text("en", "published"), status)
        assertEquals(listOf("Falso aviso del banco"), feed(author, "fake_bank").map { it.getString("title") })
        assertTrue(feed(author, "robocall").isEmpty())
        // The author signed in with a +52 number, and the one post is expected to carry country
        // MX.
        assertEquals("MX", feed(author, null).single().getString("country"))

        // The feed screen shows it to the author.
        compose.setContent { NativeScamFeedScreen() }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Falso aviso del banco")).fetchSemanticsNodes().isNotEmpty() }

        // Another account votes twice from the same (stale) card: one vote counts.
        val reader = signIn(context, "+16505550202")
        val seen = report(feed(reader, "fake_bank").single())
        var reloads = 0
        // Both up actions use the same card, still showing not voted. Each one reloads, so
        // together with the flag below there are 3 reloads, but the server counts a single vote.
        repeat(2) { runBlocking { applyScamFeedAction("up", api, reader, seen, "en", {}, { reloads++ }, {}) } }
        runBlocking { applyScamFeedAction("flag", api, reader, seen, "en", {}, { reloads++ }, {}) }
        val after = feed(reader, "fake_bank").single()
        assertEquals(3, reloads)
        assertEquals(1, after.getInt("upvotes"))
        assertTrue(after.getBoolean("voted") && after.getBoolean("flagged"))
        // The shown vote is withdrawn from its card.
        runBlocking { applyScamFeedAction("up", api, reader, report(after), "en", {}, {}, {}) }
        assertEquals(0, feed(reader, null).single().getInt("upvotes"))
    }

    @Test
    fun onlyTheAuthorDeletesAndNoOneFlagsTheirOwn() {
        val author = signIn(context, "+16505550101")
        runBlocking { publishScamFeedAndReset(api, author, "robocall", "Robollamada del SAT", "Una voz grabada pide marcar 1 para evitar una multa.", {}, "en", {}, {}) }
        val own = report(feed(author, "robocall").single())
        var status = ""
        // An author flagging their own post is refused, and the status carries own_post.
        runBlocking { applyScamFeedAction("flag", api, author, own, "en", { status = it }, {}, {}) }
        assertTrue(status, status.contains("own_post"))

        val other = signIn(context, "+16505550303")
        // Another account cannot delete the post: the status carries not_owner and the feed still
        // holds one post.
        runBlocking { applyScamFeedAction("delete", api, other, report(feed(other, "robocall").single()), "en", { status = it }, {}, {}) }
        assertTrue(status, status.contains("not_owner"))
        assertEquals(1, feed(other, null).size)

        // A too-short report is refused and nothing is published.
        runBlocking { publishScamFeedAndReset(api, other, "robocall", "Corto", "Muy corto", {}, "en", { status = it }, {}) }
        assertTrue(status, status.contains("invalid_title"))

        // Signing in again with the author's number gives a session that still owns the post, so
        // deleting through the old card empties the feed.
        val again = signIn(context, "+16505550101")
        runBlocking { applyScamFeedAction("delete", api, again, own, "en", {}, {}, {}) }
        assertTrue(feed(again, null).isEmpty())
    }
}
