/*
 * Hosts the chat screen in Compose and turns notification launches into a counter that the UI
 * observes. ChatOnlyActivity increments replyRequest for each intent carrying either chat extra
 * and hands it to VoxeraChatApp. VoxeraChatApp reads the saved language and palette from shared
 * preferences, caps font scaling, supplies locale, layout direction and density to the tree, and
 * picks a loading view, NativeAuthScreen or ChatHome from NativeQaSession state. ChatHome owns the
 * top bar menu and the language, palette and sign-out dialogs, while chatText supplies their
 * strings in nine languages with English as the fallback.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import java.util.Locale

class ChatOnlyActivity : ComponentActivity() {
    /**
     * This is Compose state, so every increment recomposes VoxeraChatApp, which receives it as
     * conversationId; it starts at 0 and only grows.
     */
    private var replyRequest by mutableLongStateOf(0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so an activity launched from a notification composes with
        // replyRequest already at 1 instead of 0.
        consumeNotificationIntent(intent)
        NativePushRegistration.ensureDefault(applicationContext)
        // Restore is started before the content is set; until NativeQaSession.restoreFinished
        // turns true, VoxeraChatApp shows only ChatLoading.
        NativeQaSession.restoreAsync(this)
        setContent {
            VoxeraChatApp(replyRequest)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps later getIntent calls in step with the newest delivery
        // rather than the launching one.
        setIntent(intent)
        consumeNotificationIntent(intent)
    }

    private fun consumeNotificationIntent(intent: Intent?) {
        // Either extra is enough, and both together still count once; a null intent makes both
        // comparisons false, so nothing changes.
        if (
            intent?.getBooleanExtra("voxera_reply_chat", false) == true ||
            intent?.getBooleanExtra("voxera_open_chat", false) == true
        ) {
            // A counter is used rather than a flag, so two identical notifications in a row still
            // yield a new value and the second one also reaches the UI.
            replyRequest += 1L
        }
    }
}

/**
 * Six fixed palettes, two light and four dark; each id doubles as its label, which chatText uses
 * as a lookup key. Index 2, metallic_ocean, is both the saved default and the fallback in
 * chatPalette, so reordering this list changes that fallback.
 */
private val ChatPalettes = listOf(
    ChatPalette(
        "pastel_mint",
        "pastel_mint",
        lightColorScheme(
            primary = Color(0xFF4D9F8C),
            onPrimary = Color.White,
            secondary = Color(0xFF7B8FB2),
            background = Color(0xFFF4FBF8),
            onBackground = Color(0xFF18231F),
            surface = Color(0xFFE5F3ED),
            onSurface = Color(0xFF18231F),
            surfaceVariant = Color(0xFFD5E9E0)
        )
    ),
    ChatPalette(
        "pastel_rose",
        "pastel_rose",
        lightColorScheme(
            primary = Color(0xFFB56F83),
            onPrimary = Color.White,
            secondary = Color(0xFF8879A8),
            background = Color(0xFFFFF7F8),
            onBackground = Color(0xFF2B2023),
            surface = Color(0xFFF7E7EB),
            onSurface = Color(0xFF2B2023),
            surfaceVariant = Color(0xFFEFD9DF)
        )
    ),
    ChatPalette(
        "metallic_ocean",
        "metallic_ocean",
        darkColorScheme(
            primary = Color(0xFF28D7B1),
            onPrimary = Color(0xFF001F1A),
            secondary = Color(0xFF6ED8FF),
            background = Color(0xFF07131B),
            onBackground = Color(0xFFF1F7F8),
            surface = Color(0xFF10232D),
            onSurface = Color(0xFFF1F7F8),
            surfaceVariant = Color(0xFF183440)
        )
    ),
    ChatPalette(
        "metallic_titanium",
        "metallic_titanium",
        darkColorScheme(
            primary = Color(0xFFB8C5D1),
            onPrimary = Color(0xFF111519),
            secondary = Color(0xFF8FA5B8),
            background = Color(0xFF111519),
            onBackground = Color(0xFFF1F4F6),
            surface = Color(0xFF20272D),
            onSurface = Color(0xFFF1F4F6),
            surfaceVariant = Color(0xFF303A42)
        )
    ),
    ChatPalette(
        "satin_plum",
        "satin_plum",
        darkColorScheme(
            primary = Color(0xFFD9A6FF),
            onPrimary = Color(0xFF271030),
            secondary = Color(0xFFFFB9D2),
            background = Color(0xFF170F1D),
            onBackground = Color(0xFFFFF4FF),
            surface = Color(0xFF2B1C35),
            onSurface = Color(0xFFFFF4FF),
            surfaceVariant = Color(0xFF422B50)
        )
    ),
    ChatPalette(
        "satin_navy",
        "satin_navy",
        darkColorScheme(
            primary = Color(0xFF9DB9FF),
            onPrimary = Color(0xFF081126),
            secondary = Color(0xFFA8E5DA),
            background = Color(0xFF0D1324),
            onBackground = Color(0xFFF4F6FF),
            surface = Color(0xFF17223B),
            onSurface = Color(0xFFF4F6FF),
            surfaceVariant = Color(0xFF233252)
        )
    )
)

