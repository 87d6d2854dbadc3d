/*
 * Serializable snapshot of SDK settings, where every field is optional and defaults to null.
 */
package tech.solnovia.sdk

import kotlinx.serialization.Serializable

@Serializable
data class Config(
    val client: String? = null,
    val userId: String? = null,
    val gameUrl: String? = null,
    val customData: String? = null,
    val clientBrand: String? = null,
)
