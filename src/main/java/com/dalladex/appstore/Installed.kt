package com.dalladex.appstore

/**
 * signerSha256 holds lowercase hex SHA-256 digests of the signing certificates.
 */
data class Installed(val versionCode: Long, val versionName: String, val signerSha256: Set<String>)
