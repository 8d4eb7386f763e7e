/*
 * Part of the backend replacement: the community scam feed, and the assistant endpoint. No
 * language model is served here: the assistant mode needs an active plan (and none can be active
 * here), and the scam analysis answers from a few plain rules.
 */
package com.dordalix.voxera.backend

import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class CommunityRoutes(private val backend: VoxeraBackend) {
    private class Post(
        val id: String,
        val authorId: String,
        val category: String,
        val title: String,
        val body: String,
        val country: String,
        val createdAt: Instant,
    ) {
        // One entry per account: a second vote by the same account changes nothing.
        val voters = mutableSetOf<String>()
        // Flags for moderation are kept apart from the useful votes.
        val flaggers = mutableSetOf<String>()
    }

    private val posts = CopyOnWriteArrayList<Post>()

    fun register(router: Router) {
        router.get("/v1/community/feed") { request ->
            val category = request.query["category"]
            if (category != null && category !in CATEGORIES) fail(400, "invalid_category")
            val me = request.account.userId
            val list = posts.filter { category == null || it.category == category }
                .sortedByDescending { it.createdAt }.take(FEED_SIZE)
            JSONObject().put("posts", JSONArray(list.map { json(it, me) }))
        }
        router.post("/v1/community/feed") { request ->
            val body = request.body
            val category = body.optString("category")
            val title = body.optString("title").trim()
            val text = body.optString("body").trim()
            if (!body.optBoolean("consent")) fail(400, "consent_required")
            if (category !in CATEGORIES) fail(400, "invalid_category")
            if (title.length !in 6..90) fail(400, "invalid_title")
            if (text.length !in 20..1200) fail(400, "invalid_body")
            val account = request.account
            val post = Post(UUID.randomUUID().toString(), account.userId, category, title, text, countryOf(account.phone), Instant.now())
            posts += post
            json(post, account.userId)
        }
        router.post("/v1/community/feed/{id}/vote") { request ->
            val post = find(request.params.getValue("id"))
            val me = request.account.userId
            val kind = request.body.optString("kind")
            // "active" is the state the app shows: an active vote or flag is withdrawn, an
            // inactive one is cast.
            val active = request.body.getBoolean("active")
            val set = when (kind) {
                "up" -> post.voters
                "flag" -> if (post.authorId == me) fail(403, "own_post") else post.flaggers
                else -> fail(400, "invalid_kind")
            }
            synchronized(post) { if (active) set -= me else set += me }
            json(post, me)
        }
        router.delete("/v1/community/feed/{id}") { request ->
            val post = find(request.params.getValue("id"))
            if (post.authorId != request.account.userId) fail(403, "not_owner")
            posts -= post
            JSONObject().put("deleted", true)
        }
        router.post("/v1/assistant") { request -> assistant(request) }
    }

    private fun find(id: String): Post = posts.firstOrNull { it.id == id } ?: fail(404, "not_found")

    private fun json(post: Post, me: String): JSONObject = synchronized(post) {
        JSONObject()
            .put("id", post.id)
            .put("category", post.category)
            .put("title", post.title)
            .put("body", post.body)
            .put("country", post.country)
            .put("createdAt", post.createdAt.toString())
            .put("upvotes", post.voters.size)
            .put("flags", post.flaggers.size)
            .put("mine", post.authorId == me)
            .put("voted", me in post.voters)
            .put("flagged", me in post.flaggers)
    }

    /** The two-letter region of the author's phone number, or "" when it can't be told. */
    private fun countryOf(phone: String): String = runCatching {
        val util = PhoneNumberUtil.getInstance()
        util.getRegionCodeForNumber(util.parse(phone, null))
    }.getOrNull()?.takeIf { it.length == 2 && it != "ZZ" }.orEmpty()

    private fun assistant(request: Request): JSONObject {
        val body = request.body
        if (!body.optBoolean("consent")) fail(400, "consent_required")
        val question = body.optString("question").trim()
        if (question.length !in 2..3000) fail(400, "invalid_question")
        val english = !body.optString("locale").lowercase().startsWith("es")
        return when (body.optString("mode")) {
            "assistant" -> {
                if (!hasActiveEntitlement(request.account)) fail(403, "premium_required")
                // There is no language model behind this replacement.
                fail(503, "ai_not_configured")
            }
            "scam_analysis" -> JSONObject().put("answer", scamAnalysis(question, english))
            else -> fail(400, "invalid_mode")
        }
    }

    private class Rule(val pattern: Regex, val weight: Int, val es: String, val en: String)

    private fun scamAnalysis(text: String, english: Boolean): String {
        val hits = RULES.filter { it.pattern.containsMatchIn(text) }
        val score = hits.sumOf { it.weight }.coerceAtMost(100)
        val level = when {
            score >= 60 -> 2
            score >= 30 -> 1
            else -> 0
        }
        return buildString {
            append(if (english) listOf("Low risk", "Medium risk", "High risk")[level] else listOf("Riesgo bajo", "Riesgo medio", "Riesgo alto")[level])
            append(" · ").append(score).append("/100")
            if (hits.isNotEmpty()) append("\n\n").append(hits.joinToString("\n") { "• " + if (english) it.en else it.es })
            append("\n\n").append(if (english) ADVICE_EN[level] else ADVICE_ES[level])
        }
    }

    private companion object {
        const val FEED_SIZE = 100
        val CATEGORIES = setOf(
            "phishing_sms", "fake_bank", "virtual_kidnapping", "extortion", "fake_delivery", "fake_job",
            "investment", "marketplace", "impersonation", "robocall", "other",
        )
        fun rx(p: String) = Regex(p, RegexOption.IGNORE_CASE)
        val RULES = listOf(
            Rule(rx("urgente|inmediat|hoy mismo|bloquead|suspendid|urgent|immediately|blocked|suspended"), 25,
                "Presiona con urgencia o amenaza con bloquear algo.", "It pushes you to act at once or threatens a block."),
            Rule(rx("c[oó]digo|contrase[nñ]a|\\bnip\\b|\\bpin\\b|\\botp\\b|password|verification code"), 30,
                "Pide un código, clave o contraseña.", "It asks for a code, PIN or password."),
            Rule(rx("dep[oó]sit|transfer|pag[oa]r?\\b|tarjeta|bitcoin|cripto|gift card|payment|wire|\\bcard\\b"), 25,
                "Pide dinero, un pago o datos de tarjeta.", "It asks for money, a payment or card details."),
            Rule(rx("https?://|www\\."), 15,
                "Incluye un enlace.", "It contains a link."),
            Rule(rx("premio|ganaste|ganador|sorteo|prize|you won|winner|lottery"), 25,
                "Promete un premio o sorteo.", "It promises a prize or draw."),
            Rule(rx("\\bbanco\\b|\\bbank\\b|paqueter[ií]a|\\bpaquete\\b|delivery|package|secuestr|kidnap"), 15,
                "Se hace pasar por un banco, una entrega o una emergencia familiar.", "It poses as a bank, a delivery or a family emergency."),
        )
        val ADVICE_ES = listOf(
            "No se ven señales claras de fraude. Aun así, no compartas códigos ni datos bancarios.",
            "Hay señales de posible fraude. Verifica por un canal oficial antes de responder.",
            "Tiene señales fuertes de fraude. No respondas, no abras enlaces y no compartas códigos ni pagos.",
        )
        val ADVICE_EN = listOf(
            "No clear signs of fraud. Still, never share codes or bank details.",
            "There are signs of possible fraud. Check through an official channel before replying.",
            "Strong signs of fraud. Don't reply, open links, share codes or pay.",
        )
    }
}
