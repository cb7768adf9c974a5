/*
 * Drives the app's root screen from a saved token and user. At start the saved session is checked
 * with the backend. While signed out, an auth screen collects email, Google or browser-handoff
 * sign-ins, and each of them ends by writing the token and user into shared state. Once both are
 * set, the signed-in tabs are shown inside an agenda session for that user, and signOut clears
 * them to return to the auth screen. The handoff state passed in from outside is consumed by
 * whichever branch is shown: it completes a pending sign-in when signed out and an account link
 * when signed in, and is reset to null afterwards.
 */
package art.lazying.aimemo

import android.app.Activity
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.io.File
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The root: restores the saved session, then shows the auth screen when signed out, or the tabs.
 * A LazyingArt handoff from the browser completes the pending sign-in.
 */
@Composable
fun AiMemoApp(sharedHandoff: MutableState<String?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tokenStore = remember { TokenStore(context) }
    val repo = remember { AuthRepository(context) }
    // The saved token is read once for the life of this composition. Only an Available read yields
    // a token; any other outcome starts signed out with a null token.
    val saved = remember { readSavedToken { tokenStore.loadToken() } }
    val token = remember { mutableStateOf((saved as? SavedTokenRead.Available)?.token) }
    // A failing user read becomes null. That keeps the auth screen up even when a token loaded,
    // because both values must be non-null for the tabs to show.
    val user = remember { mutableStateOf(runCatching { tokenStore.loadUser() }.getOrNull()) }
    // A pending shared sign-in is kept in the token store, so it survives a restart. Its attempt
    // id alone marks the auth screen as waiting for the browser.
    val sharedAttempt = remember { mutableStateOf(tokenStore.loadSharedLogin()?.attemptId) }
    // Loading starts true when an attempt is pending, so the sign-in buttons stay disabled until
    // the handoff effect or a cancel resets it.
    val loading = remember { mutableStateOf(sharedAttempt.value != null) }
    val error = remember { mutableStateOf<String?>(null) }
    val selectedTab = remember { mutableStateOf(BottomTab.CHAT) }
    val settingsEntry = remember { mutableStateOf(SettingsPage.OVERVIEW) }

    // Local state is cleared synchronously, and only then is the remote logout launched with the
    // token captured beforehand. The screen therefore switches to sign-in at once, even if that
    // network call fails or hangs.
    val signOut: () -> Unit = {
        val previous = token.value
        tokenStore.clearSession()
        // Signing out cancels this device's reminders.
        runCatching { AgendaDeviceIntegrations.get(context).activate(null) }
        token.value = null
        user.value = null
        error.value = null
        selectedTab.value = BottomTab.CHAT
        settingsEntry.value = SettingsPage.OVERVIEW
        scope.launch { logoutRemote(repo, previous) }
    }

    // Keyed on Unit, so it runs once per composition. With no restored token it does nothing.
    LaunchedEffect(Unit) {
        val restored = token.value ?: return@LaunchedEffect
        try {
            // The backend answers with the session it accepts, which may carry a different access
            // token, so the stored session, token and user are all replaced with its values.
            val session = repo.session(restored)
            // A session for another account is not taken over.
            if (acceptsRestoredSession(user.value?.id, session)) {
                tokenStore.saveSession(session)
                token.value = session.accessToken
                user.value = session.user
            } else {
                signOut()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so leaving composition stops the check instead of it being
            // reported as a connection error.
            throw e
        } catch (e: HttpFailure) {
            // Only the backend's word that the session is gone signs out.
            if (e.invalidSession) signOut()
        } catch (_: Exception) {
            // Any other failure, such as no network, keeps the stored token and user so the app
            // stays usable. Only the error banner is set.
            error.value = "Connection unavailable. Your session and pending messages are retained."
        }
    }

    // Keyed on the handoff value, so each new handoff from the browser restarts this effect, and
    // so does clearing it back to null.
    LaunchedEffect(sharedHandoff.value) {
        val handoff = sharedHandoff.value ?: return@LaunchedEffect
        // While signed in, the handoff is left untouched here; the signed-in tabs consume it for
        // account linking instead.
        if (token.value != null) return@LaunchedEffect
        val attempt = tokenStore.loadSharedLogin()
        try {
            // A missing attempt, or one that sharedLoginAttemptFresh finds too old against the
            // current clock, is rejected without calling the backend. The finally block still
            // clears it and the handoff.
            if (attempt == null || !sharedLoginAttemptFresh(attempt.created, System.currentTimeMillis())) {
                error.value = "Sign-in expired or cancelled. Please try again."
                return@LaunchedEffect
            }
            loading.value = true
            error.value = null
            // The attempt's id and completion key are sent together with the browser's handoff. A
            // thrown failure puts its message in the error banner, or a generic one when the
            // message is null.
            val session = repo.completeSharedLogin(attempt, handoff)
            tokenStore.saveSession(session)
            token.value = session.accessToken
            user.value = session.user
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "Sign-in was not completed. Please try again."
        } finally {
            // Whatever the outcome, the stored attempt is discarded, so the same attempt is never
            // completed twice.
            tokenStore.clearSharedLogin()
            sharedAttempt.value = null
            loading.value = false
            // Cleared last: the change restarts this effect, which then has nothing to do.
            sharedHandoff.value = null
        }
    }

    // Remembered once. The client asks for an ID token for the web client id taken from resources,
    // and for the account's email.
    val googleClient = remember {
        GoogleSignIn.getClient(
            context,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.google_web_client_id))
                .requestEmail()
                .build(),
        )
    }
    // The launcher is registered during composition, before any click can launch it. Its callback
    // runs when the Google sign-in activity returns.
    val googleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK || result.data == null) {
            error.value = "Google sign-in canceled or failed (resultCode=${result.resultCode})."
            return@rememberLauncherForActivityResult
        }
        try {
            // getResult throws ApiException when the intent carries a failed sign-in. It is caught
            // below and reported with its status message and code.
            val account = GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java)
            val idToken = account.idToken
            // An account without an ID token is reported rather than sent on.
            if (idToken == null) {
                error.value = "Google sign-in did not return an ID token."
            } else {
                // The backend exchange runs in the composition's scope, so leaving composition
                // cancels it.
                scope.launch { googleSignInEffect(repo, idToken, account, tokenStore, loading, error, token, user) }
            }
        } catch (e: ApiException) {
            error.value = "Google sign-in failed: ${e.status.statusMessage ?: e.message} (${e.statusCode})."
        }
    }

    // Both values are read during composition, so a change to either recomposes the choice between
    // the two screens.
    val currentToken = token.value
    val currentUser = user.value
    Surface(Modifier.fillMaxSize()) {
        // A token without a user, or a user without a token, still counts as signed out.
        if (currentToken == null || currentUser == null) {
            AuthScreen(
                loading = loading.value,
                error = error.value,
                sharedPending = sharedAttempt.value != null,
                onLogin = { email, password ->
                    scope.launch { loginAndStore(repo, email, password, tokenStore, loading, error, token, user) }
                },
                onRegister = { email, password, name ->
                    scope.launch { registerAndStore(repo, email, password, name, tokenStore, loading, error, token, user) }
                },
                onGoogle = {
                    error.value = null
                    googleLauncher.launch(googleClient.signInIntent)
                },
                onShared = {
                    scope.launch { sharedSignIn(tokenStore, sharedHandoff, repo, context, loading, error, sharedAttempt) }
                },
                onCancelShared = {
                    tokenStore.clearSharedLogin()
                    sharedAttempt.value = null
                    loading.value = false
                },
            )
        } else {
            // The tabs run inside an agenda session built for this user's id and token.
            AgendaSession(owner = currentUser.id, token = currentToken) {
                SignedIn(currentToken, currentUser, repo, error, selectedTab, settingsEntry, sharedHandoff, signOut)
            }
        }
    }
}

