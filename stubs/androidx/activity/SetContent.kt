// Stand-in for Google's androidx.activity.compose.setContent, which is out of reach here: it
// hands the content to the ComponentActivity stand-in.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

/**
 * Only stores the lambda, unlike AndroidX, which sets a ComposeView as content.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = content
}
