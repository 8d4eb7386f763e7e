/*
 * The backend replacement: a small HTTP server on loopback with in-memory state, serving the
 * endpoints that VoxeraApiGateway and AuthenticatedLinkCheck call. It stands in for Voxera's
 * servers, which can't be had here. Each area's endpoints are in its own *Routes file.
 */
package com.dordalix.voxera.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONObject

class VoxeraBackend(port: Int = 0) : AutoCloseable {
    val accounts = Accounts()
    private val router = Router()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        AccountRoutes(this).register(router)
        AegisRoutes(this).register(router)
        GroupRoutes(this).register(router)
        AttachmentRoutes(this).register(router)
        CallerRoutes(this).register(router)
        SecurityRoutes(this).register(router)
        FamilyRoutes(this).register(router)
        CommunityRoutes(this).register(router)
        ProfileRoutes(this).register(router)
        BillingRoutes(this).register(router)
        server.createContext("/") { router.handle(it, accounts) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)
}

/** A request as a route sees it: path parameters, query, JSON body and the signed-in device. */
class Request(
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: JSONObject,
    private val device: Accounts.Device?,
) {
    /** The caller's device; a route registered with auth = true always has one. */
    val caller: Accounts.Device get() = checkNotNull(device)
    val account: Accounts.Account get() = caller.account
}

class HttpError(val status: Int, val code: String) : Exception(code)

fun fail(status: Int, code: String): Nothing = throw HttpError(status, code)

class Router {
    private class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: (Request) -> JSONObject)
    private val routes = mutableListOf<Route>()

    fun get(path: String, auth: Boolean = true, handler: (Request) -> JSONObject) = add("GET", path, auth, handler)
    fun post(path: String, auth: Boolean = true, handler: (Request) -> JSONObject) = add("POST", path, auth, handler)
    fun delete(path: String, auth: Boolean = true, handler: (Request) -> JSONObject) = add("DELETE", path, auth, handler)

    private fun add(method: String, path: String, auth: Boolean, handler: (Request) -> JSONObject) {
        routes += Route(method, path.trim('/').split('/'), auth, handler)
    }

    internal fun handle(exchange: HttpExchange, accounts: Accounts) {
        val (status, json) = try {
            200 to dispatch(exchange, accounts)
        } catch (e: HttpError) {
            e.status to JSONObject().put("error", e.code)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "invalid_request")
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(exchange: HttpExchange, accounts: Accounts): JSONObject {
        val parts = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        for (route in routes) {
            if (route.method != exchange.requestMethod || route.parts.size != parts.size) continue
            val params = mutableMapOf<String, String>()
            val matches = route.parts.indices.all { i ->
                val p = route.parts[i]
                if (p.startsWith("{")) { params[p.trim('{', '}')] = parts[i]; true } else p == parts[i]
            }
            if (!matches) continue
            val device = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(accounts::byAccessToken)
            if (route.auth && device == null) fail(401, "unauthorized")
            val text = exchange.requestBody.bufferedReader().use { it.readText() }
            return route.handler(Request(params, query, if (text.isBlank()) JSONObject() else JSONObject(text), device))
        }
        fail(404, "not_found")
    }
}