/** The tabs of a signed-in account, with the memo editor they share. */
@Composable
private fun SignedIn(
    token: String,
    user: User,
    repo: AuthRepository,
    error: MutableState<String?>,
    selectedTab: MutableState<BottomTab>,
    settingsEntry: MutableState<SettingsPage>,
    sharedHandoff: MutableState<String?>,
    signOut: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The API client is rebuilt when the token changes. The DisposableEffect keyed on it closes
    // the previous client when the key changes or the tabs leave composition.
    val api = remember(token) { MemoApi(context, token) }
    DisposableEffect(api) { onDispose { api.close() } }
    // Memo caches and drafts are kept per account.
    val prefs = remember(user.id) { context.getSharedPreferences("aimemo_account_${user.id}", Context.MODE_PRIVATE) }
    // Wraps the per-account preferences, so the browsers and the attachment and voice stores read
    // the same account's values.
    val localValues = remember(prefs) { PrefsLocalValues(prefs) }
    val agendaActions = LocalAgendaActions.current
    // Passed to the memo browsers by value and to the edit save action as state. A change made
    // after a save therefore reaches both browsers as a new value.
    val memoRefresh = remember { mutableStateOf(0) }
    // An empty string means no link error; askAI sets it on failure and clears it on success.
    val linkError = remember { mutableStateOf("") }
    // A non-null memo here opens the edit dialog over whichever tab is shown.
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val editError = remember { mutableStateOf<String?>(null) }
    val editSaving = remember { mutableStateOf(false) }
    // Linking a LazyingArt login: its attempt outlives the Account page, so a handoff from the
    // browser completes it wherever the app is.
    val linkState = remember { mutableStateOf(SharedAccountLinkState()) }
    // The link is rebuilt with a fresh token store when the token changes. It reports its state
    // through linkState, which the settings tab receives.
    val link = remember(token) { SharedAccountLink(TokenStore(context), repo::requestJson, { linkState.value = it }) }
    // Keyed on both the link and the handoff, so a handoff that arrives while signed in is handled
    // even when Settings is not open.
    LaunchedEffect(link, sharedHandoff.value) {
        val handoff = sharedHandoff.value ?: return@LaunchedEffect
        try {
            // restore is always called before complete. The finally block clears the handoff even
            // when either call throws, so a failing handoff is not retried by this effect.
            link.restore()
            link.complete(handoff)
        } finally {
            sharedHandoff.value = null
        }
    }
    val onEdit: (JSONObject) -> Unit = {
        editError.value = null
        editing.value = it
    }
    // Attachments and voice drafts live in per-user subfolders of app storage. Because both stores
    // are remembered by user id, switching accounts swaps them.
    val attachmentStore = remember(user.id) {
        AttachmentStore(attachmentAccountDirectory(File(context.filesDir, "attachments"), user.id), localValues)
    }
    val voiceStore = remember(user.id) {
        VoiceDraftStore(attachmentAccountDirectory(File(context.filesDir, "voice_drafts"), user.id), localValues)
    }
    // Kept at this level, so both survive switching between tabs even though the chat content
    // leaves composition.
    val pickerOwner = remember { mutableStateOf<String?>(null) }
    val permissionGate = remember { VoicePermissionGate() }
    // Ask AI links the memo to the chat draft, then opens the chat.
    fun askAI(openChat: () -> Unit): (JSONObject) -> Unit = { memo ->
        try {
            // Any stored reference with the same id is dropped before the memo is appended. Asking
            // again therefore moves the memo to the end instead of duplicating it. A throw from
            // reading or storing the references lands in the catch.
            attachmentStore.setMemoRefs(attachmentStore.memoRefs().filter { it.id != memo.optString("id") } + MemoReference.from(memo))
            linkError.value = ""
            // The chat opens only after the reference was stored.
            openChat()
        } catch (_: Exception) {
            linkError.value = "Could not attach this memo. You can link up to 5 memos; check device storage and try again."
        }
    }
    Scaffold(
                topBar = {
                    error.value?.let {
                        Text(uiNotice(it), Modifier.safeDrawingPadding().padding(horizontal = 16.dp), color = AppMuted)
                    }
                },
                bottomBar = {
                    NavigationBar {
                        // The bar picks a large-text layout from the device font scale.
                        NavigationBarItems(needsLargeTextLayout(LocalDensity.current.fontScale), selectedTab, settingsEntry)(this)
                    }
                },
            ) { padding ->
                Box(Modifier.padding(padding).fillMaxSize()) {
                    // Only the selected tab is composed. The memo and agenda tabs use the same
                    // MemoBrowser, told apart by the boolean, with the same refresh counter and
                    // link error.
                    when (selectedTab.value) {
                        BottomTab.CHAT -> MemoWorkspaceContent(
                            token, prefs, localValues, attachmentStore, voiceStore, memoRefresh, pickerOwner, permissionGate,
                            onOpenPlans = OpenSettingsPlans(settingsEntry, selectedTab),
                            onOpenSettings = OpenSettingsTabA(settingsEntry, selectedTab),
                        )
                        BottomTab.MEMOS -> Column(Modifier.padding(horizontal = 16.dp)) {
                            MemoBrowser(api, prefs, localValues, false, memoRefresh.value, linkError.value, askAI(OpenChatTabA(selectedTab)), onEdit)
                        }
                        BottomTab.AGENDA -> Column(Modifier.padding(horizontal = 16.dp)) {
                            AgendaSyncStatus()
                            MemoBrowser(api, prefs, localValues, true, memoRefresh.value, linkError.value, askAI(OpenChatTabB(selectedTab)), onEdit)
                        }
                        BottomTab.SETTINGS -> SettingsScreen(settingsEntry, token, repo, user, prefs, link, linkState.value, signOut)
                    }
                }
            }
    // The edit dialog sits outside the Scaffold, so it shows above any tab. Saving sets the busy
    // flag and clears the old error before the save action is launched in this scope.
    editing.value?.let { memo ->
        MemoEditDialog(
            memo,
            editSaving.value,
            editError.value,
            onDismiss = { editing.value = null },
            onSave = { change ->
                editSaving.value = true
                editError.value = null
                scope.launch { SaveMemoEditAction(api, change, agendaActions, editing, memoRefresh, editError, editSaving)(this) }
            },
        )
    }
}

