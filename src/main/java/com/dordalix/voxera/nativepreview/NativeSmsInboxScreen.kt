/*
 * Shows the device's SMS inbox on screen, read only on the device, with a category and a risk
 * label for each message. A permission flag and a refresh counter both drive one LaunchedEffect.
 * That effect reads messages on the IO dispatcher and fills the list and the status text. The
 * system permission prompt is reached only through the disclosure dialog. Each card can pass its
 * text to onInspect when it holds a link, or open the device's SMS app to reply.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Telephony
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun NativeSmsInboxScreen(onInspect: (String) -> Unit) {
  val context = LocalContext.current
  val locale = LocalVoxeraLocale.current
  // Checked once when first composed; after that only the launcher callback or a SecurityException
  // in the effect changes it.
  var allowed by remember {
    mutableStateOf(
      ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) ==
        PackageManager.PERMISSION_GRANTED,
    )
  }
  var rows by remember { mutableStateOf<List<LocalSms>>(emptyList()) }
  var busy by remember { mutableStateOf(false) }
  var status by remember { mutableStateOf("La bandeja SMS pertenece a Android y permanece local.") }
  // Serves only as an effect key: adding one restarts the query even though allowed is unchanged.
  var refreshCount by remember { mutableIntStateOf(0) }
  // A grant sets allowed to true, which re-keys the LaunchedEffect and loads the messages; a
  // denial clears the list right away.
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    allowed = granted
    if (!granted) {
      rows = emptyList()
      status = "Android no autorizó leer SMS. Puedes compartir un mensaje con Voxera para analizarlo."
    }
  }
  var pendingPermission by remember { mutableStateOf<String?>(null) }
  // The disclosure is shown first. The system prompt is launched only from onRequest, and a null
  // pendingPermission hides it.
  NativeSensitivePermissionDisclosure(
    permission = pendingPermission,
    onDismiss = { pendingPermission = null },
    onRequest = { launcher.launch(it) },
  )
  // A change to either key cancels any running pass and starts a new one.
  LaunchedEffect(allowed, refreshCount) {
    if (!allowed) {
      rows = emptyList()
      return@LaunchedEffect
    }
    busy = true
    try {
      // The content provider query blocks, so it runs on IO; the results are assigned back in the
      // effect's own context.
      rows = withContext(Dispatchers.IO) { readLocalSms(context) }
      status = "Consulta local de hasta 60 mensajes. No se envía ningún contenido al servidor."
    } catch (_: SecurityException) {
      allowed = false
      rows = emptyList()
      status = "Android revocó o restringió el permiso READ_SMS."
    } catch (_: Exception) {
      rows = emptyList()
      status = "Android no permitió consultar los mensajes."
    } finally {
      busy = false
    }
  }
  Column(
    Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text(localized(locale, "title"), style = MaterialTheme.typography.titleLarge)
    Text(localized(locale, "intro"), style = MaterialTheme.typography.bodyMedium)
    Text(NativeSmsInboxText.status(locale, status))
    if (!allowed) {
      Button(onClick = { pendingPermission = Manifest.permission.READ_SMS }) {
        Text(localized(locale, "request_permission"))
      }
      Text(localized(locale, "permission_note"), style = MaterialTheme.typography.bodySmall)
    } else {
      // Disabled while busy, so no new refresh can start while a query is running.
      OutlinedButton(onClick = { refreshCount += 1 }, enabled = !busy) {
        Text(localized(locale, "refresh"))
      }
      if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
      rows.forEach { sms ->
        val category = remember(sms.content) { NativeSmsClassifier.category(sms.content) }
        val analysis = remember(sms.content) { NativeScamRules.analyze(sms.content) }
        // analyze returns a map, and a missing or non-String "risk" entry falls back to
        // "desconocido".
        val risk = analysis["risk"] as? String ?: "desconocido"
        ElevatedCard(Modifier.fillMaxWidth()) {
          Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
          ) {
            Text(
              sms.address.ifBlank { localized(locale, "unknown_sender") },
              style = MaterialTheme.typography.titleMedium,
            )
            // receivedAt is the provider's DATE value in epoch milliseconds, shown in the default
            // locale's short date and time style.
            Text(
              DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(sms.receivedAt)),
              style = MaterialTheme.typography.bodySmall,
            )
            // Only the display is cut to 350 characters; the classifier, link check and onInspect
            // all use the full stored text of up to 6,000 characters.
            Text(
              sms.content.take(350),
              style = MaterialTheme.typography.bodyMedium,
            )
            Text(
              localizedFormat(
                locale,
                "category_risk",
                "category" to NativeSmsInboxText.category(locale, category),
                "risk" to NativeSmsInboxText.risk(locale, risk),
              ),
              style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
              if (SmsSharedLinkExtractor.firstLink(sms.content) != null) {
                TextButton(onClick = { onInspect(sms.content) }) {
                  Text(localized(locale, "verify_link"))
                }
              }
              // A reply is offered only when the sender has a digit: "+34600111222" qualifies, an
              // alphanumeric sender such as "BANCO" does not.
              if (sms.address.any(Char::isDigit)) {
                TextButton(onClick = {
                  try {
                    // Encoding keeps characters such as "+" or spaces intact inside the smsto URI.
                    context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(sms.address)}")))
                  } catch (_: ActivityNotFoundException) {
                    status = "No hay una aplicación SMS para responder."
                  }
                }) { Text(localized(locale, "reply_android")) }
              }
            }
          }
        }
      }
    }
  }
}

private fun localized(locale: String, key: String) = NativeSmsInboxText.text(locale, key)

private fun localizedFormat(locale: String, key: String, vararg values: Pair<String, String>) =
  NativeSmsInboxText.format(locale, key, *values)

// Reads up to 60 of the newest inbox messages, trimming body and sender.
private fun readLocalSms(context: Context): List<LocalSms> {
  val items = mutableListOf<LocalSms>()
  // Projects three columns with the newest message first; a null cursor gives an empty list, and
  // use closes the cursor.
  context.contentResolver.query(
    Telephony.Sms.Inbox.CONTENT_URI,
    arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
    null,
    null,
    "${Telephony.Sms.DATE} DESC",
  )?.use { cursor ->
    val address = cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
    val body = cursor.getColumnIndexOrThrow(Telephony.Sms.BODY)
    val date = cursor.getColumnIndexOrThrow(Telephony.Sms.DATE)
    // The cap counts only added items, so skipped rows let the loop read past 60 rows.
    while (items.size < 60 && cursor.moveToNext()) {
      // A null body is skipped; a 10,000-character body is kept as its first 6,000 characters.
      val content = cursor.getString(body)?.take(6_000) ?: continue
      // A null sender becomes an empty string, which the card shows as the unknown-sender label.
      items += LocalSms(cursor.getString(address)?.take(80).orEmpty(), content, cursor.getLong(date))
    }
  }
  return items
}
