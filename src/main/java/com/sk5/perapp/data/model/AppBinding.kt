package com.sk5.perapp.data.model

import kotlinx.serialization.Serializable

/** Binds an installed app (by package) to a specific proxy line. */
@Serializable
data class AppBinding(
    val packageName: String,
    val appLabel: String,
    val lineId: String,
    val enabled: Boolean = true,
)
