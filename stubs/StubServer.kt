// A stand-in for the two servers that the app talks to and that can't be had here: the store
// server (StoreApi.BASE) and the OAuth sign-in server (Auth's authorize and token URLs). It runs
// on 127.0.0.1 at a free port; the JVM properties gcstore.store and gcstore.auth point the app at it.
// The store part works from stubs/store.json and stubs/files/: it lists apps and releases, hides
// private apps from requests without a valid access token, and computes each file's size and
// SHA-256 itself. The sign-in part is a plain stand-in: authorize redirects straight back with a
// code; the token endpoint checks the code, client_id, redirect_uri, the PKCE verifier against the
// S256 challenge, and refresh tokens, and answers 400 to what it refuses.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private val dir = File("stubs")

    private class Grant(val clientId: String?, val redirectUri: String, val challenge: String?)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()

    /** The server's base URL; the first use starts it. */
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { exchange -> exchange.use { handle(it, base) } }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        base
    }

    private fun handle(ex: HttpExchange, base: String) {
        val path = ex.requestURI.path
        when {
            path == "/application/o/authorize/" -> authorize(ex, form(ex.requestURI.rawQuery))
            path == "/application/o/token/" && ex.requestMethod == "POST" ->
                token(ex, form(ex.requestBody.readBytes().decodeToString()))
            path == "/api/v1/me" ->
                if (signedIn(ex)) send(ex, 200, JSONObject().put("label", data().getString("user")))
                else send(ex, 401, error("로그인이 필요해요"))
            path == "/api/v1/apps" -> send(ex, 200, JSONObject().put("apps", JSONArray(apps(ex, base))))
            path.startsWith("/api/v1/apps/") ->
                apps(ex, base).firstOrNull { it.getString("package") == path.substringAfterLast('/') }
                    ?.let { send(ex, 200, it) } ?: send(ex, 404, error("앱을 찾을 수 없어요"))
            path.startsWith("/files/") -> {
                val file = File(dir, "files/" + path.substringAfterLast('/'))
                if (!file.isFile) return send(ex, 404, error("파일이 없어요"))
                ex.sendResponseHeaders(200, file.length())
                ex.responseBody.write(file.readBytes())
            }
            else -> send(ex, 404, error("not found"))
        }
    }

    private fun data() = JSONObject(File(dir, "store.json").readText())

    private fun apps(ex: HttpExchange, base: String): List<JSONObject> {
        val all = data().getJSONArray("apps")
        val signedIn = signedIn(ex)
        return List(all.length()) { all.getJSONObject(it) }
            .filter { signedIn || it.optString("visibility") == "public" }
            .onEach { app ->
                app.optString("icon").takeIf { it.isNotEmpty() }?.let { app.put("icon", "$base/files/$it") }
                val releases = app.getJSONArray("releases")
                val list = List(releases.length()) { releases.getJSONObject(it) }
                for (release in list) {
                    val name = release.remove("file") as String
                    val bytes = File(dir, "files/$name").readBytes()
                    release.put("size", bytes.size).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                        .put("url", "$base/files/$name")
                }
                app.put("latest", list.maxByOrNull { it.getLong("versionCode") })
            }
    }

    private fun signedIn(ex: HttpExchange) =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { it in accessTokens } == true

    private fun authorize(ex: HttpExchange, query: Map<String, String>) {
        val redirect = query["redirect_uri"] ?: return send(ex, 400, error("redirect_uri 가 없어요"))
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(query["client_id"], redirect, query["code_challenge"])
        val state = URLEncoder.encode(query["state"].orEmpty(), "UTF-8")
        ex.responseHeaders.add("Location", "$redirect?code=$code&state=$state")
        ex.sendResponseHeaders(302, -1)
    }

    private fun token(ex: HttpExchange, body: Map<String, String>) {
        val accepted = when (body["grant_type"]) {
            "authorization_code" -> {
                val grant = body["code"]?.let { codes.remove(it) }
                val verifier = body["code_verifier"]?.toByteArray()
                val challenge = verifier?.let {
                    Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(it))
                }
                grant != null && grant.clientId == body["client_id"] && grant.redirectUri == body["redirect_uri"] &&
                    challenge != null && challenge == grant.challenge
            }
            "refresh_token" -> body["refresh_token"]?.let { refreshTokens.remove(it) } == true
            else -> false
        }
        if (!accepted) return send(ex, 400, error("invalid_grant"))
        val access = UUID.randomUUID().toString().also { accessTokens += it }
        val refresh = UUID.randomUUID().toString().also { refreshTokens += it }
        send(ex, 200, JSONObject().put("access_token", access).put("refresh_token", refresh)
            .put("token_type", "Bearer").put("expires_in", 3600))
    }

    private fun form(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
