/*
 * Renders one chat bubble by parsing its text into one of three shapes: a call-signalling packet,
 * an attachment descriptor, or plain text. The packet check comes first, so text that parses as
 * both is shown as a call. An incoming offer that carries SDP gets an answer button, which puts a
 * NativeCallLaunch into activeCall. An attachment gets a save button that stores its descriptor in
 * pendingDownload before launching attachmentSaver with the attachment name. That order means the
 * descriptor is already set when the saver's result comes back. The save button is disabled while
 * sending is true.
 */
package com.dordalix.voxera.nativepreview

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/**
 * A descriptor that fails to parse becomes null through runCatching and is shown as plain text.
 * The call status key is chosen from the packet kind. An "offer" maps to incoming_video when media
 * is "video" and to incoming_audio otherwise. An "answer" maps to connected, and any other kind
 * maps to ended. Both click lambdas are remembered, keyed on their inputs. The time line appears
 * only when at > 0. An outgoing bubble adds " ✓✓" if accepted and " ✓" if not, so an outgoing,
 * unaccepted message at a positive time reads as a short time followed by " ✓". Incoming bubbles
 * add no mark.
 */
@Composable internal fun NativeV3InboxMessageBubble(bubble: NativeChatBubble, locale: String, activeCall: MutableState<NativeCallLaunch?>, attachmentSaver: ManagedActivityResultLauncher<String, Uri?>, sending: MutableState<Boolean>, pendingDownload: MutableState<NativeV3AttachmentDescriptor?>) { Column(Modifier.padding(horizontal=12.dp,vertical=8.dp)){ val attachment = runCatching { NativeV3AttachmentCodec.parse(bubble.text) }.getOrNull(); val packet = NativeCallWire.parse(bubble.text); when { packet != null -> { val statusKey = when (packet.kind) { "offer" -> if (packet.media == "video") "incoming_video" else "incoming_audio"; "answer" -> "connected"; else -> "ended" }; Text(NativeCallText.text(locale, statusKey)); if (!bubble.outgoing && packet.kind == "offer" && packet.sdp != null) { val offerAction = remember(activeCall, packet) { { activeCall.value = NativeCallLaunch(packet.id, packet.media, packet.sdp) } }; Button(onClick = offerAction) { Text(NativeCallText.text(locale, "answer")) } } }; attachment == null -> Text(bubble.text); else -> { Text(when { attachment.mime.startsWith("audio/") -> NativeV3InboxText.text(locale, "voice_note"); attachment.mime.startsWith("video/") -> NativeV3InboxText.text(locale, "video_note"); attachment.mime.startsWith("image/") -> NativeV3InboxText.text(locale, "image_attachment"); else -> NativeV3InboxText.format(locale, "encrypted_attachment", "name" to attachment.name, "mime" to attachment.mime) }); val saveAction = remember(attachment, attachmentSaver) { { pendingDownload.value = attachment; attachmentSaver.launch(attachment.name) } }; TextButton(onClick = saveAction, enabled = !sending.value) { Text(NativeV3InboxText.text(locale, "verify_save")) } } }; if(bubble.at>0) Text(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(bubble.at)) + if(bubble.outgoing&&bubble.accepted) " ✓✓" else if(bubble.outgoing) " ✓" else "", style=MaterialTheme.typography.labelSmall) } }
