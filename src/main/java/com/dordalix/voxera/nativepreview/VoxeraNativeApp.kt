package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.util.Locale

/** The shell's own preferences: the welcome flag and the Settings choices. */
internal const val NATIVE_UI_PREFERENCES = "voxera_native_qa_ui"

/** The destinations of the bottom bar, in the order of the Screen enum. */
private val bottomDestinations = listOf(Screen.CALLS, Screen.SMS, Screen.CHAT, Screen.ASSISTANT, Screen.MORE)

/**
 * The root of MainActivity: one screen state over [Screen], set by the launch rules
 * (applyNativeLaunchState, redirectFromAuthIfQaComplete, applySharedSms) and by the callbacks of
 * the screens, with a top bar (title and back) and a bottom bar.
 */
@Composable
fun VoxeraNativeApp(
    sharedPayload: Pair<Long, String>?,
    familyAlertSequence: Long,
    chatOpenSequence: Long,
    chatReplySequence: Long,
) {
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences(NATIVE_UI_PREFERENCES, Context.MODE_PRIVATE) }
    // The destination, the entry flag and the picked message outlive a recreated activity.
    val screen = rememberSaveable { mutableStateOf(Screen.WELCOME) }
    val entered = rememberSaveable { mutableStateOf(false) }
    val splashDone = remember { mutableStateOf(false) }
    val welcomeSeen = remember { mutableStateOf(prefs.getBoolean("welcome_seen", false)) }
    val seenFamilyNotice = remember { mutableLongStateOf(0L) }
    val seenChatOpenNotice = remember { mutableLongStateOf(0L) }
    val seenChatReplyNotice = remember { mutableLongStateOf(0L) }
    val selectedLocalSms = rememberSaveable { mutableStateOf<String?>(null) }
    val inspectFrom = rememberSaveable { mutableStateOf(Screen.SMS) }
    val conversationOpen = remember { mutableStateOf(false) }
    val localePreference = remember { mutableStateOf(NativeLocales.preference(prefs.getString("locale_preference", NativeLocales.SYSTEM))) }
    val paletteId = remember { mutableStateOf(prefs.getString("palette", NativePalettes.defaultId) ?: NativePalettes.defaultId) }
    val largeText = remember { mutableStateOf(prefs.getBoolean("large_text", false)) }
    val session = NativeQaSession.value
    val restoreFinished = NativeQaSession.restoreFinished
    val locale = NativeLocales.resolve(localePreference.value, Locale.getDefault().toLanguageTag())

    fun launch() = applyNativeLaunchState(
        restoreFinished, NativeQaSession.value, welcomeSeen.value, context,
        familyAlertSequence, chatOpenSequence, chatReplySequence,
        screen, seenFamilyNotice, seenChatOpenNotice, seenChatReplyNotice,
    )

    LaunchedEffect(Unit) { awaitSplash(splashDone) }
    // The entry screen is chosen once the splash has passed, until the restore has finished; after
    // that only a new notification request moves the screen (to its destination).
    LaunchedEffect(splashDone.value, restoreFinished, familyAlertSequence, chatOpenSequence, chatReplySequence) {
        if (!splashDone.value) return@LaunchedEffect
        val pending = NativeNotificationRoute.pendingDestination(
            restoreFinished, NativeQaSession.value != null, familyAlertSequence, chatOpenSequence, chatReplySequence,
            seenFamilyNotice.longValue, seenChatOpenNotice.longValue, seenChatReplyNotice.longValue,
        )
        if (!entered.value || pending != null) launch()
        // A share that started the app outlasts the entry screen chosen above.
        if (!entered.value) applySharedSms(sharedPayload, selectedLocalSms, screen)
        if (restoreFinished) entered.value = true
    }
    // Sign-in leaves the account screen once the whole setup has completed.
    LaunchedEffect(NativeQaSession.setupComplete) {
        redirectFromAuthIfQaComplete(NativeQaSession.setupComplete, context, screen)
    }
    LaunchedEffect(sharedPayload) { applySharedSms(sharedPayload, selectedLocalSms, screen) }
    LaunchedEffect(session?.accessToken) { runStartupTasks(context, session) }

    fun open(target: Screen) {
        if (target != Screen.INSPECT) clearSelectedLocalSms(selectedLocalSms)
        screen.value = target
    }

    // A message picked in the SMS history or inbox is checked on the link screen.
    fun inspect(text: String) {
        selectedLocalSms.value = text
        inspectFrom.value = screen.value
        screen.value = Screen.INSPECT
    }

    val palette = NativePalettes.get(paletteId.value)
    val baseDensity = LocalDensity.current
    CompositionLocalProvider(
        LocalVoxeraLocale provides locale,
        LocalLayoutDirection provides if (NativeLocales.isRtl(locale)) LayoutDirection.Rtl else LayoutDirection.Ltr,
        LocalDensity provides Density(baseDensity.density, baseDensity.fontScale * if (largeText.value) 1.2f else 1f),
    ) {
        MaterialTheme(colorScheme = nativeColorScheme(palette)) {
            val current = screen.value
            val parent = if (current == Screen.INSPECT) inspectFrom.value else parentOf(current)
            BackHandler(enabled = parent != null) { parent?.let(::open) }
            val bars = current != Screen.WELCOME && !conversationOpen.value
            Scaffold(
                topBar = {
                    if (bars) TopAppBar(
                        title = {
                            Text(
                                NativeLocaleText.screen(locale, current.name, current.label),
                                modifier = Modifier.semantics { heading() },
                            )
                        },
                        navigationIcon = {
                            if (parent != null) IconButton(onClick = { open(parent) }) {
                                Icon(
                                    Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = if (parent == Screen.MORE) NativeLocaleText.text(locale, "back_more")
                                    else NativeLocaleText.screen(locale, parent.name, parent.label),
                                )
                            }
                        },
                    )
                },
                bottomBar = {
                    if (bars) NavigationBar {
                        bottomDestinations.forEach { destination ->
                            NavigationBarItem(
                                selected = current == destination,
                                onClick = { open(destination) },
                                icon = { Icon(bottomIcon(destination), contentDescription = null) },
                                label = { Text(NativeLocaleText.screen(locale, destination.name, destination.label)) },
                            )
                        }
                    }
                },
            ) { padding ->
                Surface(Modifier.fillMaxSize().padding(padding), color = MaterialTheme.colorScheme.background) {
                    Box(Modifier.fillMaxSize().padding(horizontal = if (current == Screen.WELCOME) 0.dp else 8.dp)) {
                        when (current) {
                            Screen.WELCOME -> NativeWelcomeScreen(
                                onStart = {
                                    prefs.edit().putBoolean("welcome_seen", true).apply()
                                    welcomeSeen.value = true
                                    launch()
                                },
                                onExistingAccount = {
                                    prefs.edit().putBoolean("welcome_seen", true).apply()
                                    welcomeSeen.value = true
                                    open(Screen.AUTH)
                                },
                            )
                            Screen.GUIDE -> NativeFtueGuideScreen(
                                onFinish = { open(Screen.CHAT) },
                                onOpenChat = { open(Screen.CHAT) },
                                onOpenCalls = { open(Screen.CALLS) },
                                onOpenSms = { open(Screen.INBOX) },
                                onOpenFamily = { open(Screen.FAMILY) },
                            )
                            Screen.CALLS -> NativeCallsExperienceScreen()
                            Screen.SMS -> NativeSmsHistoryScreen(sharedPayload?.second, ::inspect)
                            Screen.CHAT -> {
                                // The bars come back once the hub leaves, whatever it last reported.
                                DisposableEffect(Unit) { onDispose { conversationOpen.value = false } }
                                NativeConversationHub(chatReplySequence) { conversationOpen.value = it }
                            }
                            Screen.SECURE_INBOX -> NativeSealedInboxScreen(
                                onOpenChats = { open(Screen.CHAT) },
                                onContinueConversation = { open(Screen.CHAT) },
                                onOpenCalls = { open(Screen.CALLS) },
                                onContinueConversationAction = { _, _ -> open(Screen.CHAT) },
                                onOpenConversationAction = { _, _ -> open(Screen.CHAT) },
                                onOpenChat = { open(Screen.CHAT) },
                            )
                            Screen.ASSISTANT -> NativeAssistantScreen(onBack = { if (NativeFtueState.restart(context)) open(Screen.GUIDE) })
                            Screen.MORE -> NativeMoreScreen(onOpen = ::open)
                            Screen.FAMILY -> NativeFamilyDashboardScreen(
                                onSos = { open(Screen.SOS) },
                                onLocation = { open(Screen.LOCATION) },
                                onAlerts = { open(Screen.ALERTS) },
                                onStatus = { open(Screen.STORIES) },
                            )
                            Screen.LOCATION -> NativeFamilyLocationScreen()
                            Screen.ALERTS -> NativeFamilyAlertsScreen()
                            Screen.SOS -> NativeSosScreen()
                            Screen.SECURITY -> NativeSecurityScreen()
                            Screen.SETTINGS -> NativeSettingsScreen(
                                localePreference = localePreference.value,
                                paletteId = palette.id,
                                largeText = largeText.value,
                                onLocale = { choice ->
                                    localePreference.value = NativeLocales.preference(choice)
                                    prefs.edit().putString("locale_preference", localePreference.value).apply()
                                },
                                onPalette = { id ->
                                    paletteId.value = id
                                    prefs.edit().putString("palette", id).apply()
                                },
                                onLargeText = { enabled ->
                                    largeText.value = enabled
                                    prefs.edit().putBoolean("large_text", enabled).apply()
                                },
                                onReplayGuide = { if (NativeFtueState.restart(context)) open(Screen.GUIDE) },
                            )
                            Screen.BILLING -> NativeBillingScreen()
                            Screen.FEED -> NativeScamFeedScreen()
                            Screen.PRIVACY -> NativeProfilePrivacyScreen()
                            Screen.STORIES -> NativeFamilyStatusScreen()
                            Screen.HISTORY -> NativeCallHistoryScreen()
                            Screen.INBOX -> NativeSmsInboxScreen(::inspect)
                            Screen.INSPECT -> NativeLinkInspectScreen(selectedLocalSms.value) { open(inspectFrom.value) }
                            Screen.AVATAR -> NativeAvatarScreen()
                            Screen.AUTH -> NativeAccountOverviewScreen(
                                onPlan = { open(Screen.BILLING) },
                                onAppearance = { open(Screen.SETTINGS) },
                                onAvatar = { open(Screen.AVATAR) },
                                onPrivacy = { open(Screen.PRIVACY) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Where the back arrow and the system back lead; the bottom-bar destinations have no back. */
private fun parentOf(screen: Screen): Screen? = when (screen) {
    Screen.WELCOME, Screen.GUIDE, Screen.CALLS, Screen.SMS, Screen.CHAT, Screen.ASSISTANT, Screen.MORE -> null
    Screen.LOCATION, Screen.ALERTS, Screen.SOS, Screen.STORIES -> Screen.FAMILY
    else -> Screen.MORE
}

private fun bottomIcon(screen: Screen) = when (screen) {
    Screen.CALLS -> Icons.Filled.Call
    Screen.SMS -> Icons.Filled.Sms
    Screen.CHAT -> Icons.AutoMirrored.Filled.Chat
    Screen.ASSISTANT -> Icons.Filled.AutoAwesome
    else -> Icons.Filled.Menu
}

/** A Material3 colour scheme from one of the six Voxera palettes. */
internal fun nativeColorScheme(palette: NativePalette): ColorScheme =
    if (palette.light) lightColorScheme(
        primary = palette.primary, onPrimary = palette.background, secondary = palette.secondary, onSecondary = palette.background, background = palette.background,
        onBackground = palette.content, surface = palette.background, onSurface = palette.content,
        surfaceVariant = palette.surface, onSurfaceVariant = palette.content, surfaceContainer = palette.surface,
    ) else darkColorScheme(
        primary = palette.primary, onPrimary = palette.background, secondary = palette.secondary, onSecondary = palette.background, background = palette.background,
        onBackground = palette.content, surface = palette.background, onSurface = palette.content,
        surfaceVariant = palette.surface, onSurfaceVariant = palette.content, surfaceContainer = palette.surface,
    )
