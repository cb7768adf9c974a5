package art.lazying.aimemo

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.launch

/** Settings: the overview of pages, and each page titled with a way back. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsScreen(
    page: MutableState<SettingsPage>,
    token: String,
    repo: AuthRepository,
    user: User,
    prefs: SharedPreferences,
    link: SharedAccountLink,
    linkState: SharedAccountLinkState,
    onSignOut: () -> Unit,
) {
    // Back on a page returns to the overview, as the arrow does; on the overview it keeps Android's default.
    BackHandler(page.value != SettingsPage.OVERVIEW) { page.value = SettingsPage.OVERVIEW }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(uiText(page.value.title)) },
            navigationIcon = {
                if (page.value != SettingsPage.OVERVIEW) {
                    IconButton(onClick = { page.value = SettingsPage.OVERVIEW }) { BackToSettingsIcon() }
                }
            },
            windowInsets = WindowInsets(0),
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (page.value) {
                SettingsPage.OVERVIEW -> SettingsOverview(page, user)
                SettingsPage.ACCOUNT -> AccountPage(user, repo, link, linkState, onSignOut)
                SettingsPage.PLANS -> SubscriptionPanel(token, repo, user, onSignOut)
                SettingsPage.AI -> {
                    AIConsentCard(token, prefs, AIConsentCardNoOp)
                    AIProvidersCard(token)
                }
                SettingsPage.DATA -> DataPage(token, repo, onSignOut)
                SettingsPage.NOTIFICATIONS -> AgendaNotificationSettingsContent()
                SettingsPage.HELP -> HelpPage()
            }
        }
    }
}

@Composable
private fun SettingsRow(title: String, subtitle: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    )
}

@Composable
private fun SettingsOverview(page: MutableState<SettingsPage>, user: User) {
    SettingsRow(uiText("Account"), user.email ?: uiText("AiMemo sign-in method: %1\$s", user.provider), OpenAccountPage(page))
    SettingsRow(uiText("Plans & purchases"), uiText("Billing status, purchases and restore"), OpenPlansPage(page))
    SettingsRow(uiText("AI & speech permission"), uiText("Providers and processing permission"), OpenAiPage(page))
    SettingsRow(uiText("Your data"), uiText("Export or delete your account"), OpenDataPage(page))
    SettingsRow(uiText("Notifications"), uiText("Agenda reminders and Android permission"), OpenNotificationsPage(page))
    SettingsRow(uiText("Help & legal"), uiText("Support, privacy and terms"), OpenHelpPage(page))
    LanguageSelector()
}

@Composable
private fun AccountPage(user: User, repo: AuthRepository, link: SharedAccountLink, linkState: SharedAccountLinkState, onSignOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val confirm = remember { mutableStateOf(false) }
    val reauthentication = remember(link) { SharedAccountReauthentication(TokenStore(context)) }
    val emailReauthentication = remember { mutableStateOf<SharedReauthenticationTicket?>(null) }
    val googleTicket = remember { mutableStateOf<SharedReauthenticationTicket?>(null) }
    val reauthenticationBusy = remember { mutableStateOf(false) }
    val reauthenticationMessage = remember { mutableStateOf<String?>(null) }
    val signedIn = remember(user) { mutableStateOf<User?>(user) }
    val openLinkBrowser: (String) -> Unit = { url -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    // An attempt that ran out while the app was away is ended when the page comes back.
    DisposableEffect(link, lifecycle) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) link.checkExpiry() }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }
    LaunchedEffect(link) { link.restore() }
    val googleClient = remember {
        GoogleSignIn.getClient(
            context,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.google_web_client_id)).requestEmail().build(),
        )
    }
    // Re-verification with Google: the account picked must be the signed-in one.
    val googleLink = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val ticket = googleTicket.value ?: return@rememberLauncherForActivityResult
        googleTicket.value = null
        val account = runCatching { GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java) }.getOrNull()
        val idToken = account?.idToken
        if (account == null || idToken == null) {
            reauthenticationMessage.value = LINK_VERIFY_FAILED
            return@rememberLauncherForActivityResult
        }
        reauthenticationBusy.value = true
        scope.launch {
            googleLinkLauncher(repo, idToken, account, reauthentication, ticket, link, openLinkBrowser, reauthenticationBusy, reauthenticationMessage)
        }
    }
    val ui = SharedAccountLinkUi(
        linkState,
        connect = {
            if (linkState.status?.reauthenticationRequired == true) {
                runCatching { reauthentication.begin() }.onSuccess { ticket ->
                    reauthenticationMessage.value = null
                    if (user.provider == "google") {
                        googleTicket.value = ticket
                        googleLink.launch(googleClient.signInIntent)
                    } else {
                        emailReauthentication.value = ticket
                    }
                }
            } else {
                scope.launch { accountLinkStartEffect(link, openLinkBrowser) }
            }
        },
        cancel = link::cancel,
        refresh = { scope.launch { accountLinkRefreshEffect(link) } },
    )
    Text(uiText("Your account"), style = MaterialTheme.typography.titleMedium)
    user.email?.let { Text(it) }
    user.displayName?.let { Text(it) }
    Text(uiText("AiMemo sign-in method: %1\$s", user.provider), color = AppMuted)
    OutlinedButton(onClick = { confirm.value = true }) { Text(uiText("Sign out")) }
    SharedAccountLinkPanel(ui)
    TextButton(onClick = OpenSupportMail(LocalUriHandler.current)) { AccountLinkingSupportLabel() }
    emailReauthentication.value?.let { ticket ->
        SharedAccountReauthenticationDialog(
            user.email.orEmpty(),
            reauthenticationBusy.value,
            reauthenticationMessage.value,
            onCancel = {
                reauthentication.cancel()
                emailReauthentication.value = null
            },
        ) { password ->
            reauthenticationBusy.value = true
            scope.launch {
                linkReauthenticationSignIn(
                    repo, password, reauthentication, ticket, link, openLinkBrowser, signedIn, emailReauthentication,
                    reauthenticationBusy, reauthenticationMessage,
                )
            }
        }
    }
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            title = { Text(uiText("Sign out of AiMemo?")) },
            confirmButton = { TextButton(onClick = { confirm.value = false; onSignOut() }) { Text(uiText("Sign out")) } },
            dismissButton = { TextButton(onClick = { confirm.value = false }) { Text(uiText("Cancel")) } },
        )
    }
}

@Composable
private fun DataPage(token: String, repo: AuthRepository, onSignOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dataBusy = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val statusIsError = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val exportJson = remember { mutableStateOf<String?>(null) }
    val saveExport = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val json = exportJson.value
        exportJson.value = null
        if (uri == null || json == null) return@rememberLauncherForActivityResult
        val saved = runCatching {
            checkNotNull(context.contentResolver.openOutputStream(uri)).use { it.write(json.toByteArray()) }
        }.isSuccess
        statusMessage.value = if (saved) {
            "Export saved, including memos and conversations."
        } else {
            "Could not save your export. Please try again."
        }
        statusIsError.value = !saved
    }
    Text(uiText("Export a copy of your memos and conversations, or permanently delete your account."))
    Button(
        onClick = ExportDataClick(scope, dataBusy, statusMessage, repo, token, saveExport, exportJson, statusIsError),
        enabled = !dataBusy.value,
    ) { Text(uiText("Export my data")) }
    OutlinedButton(onClick = OpenDeleteConfirm(showDeleteConfirm), enabled = !dataBusy.value) {
        Text(uiText("Delete my account"))
    }
    statusMessage.value?.let {
        Text(uiNotice(it), color = if (statusIsError.value) MaterialTheme.colorScheme.error else AppMuted)
    }
    TextButton(onClick = OpenPrivacyUri(LocalUriHandler.current)) { Text(uiText("Privacy and retention details")) }
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = CloseDeleteConfirm(showDeleteConfirm),
            title = { Text(uiText("Delete account?")) },
            text = { Text(uiText("This deletes your active account, memos and application recordings. It does not cancel store subscriptions: cancel in the store where you purchased before deleting. Limited payment ownership records remain to prevent fraud; processing history and backups require additional cleanup. See the privacy policy.")) },
            confirmButton = {
                TextButton(
                    onClick = DeleteAccountConfirm(scope, showDeleteConfirm, dataBusy, statusMessage, repo, token, onSignOut, statusIsError),
                ) { Text(uiText("Delete")) }
            },
            dismissButton = { TextButton(onClick = CloseDeleteConfirm(showDeleteConfirm)) { Text(uiText("Cancel")) } },
        )
    }
}

@Composable
private fun HelpPage() {
    val uriHandler = LocalUriHandler.current
    TextButton(onClick = OpenSupportUri(uriHandler)) { Text(uiText("Support")) }
    TextButton(onClick = OpenSupportMail(uriHandler)) { Text("support@notes.example") }
    TextButton(onClick = OpenPrivacyUri(uriHandler)) { Text(uiText("Privacy policy")) }
    TextButton(onClick = OpenTermsUri(uriHandler)) { Text(uiText("Terms of service")) }
}