/**
 * Root composable, where conversationId is the activity's notification counter, passed straight to
 * ChatHome. Language and palette live in remembered state that is seeded once from preferences and
 * written back by the two callbacks built below.
 */
@Composable
fun VoxeraChatApp(conversationId: Long) {
    val context = LocalContext.current
    // Keyed on context, so the preferences object is fetched again only when the context instance
    // changes.
    val prefs = remember(context) {
        context.getSharedPreferences("voxera_chat_preferences", Context.MODE_PRIVATE)
    }
    var preference by remember {
        // Seeded from the stored value, or "system" when none is saved, and passed through
        // NativeLocales.preference; later changes come only from changeLanguage, never from
        // rereading prefs.
        mutableStateOf(NativeLocales.preference(prefs.getString("language", "system")))
    }
    // getString is nullable in its signature, so the elvis repeats the default.
    var paletteId by remember { mutableStateOf(prefs.getString("palette", "metallic_ocean") ?: "metallic_ocean") }
    val systemLanguage = Locale.getDefault().toLanguageTag()
    val languageTag = NativeLocales.resolve(preference, systemLanguage)
    val rtl = NativeLocales.isRtl(languageTag)
    val baseDensity = LocalDensity.current
    // Font scale is capped at 1.15.
    val cappedDensity = Density(
        density = baseDensity.density,
        fontScale = baseDensity.fontScale.coerceAtMost(1.15f)
    )
    // Everything below, including MaterialTheme and each dialog in ChatHome, sees the resolved
    // tag, its direction and the clamped density.
    CompositionLocalProvider(
        LocalVoxeraLocale provides languageTag,
        LocalLayoutDirection provides if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        LocalDensity provides cappedDensity
    ) {
        // An unknown stored palette id still themes the app, since chatPalette falls back to
        // metallic_ocean.
        MaterialTheme(
            colorScheme = chatPalette(paletteId).scheme,
            shapes = Shapes(
                small = RoundedCornerShape(10.dp),
                medium = RoundedCornerShape(18.dp),
                large = RoundedCornerShape(26.dp)
            )
        ) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // Three states are checked in order: an unfinished restore shows the loader, a
                // finished restore with no session value shows NativeAuthScreen, and only then
                // does the chat home appear.
                if (!NativeQaSession.restoreFinished) {
                    ChatLoading(languageTag)
                } else if (NativeQaSession.value == null) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .safeDrawingPadding()
                            .padding(16.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        NativeAuthScreen()
                    }
                } else {
                    // remember(prefs) builds the callback once per preferences object. It writes
                    // through the state delegate, so a new selection recomposes with a fresh
                    // languageTag. The normalized preference, not the raw selection, is what gets
                    // saved.
                    val changeLanguage = remember(prefs) {
                        { selected: String ->
                            preference = NativeLocales.preference(selected)
                            prefs.edit().putString("language", preference).apply()
                        }
                    }
                    val changePalette = remember(prefs) {
                        { selected: String ->
                            paletteId = selected
                            // The raw id is saved unchecked; chatPalette's fallback covers an
                            // unknown id when it is read back.
                            prefs.edit().putString("palette", selected).apply()
                        }
                    }
                    ChatHome(languageTag, preference, conversationId, paletteId, changeLanguage, changePalette)
                }
            }
        }
    }
}

@Composable
private fun ChatLoading(languageTag: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Spacer(Modifier.height(16.dp))
            Text(chatText(languageTag, "loading"))
        }
    }
}

/**
 * Chat shell around NativeConversationHub. Five local flags drive it: three dialogs, the overflow
 * menu, and signedOut, which hides the whole top bar.
 */
