package com.dalladex.appstore

/**
 * signerSha256 holds lowercase hex SHA-256 digests of the signing certificates.
 */
data class Installed(val versionCode: Long, val versionName: String, val signerSha256: Set<String>)

/**
 * A missing installation is checked first. A signer mismatch then outranks any version comparison.
 */
fun stateOf(app: StoreApi.StoreAppInfo, installed: Installed?): AppState {
    val latest = app.latest
    if (installed == null) return AppState.NOT_INSTALLED
    // 스토어와 기기 양쪽에 서명자 SHA-256 이 있을 때만 비교한다.
    if (app.signerSha256.isNotEmpty() && installed.signerSha256.isNotEmpty() &&
        app.signerSha256 !in installed.signerSha256
    ) return AppState.SIGNER_MISMATCH
    if (latest == null) return AppState.CURRENT // 아직 배포본이 없으면 갱신할 것이 없다.
    return when {
        latest.versionCode > installed.versionCode -> AppState.UPDATE
        latest.versionCode < installed.versionCode -> AppState.NEWER_THAN_STORE
        else -> AppState.CURRENT
    }
}
