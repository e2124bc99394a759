/*
 * Holds one installed app's package name, display label and system flag.
 */
package com.sk5.perapp.data.model

data class InstalledApp(val packageName: String, val label: String, val isSystem: Boolean)
