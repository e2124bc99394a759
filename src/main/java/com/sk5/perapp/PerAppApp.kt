/*
 * Declares an Application subclass that adds no behavior beyond the platform's default.
 */
package com.sk5.perapp

import android.app.Application

class PerAppApp : Application()