@Composable
private fun ChatHome(
    languageTag: String,
    languageSelection: String,
    conversationId: Long,
    paletteId: String,
    onLanguage: (String) -> Unit,
    onPalette: (String) -> Unit
) {
    val context = LocalContext.current
    var languageOpen by remember { mutableStateOf(false) }
    var paletteOpen by remember { mutableStateOf(false) }
    var logout by remember { mutableStateOf(false) }
    // Set to whatever value the hub's callback reports, so a false report brings the top bar back.
    var signedOut by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            if (!signedOut) {
                TopAppBar(
                    title = {},
                    actions = {
                        IconButton(onClick = { paletteOpen = true }) { Icon(Icons.Default.Edit, null) }
                        Box {
                            IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, null) }
                            // The Box around the button and the menu anchors the dropdown to that
                            // button. Each item closes the menu before opening its dialog, so the
                            // menu and a dialog never show together.
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                DropdownMenuItem(
                                    text = { Text(chatText(languageTag, "language")) },
                                    onClick = {
                                        menuOpen = false
                                        languageOpen = true
                                    },
                                    leadingIcon = { Icon(Icons.Default.Settings, null) }
                                )
                                DropdownMenuItem(
                                    text = { Text(chatText(languageTag, "logout")) },
                                    onClick = {
                                        menuOpen = false
                                        logout = true
                                    },
                                    leadingIcon = { Icon(Icons.Default.Lock, null) }
                                )
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    )
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            NativeConversationHub(
                conversationId,
                { revoked -> signedOut = revoked }
            )
        }
    }
    // There is no confirm button: choosing an entry is the confirmation, and dismissing leaves the
    // language as it was. The selected mark compares against the stored preference, not the
    // resolved tag, so with "system" saved only the system entry is marked.
    if (languageOpen) {
        AlertDialog(
            onDismissRequest = { languageOpen = false },
            confirmButton = {},
            title = { Text(chatText(languageTag, "language")) },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    LanguageChoice(languageSelection == "system", chatText(languageTag, "system_language")) {
                        onLanguage("system"); languageOpen = false
                    }
                    NativeLocales.options.forEach { option ->
                        LanguageChoice(languageSelection == option.tag, option.nativeName) {
                            onLanguage(option.tag); languageOpen = false
                        }
                    }
                }
            }
        )
    }
    // Both the row and its radio apply the palette and close the dialog. The swatch shows each
    // palette's primary color, and the name comes from chatText keyed by the palette label.
    if (paletteOpen) {
        AlertDialog(
            onDismissRequest = { paletteOpen = false },
            confirmButton = {},
            title = { Text(chatText(languageTag, "appearance")) },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    ChatPalettes.forEach { palette ->
                        TextButton(onClick = { onPalette(palette.id); paletteOpen = false }, modifier = Modifier.fillMaxWidth()) {
                            RadioButton(
                                selected = paletteId == palette.id,
                                onClick = { onPalette(palette.id); paletteOpen = false }
                            )
                            Spacer(Modifier.width(12.dp))
                            Surface(
                                modifier = Modifier.size(28.dp),
                                shape = RoundedCornerShape(20.dp),
                                color = palette.scheme.primary
                            ) {}
                            Spacer(Modifier.width(12.dp))
                            Text(chatText(languageTag, palette.label), modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        )
    }
    if (logout) {
        // Confirming signs out of FirebaseAuth only when ensureDefault returns an app, then
        // discards the stored session either way; cancelling or dismissing just closes the dialog.
        AlertDialog(
            onDismissRequest = { logout = false },
            confirmButton = {
                TextButton(onClick = {
                    NativePushRegistration.ensureDefault(context)?.let { FirebaseAuth.getInstance(it).signOut() }
                    NativeQaSession.discard(context.applicationContext)
                    logout = false
                }) { Text(chatText(languageTag, "logout")) }
            },
            dismissButton = { TextButton(onClick = { logout = false }) { Text(chatText(languageTag, "cancel")) } },
            title = { Text(chatText(languageTag, "logout")) },
            text = { Text(chatText(languageTag, "logout_confirm")) }
        )
    }
}

@Composable
private fun LanguageChoice(selected: Boolean, label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.width(12.dp))
        Text(label, modifier = Modifier.weight(1f))
    }
}

/**
 * Linear search over the six entries; when nothing matches, it returns index 2 instead of failing.
 */
