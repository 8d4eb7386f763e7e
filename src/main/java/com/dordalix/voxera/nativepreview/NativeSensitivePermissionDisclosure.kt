/*
 * Shows a localized dialog that explains why SMS or call-history access is wanted before the app
 * asks for it. The composable draws nothing when no permission is passed or when the policy maps
 * the permission to no purpose. Otherwise it chooses the SMS or the call-history texts by purpose,
 * and the language from LocalVoxeraLocale. NativeSensitivePermissionPolicy.canRequest decides
 * whether the confirm button is enabled. A confirm click calls onDismiss and then onRequest with
 * the permission, while "Not now" and outside dismissal call only onDismiss.
 */
package com.dordalix.voxera.nativepreview

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * The permission argument drives visibility: a null value renders nothing, so the dialog stays on
 * screen until the caller changes that argument. Every way of closing the dialog reports through
 * onDismiss.
 */
@Composable
fun NativeSensitivePermissionDisclosure(
    permission: String?,
    onDismiss: () -> Unit,
    onRequest: (String) -> Unit
) {
    // Picks the text for the language code; anything unsupported falls back to English.
    fun localized(lang: String, es: String, en: String, pt: String, fr: String, de: String, it: String, zh: String, ja: String, ar: String): String = when(lang) { "es" -> es; "pt" -> pt; "fr" -> fr; "de" -> de; "it" -> it; "zh" -> zh; "ja" -> ja; "ar" -> ar; else -> en }

    // This early return from the composable means nothing is emitted while permission is null.
    val currentPermission = permission ?: return
    // A permission string that the policy maps to no purpose also renders nothing, so it is never
    // shown with unrelated text.
    val purpose = NativeSensitivePermissionPolicy.purpose(currentPermission) ?: return
    val context = LocalContext.current
    // Only the part before the first '-' is kept, lowercased with Locale.ROOT so the device locale
    // cannot change the casing. For example "pt-BR" becomes "pt" and "ZH-Hans" becomes "zh", while
    // a string with no '-' is used whole.
    val lang = LocalVoxeraLocale.current.substringBefore('-').lowercase(Locale.ROOT)
    // Every purpose other than SMS falls into the call-history texts below.
    val isSms = purpose == NativeSensitivePermissionPolicy.Purpose.SMS
    // This is evaluated with the current context on each composition. The same value disables the
    // confirm button and shows the unavailable notice, so the two always agree.
    val canRequest = NativeSensitivePermissionPolicy.canRequest(context, currentPermission)
    // Arguments must follow the parameter order of localized: es, en, pt, fr, de, it, zh, ja, ar.
    // All are plain strings, so swapping two of them compiles and silently shows the wrong
    // language.
    val title = if (isSms) localized(lang, "Protección de SMS", "SMS protection", "Proteção SMS", "Protection SMS", "SMS-Schutz", "Protezione SMS", "短信防护", "SMS保護", "حماية الرسائل") else localized(lang, "Historial de llamadas", "Call history", "Histórico de chamadas", "Historique d'appels", "Anrufliste", "Cronologia chiamate", "通话记录", "通話履歴", "سجل المكالمات")
    val body = if (isSms) localized(lang, "Voxera solicita leer tus SMS para clasificar spam, phishing y enlaces peligrosos en el dispositivo. No es un permiso para verificar tu cuenta ni para publicidad. El texto completo solo se enviará al servidor si eliges expresamente Verificar con Voxera y confirmas ese envío.", "Voxera requests SMS access to classify spam, phishing and unsafe links on your device. This is not used for account verification or advertising. Full SMS text is sent to the server only if you explicitly select Verify with Voxera and confirm the upload.", "A Voxera lê SMS para detectar spam e phishing localmente. O texto só será enviado se confirmar a verificação remota.", "Voxera analyse les SMS localement pour détecter le spam et le phishing. Le texte n'est envoyé qu'après confirmation explicite.", "Voxera prüft SMS lokal auf Spam und Phishing. Inhalte werden nur nach gesonderter Bestätigung übertragen.", "Voxera analizza gli SMS localmente per spam e phishing. Il testo viene inviato solo dopo conferma esplicita.", "Voxera 在设备上识别垃圾短信和钓鱼内容。仅在您单独确认后才上传短信正文。", "Voxera は端末内で迷惑 SMS を検出します。本文の送信には別途確認が必要です。", "يفحص Voxera الرسائل محليًا للكشف عن الاحتيال. لا يُرسل المحتوى إلا بموافقة منفصلة.") else localized(lang, "Voxera solicita acceso a tus llamadas recientes para mostrarte si una llamada perdida o recibida estaba asociada a spam. El historial se examina localmente; no se envía al servidor ni se usa para publicidad. La identificación y el bloqueo de llamadas entrantes funcionan por separado con el rol de filtro de llamadas, sin este permiso.", "Voxera requests recent call history to show whether missed or received calls match spam indicators. The history is processed on your device, not uploaded or used for advertising. Caller ID and call screening work separately via Android's call-screening role without this permission.", "O histórico é analisado localmente para mostrar riscos em chamadas recentes, sem envio ou publicidade. A identificação funciona separadamente.", "L'historique sert à signaler les appels suspects localement, sans transfert ni publicité. L'identification fonctionne séparément.", "Die Anrufliste wird nur lokal auf Spam geprüft, nicht hochgeladen oder für Werbung verwendet. Die Anruferkennung funktioniert separat.", "La cronologia è esaminata localmente per identificare spam, senza invio o pubblicità. Il filtro chiamate funziona separatamente.", "通话记录只在设备上用于识别骚扰来电，不上传或用于广告。来电识别可独立运行。", "通話履歴は端末内で迷惑電話の確認にのみ使用し、送信や広告には使いません。発信者識別は別機能です。", "يُفحص سجل المكالمات محليًا لكشف الاحتيال دون رفعه أو استخدامه للإعلانات. يعمل كشف المتصل بشكل منفصل.")
    // The eligibility note is shared by both purposes and is always shown, whether or not the
    // request is currently possible.
    val note = localized(lang, "Google Play limita este permiso: requiere que Voxera sea la app predeterminada correspondiente o que Google haya aprobado la excepción. El rol de identificador de llamadas no equivale al de teléfono predeterminado.", "Google Play restricts this permission: Voxera needs the corresponding default-handler role or an approved exception. Call-screening role alone does not grant call-log access.", "O acesso exige papel padrão ou exceção aprovada pelo Google Play.", "L'accès exige le rôle par défaut ou une exception approuvée par Google Play.", "Zugriff erfordert die Standard-App-Rolle oder eine genehmigte Ausnahme.", "L'accesso richiede il ruolo predefinito o un'eccezione approvata.", "此权限需要默认应用角色或 Google Play 批准的例外。", "この権限には既定アプリの役割か Google Play の承認が必要です。", "يتطلب الوصول دور التطبيق الافتراضي أو استثناءً معتمدًا.")
    val linkLabel = localized(lang, "Política de privacidad", "Privacy policy", "Privacidade", "Confidentialité", "Datenschutz", "Privacy", "隐私政策", "プライバシー", "سياسة الخصوصية")
    val later = localized(lang, "Ahora no", "Not now", "Agora não", "Pas maintenant", "Nicht jetzt", "Non ora", "暂不", "後で", "ليس الآن")
    val continueLabel = localized(lang, "Continuar y solicitar", "Continue and request", "Continuar", "Continuer", "Weiter", "Continua", "继续", "続ける", "متابعة")
    val unavailable = localized(lang, "La solicitud del permiso está deshabilitada hasta cumplir los requisitos de acceso.", "Permission request disabled until eligibility requirements are met.", "Permissão indisponível até aprovação.", "Autorisation indisponible jusqu'à l'approbation.", "Berechtigung bis zur Genehmigung deaktiviert.", "Permesso disabilitato in attesa di approvazione.", "申请权限前须满足条件。", "条件を満たすまで要求できません。", "تم تعطيل الطلب حتى استيفاء الشروط.")
    // The confirm click runs onDismiss before onRequest, so the caller's state for closing the
    // dialog is updated before the request callback runs.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        TextButton(enabled = canRequest, onClick = {
            onDismiss(); onRequest(currentPermission)
        }) { Text(continueLabel) }
    }, dismissButton = { TextButton(onClick = onDismiss) { Text(later) } }, title = { Text(title) }, text = {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.verticalScroll(rememberScrollState())
        ) {
            // The surrounding column scrolls, so the longer Spanish and English bodies plus the
            // note stay readable when they exceed the dialog height.
            Text(body)
            Text(note)
            // The privacy policy link is only shown when an https URL is configured.
            if ("".startsWith("https://")) {
                TextButton(onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("")
                            )
                        )
                    }
                }) { Text(linkLabel) }
            }
            // This explains the disabled confirm button. When canRequest is true, no extra text is
            // added.
            if (!canRequest) {
                Text(unavailable)
            }
        }
    })
}
