/*
 * Hosts the Compose app and passes login handoff links from the launch intent and later intents
 * into state that AiMemoApp observes.
 */
package art.lazying.aimemo

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a handoff from onNewIntent recomposes the app without recreating it.
     */
    private val sharedHandoff = mutableStateOf<String?>(null)

    private fun receiveHandoff(intent: Intent?) {
        // Only a non-null result replaces the value, so an unrelated intent keeps a pending
        // handoff.
        sharedLoginHandoff(intent?.dataString)?.let { sharedHandoff.value = it }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of intent return this newest one.
        setIntent(intent)
        receiveHandoff(intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppLocalization.configurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so localization is ready for the first composition.
        AppLocalization.initialize(applicationContext)
        receiveHandoff(intent)
        enableEdgeToEdge()
        setContent {
            AiMemoTheme {
                AiMemoApp(sharedHandoff)
            }
        }
    }
}