private fun chatPalette(id: String): ChatPalette =
    ChatPalettes.firstOrNull { it.id == id } ?: ChatPalettes[2]

/**
 * The order of the language list must match the order inside every value list, because the
 * normalized tag picks the column: "fr" gives index 3, so "language" becomes "Langue". An unlisted
 * locale falls back to index 1, English. Each value list must hold nine entries, since get(index)
 * throws on a shorter list.
 */
private fun chatText(locale: String, key: String): String {
    val index = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")
        .indexOf(NativeLocales.normalize(locale)).takeIf { it >= 0 } ?: 1
    // The map is rebuilt on every call, and a call happens for each visible string on each
    // recomposition.
    val values = mapOf(
        "loading" to listOf("Abriendo canal seguro…", "Opening secure channel…", "Abrindo canal seguro…", "Ouverture du canal sécurisé…", "Sicherer Kanal wird geöffnet…", "Apertura del canale sicuro…", "正在打开安全通道…", "安全なチャネルを開いています…", "جارٍ فتح القناة الآمنة…"),
        "secure_chat" to listOf("Chat seguro · Aegis V3", "Secure chat · Aegis V3", "Chat seguro · Aegis V3", "Chat sécurisé · Aegis V3", "Sicherer Chat · Aegis V3", "Chat sicura · Aegis V3", "安全聊天 · Aegis V3", "セキュアチャット · Aegis V3", "دردشة آمنة · Aegis V3"),
        "language" to listOf("Idioma", "Language", "Idioma", "Langue", "Sprache", "Lingua", "语言", "言語", "اللغة"),
        "system_language" to listOf("Idioma del sistema", "System language", "Idioma do sistema", "Langue du système", "Systemsprache", "Lingua di sistema", "系统语言", "システム言語", "لغة النظام"),
        "logout" to listOf("Cerrar sesión", "Sign out", "Sair", "Se déconnecter", "Abmelden", "Esci", "退出登录", "ログアウト", "تسجيل الخروج"),
        "logout_confirm" to listOf("¿Cerrar la sesión segura en este dispositivo?", "Sign out of the secure session on this device?", "Sair da sessão segura neste dispositivo?", "Se déconnecter de la session sécurisée sur cet appareil ?", "Sichere Sitzung auf diesem Gerät beenden?", "Uscire dalla sessione sicura su questo dispositivo?", "要退出此设备上的安全会话吗？", "この端末の安全なセッションからログアウトしますか？", "هل تريد تسجيل الخروج من الجلسة الآمنة على هذا الجهاز؟"),
        "cancel" to listOf("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Annulla", "取消", "キャンセル", "إلغاء"),
        "appearance" to listOf("Apariencia", "Appearance", "Aparência", "Apparence", "Darstellung", "Aspetto", "外观", "外観", "المظهر"),
        "pastel_mint" to listOf("Pastel menta", "Pastel mint", "Pastel menta", "Menthe pastel", "Pastell-Minze", "Menta pastello", "薄荷粉彩", "パステルミント", "نعناعي باستيل"),
        "pastel_rose" to listOf("Pastel rosa", "Pastel rose", "Pastel rosa", "Rose pastel", "Pastell-Rosa", "Rosa pastello", "玫瑰粉彩", "パステルローズ", "وردي باستيل"),
        "metallic_ocean" to listOf("Metálico océano", "Metallic ocean", "Metálico oceano", "Océan métallique", "Metallischer Ozean", "Oceano metallico", "金属海洋", "メタリックオーシャン", "محيط معدني"),
        "metallic_titanium" to listOf("Metálico titanio", "Metallic titanium", "Metálico titânio", "Titane métallique", "Metallisches Titan", "Titanio metallico", "金属钛", "メタリックチタン", "تيتانيوم معدني"),
        "satin_plum" to listOf("Satinado ciruela", "Satin plum", "Acetinado ameixa", "Prune satinée", "Satin-Pflaume", "Prugna satinata", "缎面李紫", "サテンプラム", "برقوق ساتان"),
        "satin_navy" to listOf("Satinado marino", "Satin navy", "Acetinado marinho", "Marine satinée", "Satin-Marine", "Blu satinato", "缎面海军蓝", "サテンネイビー", "كحلي ساتان")
    )
    // An unknown key comes back as the key itself, so a palette id missing from this map shows as
    // its raw id.
    return values[key]?.get(index) ?: key
}
