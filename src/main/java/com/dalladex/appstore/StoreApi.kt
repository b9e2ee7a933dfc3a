/*
 * Downloads the store's app catalogue, account label and icons, and turns the JSON replies into
 * Kotlin records. Every request goes through req, which sets the user agent and adds the bearer
 * token for store-host URLs, then through open, which turns a non-2xx reply into HttpError. json
 * reads a whole body as a JSONObject, app(o) maps one app object with its releases, and apps, app
 * and me are the queries built on those. icon keeps image files under the cache directory, keyed
 * by package and updatedAt.
 */
package com.dalladex.appstore

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/** 스토어 서버 API. */
object StoreApi {
    /**
     * Every request URL is built by appending an API path to this base. The JVM property
     * gcstore.store replaces the coded host.
     */
    val BASE: String get() = System.getProperty("gcstore.store") ?: "https://store.example"

    /**
     * One shared client for all calls: connecting may take up to 15 seconds and each read up to
     * 60.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private fun req(ctx: Context, url: String): Request {
        val b = Request.Builder().url(url).header("User-Agent", "gcstore/0.1.2")
        val (target, store) = url.toHttpUrl() to BASE.toHttpUrl()
        // Only the store's own scheme, host and port get the access token; an icon or file served
        // elsewhere, or a request with no access token, goes without an Authorization header.
        if (target.scheme == store.scheme && target.host == store.host && target.port == store.port) {
            Auth.accessToken(ctx)?.let { b.header("Authorization", "Bearer $it") }
        }
        return b.build()
    }

    /** 본문이 필요할 때 쓰는 응답. 실패 코드를 숨기지 않고, 응답 body의 사유를 살린다. */
    fun open(context: Context, url: String): Response {
        val res = http.newCall(req(context, url)).execute()
        if (!res.isSuccessful) {
            // A 403 with body {"error":"forbidden"} becomes HttpError(403, "forbidden"); a
            // non-JSON body makes runCatching give null, and a missing key gives "", so both fall
            // back to the message with the code.
            val body = runCatching { JSONObject(res.body.string()).optString("error") }.getOrNull()
            // The caller never receives this Response, so it is closed here before throwing.
            res.close()
            throw HttpError(res.code, body?.takeIf { it.isNotEmpty() } ?: "서버가 응답하지 않아요 (${res.code})")
        }
        // The caller owns the open response and must close it; json and icon do so with use.
        return res
    }

    /** 서버가 돌려준 실패 코드. */
    class HttpError(val code: Int, msg: String) : Exception(msg)

    data class Release(
        val versionCode: Long,
        val versionName: String,
        val minSdk: Int?,
        val size: Long,
        val sha256: String,
        val notes: String,
        val createdAt: Long,
        val url: String,
    )

    data class StoreAppInfo(
        val packageName: String,
        val name: String,
        val summary: String,
        val description: String,
        val isPublic: Boolean,
        val icon: String?,
        val signerSha256: String,
        val updatedAt: Long,
        val latest: Release?,
        val releases: List<Release>,
    )

    private fun json(ctx: Context, path: String): JSONObject =
        open(ctx, BASE + path).use { JSONObject(it.body.string()) }

    private fun app(o: JSONObject): StoreAppInfo {
        // Shared by latest and every releases element; getLong makes a missing versionCode throw,
        // while the other fields fall back to empty or zero.
        val release = { r: JSONObject ->
            Release(
                versionCode = r.getLong("versionCode"),
                versionName = r.optString("versionName"),
                minSdk = if (r.isNull("minSdk")) null else r.optInt("minSdk"),
                size = r.optLong("size"),
                sha256 = r.optString("sha256"),
                notes = r.optString("notes"),
                createdAt = r.optLong("createdAt"),
                url = r.optString("url"),
            )
        }
        // A missing releases array yields an empty list rather than an error.
        val arr = o.optJSONArray("releases")
        return StoreAppInfo(
            packageName = o.getString("package"),
            name = o.optString("name"),
            summary = o.optString("summary"),
            description = o.optString("description"),
            isPublic = o.optString("visibility") == "public",
            // 서버가 빈 값이나 "null" 문자열을 줄 수 있다
            icon = o.optString("icon").takeIf { it.isNotEmpty() && it != "null" },
            signerSha256 = o.optString("signerSha256"),
            updatedAt = o.optLong("updatedAt"),
            latest = o.optJSONObject("latest")?.let(release),
            releases = if (arr == null) emptyList() else List(arr.length()) { i -> release(arr.getJSONObject(i)) },
        )
    }

    fun apps(context: Context): List<StoreAppInfo> {
        // A reply without an apps array throws JSONException.
        val a = json(context, "/api/v1/apps").getJSONArray("apps")
        return List(a.length()) { i -> app(a.getJSONObject(i)) }
    }

    fun app(context: Context, packageName: String): StoreAppInfo = app(json(context, "/api/v1/apps/$packageName"))

    /**
     * Any failure, an HttpError included, returns null; a reply without label returns "".
     */
    fun me(context: Context): String? = runCatching { json(context, "/api/v1/me").optString("label") }.getOrNull()

    /** 아이콘을 캐시 파일로 받는다. 아이콘이 없거나 실패하면 null. */
    fun icon(context: Context, app: StoreAppInfo): File? {
        val url = app.icon ?: return null
        val dir = File(context.cacheDir, "icons").apply { mkdirs() }
        // updatedAt in the name means a changed app forces a fresh download, e.g.
        // com.example.app-42.png.
        val file = File(dir, "${app.packageName}-${app.updatedAt}.png")
        if (file.exists()) return file
        // On any failure the partly written file is deleted and null is returned.
        return runCatching {
            open(context, url).use { res ->
                file.outputStream().use { res.body.byteStream().copyTo(it) }
            }
            // 옛 버전 아이콘은 청소
            dir.listFiles()?.filter { it.name.startsWith("${app.packageName}-") && it != file }?.forEach { it.delete() }
            // Older icons of the package are removed only after the new file was written.
            file
        }.onFailure { file.delete() }.getOrNull()
    }
}
