/*
 * Runs a one-to-one voice or video call inside a WebView whose inline page does the WebRTC work,
 * while the offer, answer and hang-up travel to the peer as encoded chat packets. The permission
 * check gates creating the WebView, and the finished page load starts the call script. The script
 * hands its local description back through the JavaScript bridge. Sending that description sets
 * offerSent, which starts a loop that polls chat history every 1.5 seconds. The loop feeds a
 * received answer into the page and closes the screen on a hang-up packet, and the finished flag
 * is shared by the loop, the bridge, the hang-up button and disposal.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Base URL that gives the inline page an https origin; getUserMedia is only available in a secure
 * context, so the page's media request relies on this origin.
 */
private const val CALL_ORIGIN = "https://voxera.local/"

/**
 * Caller and callee share this screen: a null launch.remoteOffer makes this side create an offer
 * and wait for an answer, and a non-null one makes it answer that offer.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun NativeRealtimeCallScreen(
    launch: NativeCallLaunch,
    peerUser: String,
    peerDevices: List<Int>,
    peerPhone: String,
    onFinished: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext
    // Read during composition; with no session, both send and the polling loop return without
    // doing anything, so the call never signals.
    val session = NativeQaSession.value
    val locale = LocalVoxeraLocale.current
    val scope = rememberCoroutineScope()
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Top-overlay text; it holds either a localized phrase or a raw reason or error string from
    // signalling and the page.
    val status = remember { mutableStateOf(NativeCallText.text(locale, "connecting")) }
    // Gates creating the WebView, so the page never starts capture before the microphone
    // permission, and the camera permission for video, are held.
    val permissionsReady = remember { mutableStateOf(false) }
    // Set once the local offer or answer is delivered; it blocks a second description from being
    // sent and keys the polling effect. The callee sets it too, so its loop also watches for
    // hang-ups.
    val offerSent = remember { mutableStateOf(false) }
    // Shared stop flag: it ends the polling loop, makes bridge callbacks ignore late descriptions,
    // keeps the button from sending a second end, and is set on dispose.
    val finished = remember { mutableStateOf(false) }
    // Keeps the caller from applying the same answer again, because every poll re-reads the whole
    // history.
    val answerApplied = remember { mutableStateOf(false) }

    // Encodes a packet stamped with the current time, delivers it on the IO dispatcher and reports
    // the outcome in status. Any offer or answer that is not rejected sets offerSent, while a
    // successful end changes no state.
    fun send(kind: String, sdp: String? = null) {
        session ?: return
        // "end" runs outside the composition scope so leaving the screen does not cancel it.
        (if (kind == "end") CoroutineScope(Dispatchers.Main) else scope).launch {
            // If encoding fails, status shows the exception message, or the fixed code when there
            // is none, and nothing is sent.
            val packet = runCatching {
                NativeCallWire.encode(
                    NativeCallPacket(launch.id, kind, launch.media, sdp, System.currentTimeMillis())
                )
            }.getOrElse {
                status.value = it.message ?: "call_signal_invalid"
                return@launch
            }
            val result = withContext(Dispatchers.IO) {
                sendWireToPeer(app, session, peerUser, peerDevices, packet)
            }
            if (result is NativeOperation.Rejected) {
                status.value = result.reason
            } else if (kind != "end") {
                offerSent.value = true
                status.value = NativeCallText.text(locale, "calling")
            }
        }
    }

    // Exposed to the page script as "VoxeraNative".
    val bridge = remember(launch.id, session?.userId) {
        // The WebView calls @JavascriptInterface methods on a background thread, so each method
        // that touches Compose state posts to the main looper first.
        object {
            @JavascriptInterface
            fun onLocalDescription(type: String, sdp: String) {
                Handler(Looper.getMainLooper()).post {
                    if (!finished.value && !offerSent.value) {
                        // The caller expects an offer and the callee an answer; any other type, or
                        // SDP not starting with the v=0 version line, is dropped. For example, a
                        // callee holding a remote offer that receives type "answer" sends an
                        // answer packet with that SDP.
                        val expected = if (launch.remoteOffer == null) "offer" else "answer"
                        if (type == expected && sdp.startsWith("v=0")) send(expected, sdp)
                    }
                }
            }

            @JavascriptInterface
            fun onState(value: String) {
                Handler(Looper.getMainLooper()).post {
                    // Maps the page's connection states to three phrases, and any unlisted value
                    // shows as connecting. A state change only updates the text; it never ends the
                    // screen.
                    status.value = when (value) {
                        "connected", "completed" -> NativeCallText.text(locale, "connected")
                        "failed", "closed", "disconnected" -> NativeCallText.text(locale, "ended")
                        else -> NativeCallText.text(locale, "connecting")
                    }
                }
            }

            @JavascriptInterface
            fun onError(value: String) {
                // The log keeps up to 300 characters of the error or stack, but the status line
                // keeps only 120.
                Log.e("VoxeraCall", "WebRTC: ${value.take(300)}")
                Handler(Looper.getMainLooper()).post { status.value = "WebRTC: ${value.take(120)}" }
            }

            @JavascriptInterface
            fun onMedia(audioBytes: Double, videoBytes: Double) {
                Log.i(
                    "VoxeraCall",
                    "media call=${launch.id} audio=${audioBytes.toLong()} video=${videoBytes.toLong()}"
                )
            }
        }
    }
    // Rebuilds the same list as the check below, and a permission counts as granted if the dialog
    // granted it or it was already held. On a video call where only the microphone is allowed,
    // CAMERA fails the check, the WebView stays hidden and status shows the permission phrase.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (launch.media == "video") add(Manifest.permission.CAMERA)
        }
        val granted = needed.all {
            result[it] == true || ContextCompat.checkSelfPermission(context, it) ==
                PackageManager.PERMISSION_GRANTED
        }
        permissionsReady.value = granted
        if (!granted) status.value = NativeCallText.text(locale, "permission")
    }

    // Runs once per call id: if every needed permission is already held, the WebView appears at
    // once; otherwise the dialog result sets permissionsReady.
    LaunchedEffect(launch.id) {
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (launch.media == "video") add(Manifest.permission.CAMERA)
        }
        val granted = needed.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        permissionsReady.value = granted
        if (!granted) launcher.launch(needed.toTypedArray())
    }

    // Polls the chat history for the peer's answer or hang-up.
    LaunchedEffect(offerSent.value, launch.remoteOffer, session?.userId) {
        // Restarts when offerSent turns true; before that, or without a session, it returns at
        // once.
        session ?: return@LaunchedEffect
        if (!offerSent.value) return@LaunchedEffect
        while (!finished.value) {
            withContext(Dispatchers.IO) { prepareCallAudio(app) }
            val recipient = ChatRecipient(
                phone = peerPhone,
                user = peerUser,
                devices = peerDevices.map { ChatDevice(it, "") },
            )
            // A failed read counts as an empty history, so the loop just tries again on the next
            // pass.
            val messages = runCatching {
                withContext(Dispatchers.IO) { readRecipientChatHistory(app, session, recipient) }
            }.getOrDefault(emptyList())
            if (launch.remoteOffer == null && !answerApplied.value) {
                // Only incoming packets for this call id count, and if several answers exist, the
                // last one in the history wins.
                val answer = messages.asSequence()
                    .filterNot { it.outgoing }
                    .mapNotNull { NativeCallWire.parse(it.text) }
                    .lastOrNull { it.id == launch.id && it.kind == "answer" }
                    ?.sdp
                if (answer != null) {
                    answerApplied.value = true
                    // JSONObject.quote turns the multi-line SDP into an escaped JavaScript string
                    // literal.
                    val script = "window.voxeraApplyRemote('answer',${JSONObject.quote(answer)});"
                    // webView is read again inside the posted block, so the script is skipped if
                    // disposal has cleared the view in between.
                    webView.value?.post { webView.value?.evaluateJavascript(script, null) }
                }
            }
            // Any incoming end packet for this call id, anywhere in the history, finishes the
            // screen and breaks the loop.
            if (messages.asSequence()
                    .filterNot { it.outgoing }
                    .mapNotNull { NativeCallWire.parse(it.text) }
                    .any { it.id == launch.id && it.kind == "end" }
            ) {
                finished.value = true
                onFinished()
                break
            }
            // Pause between polls; the loop also exits at its next check once finished is set
            // elsewhere.
            delay(1500)
        }
    }

    DisposableEffect(launch.id) {
        onDispose {
            // Setting finished first stops the polling loop and makes late bridge callbacks ignore
            // their input.
            finished.value = true
            webView.value?.apply {
                // Loading a blank page unloads the call page before the WebView is destroyed.
                loadUrl("about:blank")
                stopLoading()
                destroy()
            }
            // Cleared so the polling loop finds no view to inject scripts into.
            webView.value = null
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (permissionsReady.value) {
            AndroidView(
                factory = { viewContext ->
                    WebView(viewContext).apply {
                        settings.javaScriptEnabled = true
                        // Lets the remote audio and video elements autoplay without a tap.
                        settings.mediaPlaybackRequiresUserGesture = false
                        // Turned off because the page is loaded from a string and uses neither
                        // files, content URIs nor DOM storage.
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        settings.domStorageEnabled = false
                        addJavascriptInterface(bridge, "VoxeraNative")
                        webChromeClient = object : WebChromeClient() {
                            // Grants only what the page asks for that the call type also allows; a
                            // voice call grants audio even if video is requested too.
                            override fun onPermissionRequest(request: PermissionRequest) {
                                val allowed = buildSet {
                                    add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                                    if (launch.media == "video") {
                                        add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                                    }
                                }
                                request.grant(request.resources.filter { it in allowed }.toTypedArray())
                            }
                        }
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                // Starts the call script once the page has loaded; a missing
                                // remote offer is written as the literal null, which makes the
                                // page create an offer.
                                view?.evaluateJavascript(
                                    "window.voxeraStart(${JSONObject.quote(launch.media)}, ${
                                        launch.remoteOffer?.let(JSONObject::quote) ?: "null"
                                    });",
                                    null
                                )
                            }
                        }
                        loadDataWithBaseURL(
                            CALL_ORIGIN,
                            callHtml(),
                            "text/html",
                            "UTF-8",
                            null
                        )
                        // Stored for the polling loop, which injects the answer, and for disposal.
                        webView.value = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Translucent bar over the video showing the peer's number and the current status.
        Surface(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
            color = Color.Black.copy(alpha = 0.58f),
        ) {
            Column(modifier = Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(peerPhone, color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text(status.value, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Sends end only while the screen is not finished, so hanging up after the peer's end
        // packet does not send one back.
        FloatingActionButton(
            onClick = {
                if (!finished.value) send("end")
                finished.value = true
                onFinished()
            },
            modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp),
            containerColor = MaterialTheme.colorScheme.error,
        ) {
            Icon(Icons.Filled.CallEnd, NativeCallText.text(locale, "hangup"), tint = Color.White)
        }
    }
}

/**
 * In the inline page, voxeraStart captures the microphone, and for video also the camera at about
 * 640x480 and at most 24 frames per second. It hides the local preview on voice calls and adds the
 * tracks to a peer connection that uses one STUN server. Given an offer it answers, otherwise it
 * offers, then waits until ICE gathering completes or 8 seconds pass so that the one description
 * sent includes its candidates. Errors go to onError followed by a failed state. voxeraApplyRemote
 * sets the answer, and unloading the page closes the connection and stops the tracks.
 */
