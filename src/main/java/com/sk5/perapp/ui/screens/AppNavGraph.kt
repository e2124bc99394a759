/*
 * Registers the app's three routes on a NavGraphBuilder, and every screen gets the same view model
 * and NavHostController.
 */
package com.sk5.perapp.ui.screens

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import com.sk5.perapp.ui.MainViewModel

/**
 * The invoke is an extension, so it must run inside a NavGraphBuilder scope; the addLine and
 * bindApp screens finish by popping the back stack.
 */
class AppNavGraph(private val vm: MainViewModel, private val nav: NavHostController, private val onRequestVpnPermission: () -> Unit) { operator fun NavGraphBuilder.invoke() { composable("home") { HomeScreen(vm, nav, onRequestVpnPermission) }; composable("addLine") { AddLineScreen(vm) { nav.popBackStack() } }; composable("bindApp") { BindAppScreen(vm) { nav.popBackStack() } } } }
