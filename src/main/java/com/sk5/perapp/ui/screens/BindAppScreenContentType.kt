/*
 * Turns a per-app content-type function into an index-based lookup over a fixed app list.
 */
package com.sk5.perapp.ui.screens

import com.sk5.perapp.data.model.InstalledApp

class BindAppScreenContentType(
    private val contentType: (InstalledApp) -> Any?,
    private val items: List<InstalledApp>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