private fun callHtml() = """
<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
<style>html,body{margin:0;width:100%;height:100%;background:#05070b;overflow:hidden}video{object-fit:cover;background:#05070b}#remote{width:100%;height:100%}#local{position:fixed;right:16px;top:112px;width:30%;height:24%;border:2px solid #fff;border-radius:16px;box-shadow:0 4px 20px #000}</style></head>
<body><video id="remote" autoplay playsinline></video><audio id="remoteAudio" autoplay></audio><video id="local" autoplay playsinline muted></video>
<script>
let pc,stream;
function waitIce(){return new Promise(resolve=>{if(pc.iceGatheringState==='complete')return resolve();const f=()=>{if(pc.iceGatheringState==='complete'){pc.removeEventListener('icegatheringstatechange',f);resolve();}};pc.addEventListener('icegatheringstatechange',f);setTimeout(resolve,8000);});}
window.voxeraStart=async function(media,offer){
 try{
  stream=await navigator.mediaDevices.getUserMedia({audio:true,video:media==='video'?{width:{ideal:640},height:{ideal:480},frameRate:{ideal:20,max:24}}:false});
  document.getElementById('local').srcObject=stream;
  if(media!=='video')document.getElementById('local').style.display='none';
  pc=new RTCPeerConnection({iceServers:[{urls:['stun:stun.cloudflare.com:3478']}],bundlePolicy:'max-bundle'});
  stream.getTracks().forEach(t=>pc.addTrack(t,stream));
  pc.ontrack=e=>{if(e.track.kind==='audio')document.getElementById('remoteAudio').srcObject=e.streams[0];else document.getElementById('remote').srcObject=e.streams[0];};
  pc.onconnectionstatechange=()=>VoxeraNative.onState(pc.connectionState);
  setInterval(async()=>{if(!pc)return;let a=0,v=0;const s=await pc.getStats();s.forEach(r=>{if(r.type==='inbound-rtp'&&!r.isRemote){if(r.kind==='audio'||r.mediaType==='audio')a+=r.bytesReceived||0;if(r.kind==='video'||r.mediaType==='video')v+=r.bytesReceived||0;}});VoxeraNative.onMedia(a,v);},2000);
  if(offer){await pc.setRemoteDescription({type:'offer',sdp:offer});await pc.setLocalDescription(await pc.createAnswer());}
  else{await pc.setLocalDescription(await pc.createOffer());}
  await waitIce();VoxeraNative.onLocalDescription(pc.localDescription.type,pc.localDescription.sdp);
 }catch(e){VoxeraNative.onError(String(e&&e.stack||e));VoxeraNative.onState('failed');}
};
window.voxeraApplyRemote=async function(type,sdp){try{await pc.setRemoteDescription({type:type,sdp:sdp});}catch(e){VoxeraNative.onError(String(e&&e.stack||e));VoxeraNative.onState('failed');}};
window.addEventListener('beforeunload',()=>{if(pc)pc.close();if(stream)stream.getTracks().forEach(t=>t.stop());});
</script></body></html>
""".trimIndent()
