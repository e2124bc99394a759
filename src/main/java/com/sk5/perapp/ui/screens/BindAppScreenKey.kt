/*
 * Turns a per-app key function into an index-based key lookup over a fixed app list.
 */
package com.sk5.perapp.ui.screens

import com.sk5.perapp.data.model.InstalledApp

class BindAppScreenKey(
    private val key: (InstalledApp) -> Any?,
    private val items: List<InstalledApp>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
