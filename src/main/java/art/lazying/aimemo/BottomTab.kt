/*
 * Defines the four bottom bar tabs in declaration order, each pairing its English label text with
 * a Material icon; the Chat and Memos icons are auto-mirrored, so they flip in right-to-left
 * layouts.
 */
package art.lazying.aimemo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** The bottom bar's tabs; label is the catalog's English text. */
enum class BottomTab(val label: String, val icon: ImageVector) {
    CHAT("Chat", Icons.AutoMirrored.Filled.Chat),
    MEMOS("Memos", Icons.AutoMirrored.Filled.Notes),
    AGENDA("Agenda", Icons.Filled.Event),
    SETTINGS("Settings", Icons.Filled.Settings),
}