/**
 * The sign-in form. Email and password serve both modes, and a name is added when creating an
 * account. Google and browser sign-in sit below it, and a pending browser sign-in replaces the
 * whole form.
 */
@Composable
private fun AuthScreen(
    loading: Boolean,
    error: String?,
    sharedPending: Boolean,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String) -> Unit,
    onGoogle: () -> Unit,
    onShared: () -> Unit,
    onCancelShared: () -> Unit,
) {
    // The form fields are remembered here, so they survive recomposition but reset when the auth
    // screen leaves composition.
    val mode = remember { mutableStateOf(AuthMode.LOGIN) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val uriHandler = LocalUriHandler.current
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            LanguageSelector(compact = true)
        }
        Text(uiText("A thought, a task, a plan. Start anywhere."), color = AppMuted)
        // Shown for any running request, including a pending browser sign-in restored at start.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(uiNotice(it), color = MaterialTheme.colorScheme.error) }
        // While a browser sign-in is pending, only its notice and a cancel button show. Returning
        // from the Column skips the rest of the form.
        if (sharedPending) {
            Text(uiText("Finish sign-in in the browser, then choose Continue to return to AiMemo."))
            OutlinedButton(onClick = onCancelShared, modifier = Modifier.fillMaxWidth()) { CancelSignInLabel() }
            return@Column
        }
        // The selected tab index is the mode's ordinal, so AuthMode's order must match the order
        // of the tabs.
        TabRow(mode.value.ordinal, indicator = { AuthScreenTabIndicator(mode)(it) }) {
            AuthModeTabs(mode, { SignInLabel() }, { CreateAccountLabel() })()
        }
        OutlinedTextField(
            email.value, SetAuthEmailAction(email), Modifier.fillMaxWidth(),
            label = { Text(uiText("Email")) }, singleLine = true,
        )
        OutlinedTextField(
            password.value, SetAuthPasswordAction(password), Modifier.fillMaxWidth(),
            label = { Text(uiText("Password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        if (mode.value == AuthMode.REGISTER) {
            OutlinedTextField(
                displayName.value, SetAuthDisplayNameAction(displayName), Modifier.fillMaxWidth(),
                label = { Text(uiText("Name")) }, singleLine = true,
            )
        }
        // All sign-in buttons are disabled while loading, which blocks a second request until the
        // first has finished.
        Button(
            onClick = AuthSubmitAction(onLogin, onRegister, mode, email, password, displayName),
            enabled = !loading,
            modifier = Modifier.fillMaxWidth(),
        ) { AuthButtonLabel(mode)(this) }
        Text(uiText("or"), color = AppMuted)
        OutlinedButton(onClick = onGoogle, enabled = !loading, modifier = Modifier.fillMaxWidth()) { ContinueWithGoogleLabel() }
        OutlinedButton(onClick = onShared, enabled = !loading, modifier = Modifier.fillMaxWidth()) { ContinueWithLazyingArtLabel() }
        // Always disabled, so its no-op action never runs.
        OutlinedButton(onClick = AuthScreenNoOpAction, enabled = false, modifier = Modifier.fillMaxWidth()) { ContinueWithAppleLabel() }
        Text(uiText("Not available in this app."), style = MaterialTheme.typography.bodySmall, color = AppMuted)
        Text(uiText("By continuing, you agree to the Terms of service and Privacy policy."), style = MaterialTheme.typography.bodySmall)
        Row {
            TextButton(onClick = OpenTermsUri(uriHandler)) { TermsLabel() }
            TextButton(onClick = OpenPrivacyUri(uriHandler)) { PrivacyPolicyLabel() }
        }
    }
}
