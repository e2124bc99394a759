// Stand-in for Google's androidx.activity.ComponentActivity, which is out of reach here: an
// android.app.Activity that keeps the composable content handed to setContent, for the screen
// that shows it (the phone host, or a Compose UI test).
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
}
