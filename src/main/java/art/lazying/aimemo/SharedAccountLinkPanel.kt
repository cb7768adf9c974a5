/*
 * Shows and drives the linking of a LazyingArt login to the signed-in AiMemo account, but holds no
 * linking logic itself. SharedAccountLinkPanel renders link.state (status, busy, pending, message)
 * from a SharedAccountLinkUi and forwards clicks to its refresh, connect and cancel callbacks. It
 * refreshes once on entry and puts Connect behind a local confirmation dialog.
 * SharedAccountReauthenticationDialog is a separate password prompt: the caller supplies busy and
 * message, and the dialog keeps only the typed password.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
internal fun SharedAccountLinkPanel(link: SharedAccountLinkUi) {
    // This flag only opens the confirmation dialog; connect runs later, from its confirm button.
    // Because it lives in plain remember, an open dialog closes if the panel leaves composition.
    var confirming by remember { mutableStateOf(false) }
    val status = link.state.status
    // The Unit key makes refresh run once when the panel enters composition, not again on
    // recomposition or state changes.
    LaunchedEffect(Unit) {
        link.refresh()
    }
    Text(
        uiText("Connecting LazyingArt"),
        style = MaterialTheme.typography.titleSmall,
    )
    Text(
        uiText(
            when (status?.linked) {
                true -> "LazyingArt login linked."
                false -> "LazyingArt login not linked."
                null -> "Login link status unavailable."
            },
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        uiText(
            "Start from the account you want to keep, especially the one with your notes or subscription. " +
                "This stays your main account; the connected login is only another sign-in method. " +
                "If it already opens a separate account, linking stops and both stay unchanged. " +
                "Sign in to your preferred main account first. No notes or subscriptions are imported or transferred.",
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    // The `== true` check smart-casts status to non-null, so `status.linked` is safe here. The
    // hint shows only while a reauthentication is required and the account is not yet linked.
    if (status?.reauthenticationRequired == true && !status.linked) {
        Text(
            uiText(
                "Confirm this AiMemo account's original sign-in method to connect LazyingArt. " +
                    "Your current account, drafts and plan stay in place.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Only an explicit enabled = false shows this notice; a null status shows nothing here.
    if (status != null && !status.enabled) {
        Text(
            uiText("LazyingArt linking is unavailable. Your existing login still works."),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (link.state.busy) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    // A polite live region makes screen readers announce each new message without interrupting
    // current speech.
    link.state.message?.let { message ->
        Text(
            uiNotice(message),
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Pending takes precedence: while a link is in progress, the only action offered is cancel.
    // Otherwise Connect appears whenever status is not linked, including when status is null.
    if (link.state.pending) {
        OutlinedButton(
            onClick = link.cancel,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(uiText("Waiting for LazyingArt"))
        }
    } else if (status?.linked != true) {
        Button(
            onClick = { confirming = true },
            enabled = status?.enabled == true && !link.state.busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(uiText("Connect LazyingArt"))
        }
    }
    // The button stays usable while pending, but not while busy, so a refresh cannot overlap
    // another operation.
    TextButton(onClick = link.refresh, enabled = !link.state.busy) {
        Text(uiText("Refresh link status"))
    }
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text(uiText("Keep AiMemo account?")) },
            text = {
                Text(
                    uiText(
                        "This stays on your current AiMemo account, including its notes and plan. " +
                            "If linking reports a separate LazyingArt account, both stay unchanged.",
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming = false
                        link.connect()
                    },
                ) {
                    Text(uiText("Connect LazyingArt"))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) {
                    Text(uiText("Cancel"))
                }
            },
        )
    }
}

@Composable
fun SharedAccountReauthenticationDialog(
    email: String,
    busy: Boolean,
    message: String?,
    onCancel: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The typed password stays only in this composition's memory and is not saved across
    // recreation.
    var password by remember { mutableStateOf("") }
    // Both an outside tap and Cancel call onCancel. Confirm needs a non-busy state, a non-blank
    // email and a non-empty password. The password is copied, then cleared from state before
    // onConfirm runs, so after a wrong password the field is empty and the caller's message
    // appears.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(uiText("Confirm original sign-in")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    uiText(
                        "Confirm this AiMemo account's original sign-in method to connect LazyingArt. " +
                            "Your current account, drafts and plan stay in place.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The email is shown as given, without passing through uiText.
                Text(email)
                // Disabling the field while busy keeps its value fixed during a verification
                // attempt.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(uiText("Password")) },
                    singleLine = true,
                    enabled = !busy,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                if (busy) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                if (message != null) {
                    Text(uiNotice(message), style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
                onClick = {
                    val enteredPassword = password
                    password = ""
                    onConfirm(enteredPassword)
                },
            ) {
                Text(uiText("Verify password"))
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text(uiText("Cancel"))
            }
        },
    )
}
