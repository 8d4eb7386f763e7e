/*
 * Runs phone-number sign-in, from the entered number to a stored Voxera session. The screen builds
 * an international number from the chosen country and local digits, and requestPhoneCode starts
 * Firebase phone verification. Either automatic detection or a six-digit code typed by the user
 * becomes a credential, which exchangeCredential signs in with and then trades for a server
 * session and Aegis V3 enrollment. The screen owns MutableState holders (busy, verificationId,
 * status and the last phone and code keys) and passes them into both helpers. Firebase callbacks
 * and runOnUiThread blocks change these holders, so the UI recomposes as each stage reports.
 */
package com.dordalix.voxera.nativepreview

import android.app.Activity
import com.dordalix.voxera.R
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit

private const val API_ORIGIN = "https://edge-api.example"

private val qaAllowedNumbers = setOf("+16505550101", "+16505550202", "+16505550303")

/**
 * Turns an exception into a short label for status text. Firebase auth errors give their error
 * code, other exceptions give only their class name, and null gives "UNKNOWN", so exception
 * messages are never shown.
 */
private fun safeFirebaseError(error: Exception?): String{ return when(error){
 is FirebaseAuthException->error.errorCode
 null->"UNKNOWN"
 else->error.javaClass.simpleName
}}


// Only hands out FirebaseAuth when the default app matches the expected Firebase project.
private fun qaFirebase(context: Context): FirebaseAuth? = NativePushRegistration.ensureDefault(context.applicationContext)?.let { app ->
 if(app.name!=FirebaseApp.DEFAULT_APP_NAME||app.options.applicationId!="YOUR_FIREBASE_APPLICATION_ID"||app.options.projectId!="YOUR_FIREBASE_PROJECT_ID"||app.options.gcmSenderId!="YOUR_FIREBASE_SENDER_ID"){null}
 else runCatching{FirebaseAuth.getInstance(app)}.getOrNull()
}
@Composable fun NativeAuthScreen(){
 val context=LocalContext.current
 val activity=LocalContext.current as? Activity
 // Remembered per context, so the Firebase project checks run once and not on every recomposition;
 // a null result makes enabled false.
 val auth=remember(context){qaFirebase(context.applicationContext)}
 val language=NativeOnboardingCopy.preferredTag(context)
 var accountPhone=rememberSaveable{mutableStateOf("")}
 val selectedCountryIso=rememberSaveable{mutableStateOf(NativeCountries.detect(context)?.iso)}
val selectedCountry=NativeCountries.find(selectedCountryIso.value)
 // Stays empty while no country is selected, which keeps sendEnabled false through
 // phone.isNotBlank().
 val phone=selectedCountry?.let{NativePhoneInput.combineForRegion(accountPhone.value,it.iso)}.orEmpty()
var code=rememberSaveable{mutableStateOf("")}
 // Holds the last phone number a code was requested for; requestPhoneCode refuses to send to the
 // same number again until this is cleared.
 var lastCodeRequest=remember{mutableStateOf("")}
 // Holds the last submitted "verificationId:code" pair. Plain remember, unlike rememberSaveable,
 // does not keep it across activity recreation.
 var lastCode=remember{mutableStateOf("")}
 val verificationId=remember{mutableStateOf<String?>(null)}
 val busy=remember{mutableStateOf(false)}
 val status=remember{mutableStateOf("Sin iniciar sesión")}
 val session=NativeQaSession.value
 // verifyPhoneNumber needs an Activity, so a context that is not an Activity disables sign-in just
 // like a missing FirebaseAuth or a non-https origin.
 val enabled=auth!=null&&API_ORIGIN.startsWith("https://")&&activity!=null
 // Submits a complete six-digit code once per verification id and code.
 LaunchedEffect(code.value,verificationId.value){if(code.value.matches(Regex("^[0-9]{6}$"))){val current=verificationId.value?: return@LaunchedEffect
   // Example: verification id "abc" with code "123456" gives the key "abc:123456". Running again
   // with the same pair is skipped, while a new id or an edited code gives a new key.
   val request="$current:${code.value}"
   // The key is stored before the exchange starts, so a recomposition while sign-in is pending
   // cannot submit the same pair twice.
   if(request!=lastCode.value&&!busy.value){lastCode.value=request
    exchangeCredential(auth,busy,status,context,API_ORIGIN,activity,PhoneAuthProvider.getCredential(current,code.value))}}}
 Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(bottom=24.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){
  Row(modifier=Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.Center,verticalAlignment=Alignment.Top){Image(painterResource(R.drawable.voxera_logo),contentDescription="Voxera",modifier=Modifier.size(52.dp),contentScale=ContentScale.Fit)}
  Text(NativeOnboardingCopy.text(language,"yourNumber"),style=MaterialTheme.typography.headlineSmall)
  Text(NativeOnboardingCopy.text(language,"firebasePhoneExplanation"))
 if(!enabled)Text(NativeAuthText.text(language,"registration_unavailable"),color=MaterialTheme.colorScheme.error)
  Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.CenterVertically){
   // Picking a country drops the pending verification, both duplicate-guard keys and the typed
   // code, so sending becomes possible for the new number.
   NativeCountrySelector(selectedCountry,language){choice->selectedCountryIso.value=choice.iso;verificationId.value=null;lastCodeRequest.value="";lastCode.value="";code.value=""}
   // Only the length is capped here; combineForRegion turns the raw text into the international
   // number.
   OutlinedTextField(accountPhone.value,{accountPhone.value=it.take(22)},Modifier.weight(1f),label={Text(NativeOnboardingCopy.text(language,"mobileNumber"))},supportingText={selectedCountry?.let{country->Text(country.display)}},keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Phone),singleLine=true)
  }
  if(selectedCountry==null)Text(NativeOnboardingCopy.countryNotDetected(language),style=MaterialTheme.typography.bodySmall)

  // Passes false for allowQaTesting, so the app-verification testing switch in requestPhoneCode is
  // always off for requests from this screen.
  fun safeRequest(){ requestPhoneCode(auth,activity,phone,enabled,false,busy,verificationId,lastCodeRequest,accountPhone,status,lastCode,code,context,API_ORIGIN)}
  // Sending is offered only while nothing is in flight and no verification is pending, which stops
  // parallel verifyPhoneNumber calls.
  var sendEnabled=enabled&&!busy.value&&verificationId.value==null&&phone.isNotBlank()
  Button(onClick={safeRequest()},Modifier.fillMaxWidth().heightIn(min=52.dp),enabled=sendEnabled){Text(if(busy.value) NativeAuthText.text(language,"verifying") else NativeOnboardingCopy.text(language,"sendCode"))}
  var retry=lastCodeRequest.value.isNotBlank()&&verificationId.value==null&&!busy.value
  // lastCodeRequest is cleared first because requestPhoneCode ignores a number equal to the one
  // already requested.
  if(retry)OutlinedButton({lastCodeRequest.value="";safeRequest()},enabled=enabled){Text(NativeAuthText.text(language,"retry"))}
  if(verificationId.value!=null){
   Text(NativeOnboardingCopy.text(language,"verificationCode"),style=MaterialTheme.typography.titleLarge)
   OutlinedTextField(code.value,{code.value=it.filter(Char::isDigit).take(6)},Modifier.fillMaxWidth(),label={Text(NativeOnboardingCopy.text(language,"verificationCode"))},keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Number),singleLine=true)
   // Shown only after a Firebase rejection of a full code. Clearing lastCode makes the same id and
   // code pair eligible for submission again.
   if(code.value.length==6&&!busy.value&&status.value.startsWith("Firebase rechazó")){OutlinedButton({lastCode.value=""},enabled=!busy.value){Text(NativeAuthText.text(language,"retry_code"))}}
  }
  // The initial status is hidden; every later status is shown, translated for the current locale.
  if(status.value!="Sin iniciar sesión")Text(NativeRuntimeUiText.translate(LocalVoxeraLocale.current,status.value))
  if(session!=null){
   Text(NativeAuthText.text(language,"session_active"))
   // The local session is discarded and Firebase signed out at once, before any network call. The
   // server unregistration runs on a background thread with the captured access token. Its result
   // only replaces the status if no new session has started meanwhile.
   OutlinedButton({val active=NativeQaSession.value; try{NativeQaSession.discard(context.applicationContext);auth?.signOut();status.value="Sesión cerrada localmente; alertas desactivadas en este equipo.";active?.let{val session=it;Thread{val revoked=VoxeraApiGateway(API_ORIGIN).unregisterPushInstallation(session.accessToken);activity?.runOnUiThread{if(NativeQaSession.value==null){status.value=if(revoked is NativeOperation.Success)"Sesión cerrada y notificaciones desvinculadas del servidor." else "Sesión cerrada. Revocación de avisos pendiente por falta de conexión."}}}.start()}}catch(_:Exception){status.value="No se pudo borrar de forma segura la sesión local."}}){Text(NativeAuthText.text(language,"sign_out"))}
  }
 }
}


/**
 * Starts Firebase phone verification when the number is valid, sign-in is enabled, nothing is
 * busy, no verification is pending and the number differs from the last one requested. An invalid
 * non-blank entry only produces a hint, and blank input stays silent.
 */
private fun requestPhoneCode(auth:FirebaseAuth?,activity:Activity?,phoneInput:String,canSignIn:Boolean,allowQaTesting:Boolean,busy:MutableState<Boolean>,verificationId:MutableState<String?>,lastRequestedPhone:MutableState<String>,phone:MutableState<String>,status:MutableState<String>,lastSubmittedCode:MutableState<String>,smsCode:MutableState<String>,context:Context,apiOrigin:String){
 if(auth==null||activity==null) return
 val phoneNumber=phoneInput.trim()
 // Requires "+", then a nonzero digit, then 7 to 14 more digits, so 8 to 15 digits in all;
 // "+34612345678" passes with 11 digits.
 val validPhone=phoneNumber.matches(Regex("^\\+[1-9][0-9]{7,14}$"))
 if(canSignIn&&!busy.value&&verificationId.value==null&&validPhone&&lastRequestedPhone.value!=phoneNumber){
  lastRequestedPhone.value=phoneNumber
  // App verification is disabled only when testing is allowed and the number is in
  // qaAllowedNumbers; otherwise the setting is reset to false on every request.
  auth.firebaseAuthSettings.setAppVerificationDisabledForTesting(allowQaTesting&&phoneNumber in qaAllowedNumbers)
  busy.value=true;status.value="Enviando código..."
  val callbacks=object:PhoneAuthProvider.OnVerificationStateChangedCallbacks(){
   override fun onVerificationCompleted(credential:PhoneAuthCredential){
    val otp=credential.smsCode
    // An auto-detected code is recorded under the current verification id and copied into the code
    // field. The screen's LaunchedEffect then finds the key already used and does not submit the
    // code a second time.
    if(!otp.isNullOrBlank()){verificationId.value?.let{lastSubmittedCode.value="$it:$otp"};smsCode.value=otp;status.value="Código detectado automáticamente. Verificando..."}
    else status.value="Número verificado automáticamente. Iniciando sesión..."
    exchangeCredential(auth,busy,status,context,apiOrigin,activity,credential)
   }
   // Clearing lastRequestedPhone and verificationId brings back the send and retry buttons for the
   // same number.
   override fun onVerificationFailed(e:FirebaseException){lastRequestedPhone.value="";verificationId.value=null;status.value="No se pudo verificar el número (${safeFirebaseError(e)}). Intenta nuevamente.";busy.value=false}
   // Storing the id shows the code field; busy is released so the user can type the code.
   override fun onCodeSent(id:String,t:PhoneAuthProvider.ForceResendingToken){verificationId.value=id;lastSubmittedCode.value="";status.value="Código enviado. Intentando detectarlo automáticamente...";busy.value=false}
   // The id is set only if none is stored yet. The status changes only while no session exists and
   // no exchange is running, so it cannot overwrite sign-in progress.
   override fun onCodeAutoRetrievalTimeOut(id:String){if(verificationId.value==null)verificationId.value=id;if(NativeQaSession.value==null&&!busy.value)status.value="No se detectó automáticamente. Introduce el código recibido por SMS."}
  }
  // Firebase waits up to 60 seconds for automatic SMS retrieval before onCodeAutoRetrievalTimeOut
  // fires.
  PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(auth).setPhoneNumber(phoneNumber).setTimeout(60L,TimeUnit.SECONDS).setActivity(activity).setCallbacks(callbacks).build())
 }else if(!validPhone&&phone.value.isNotBlank())status.value="Comprueba el prefijo internacional y el número. Voxera añade el prefijo automáticamente."
}
/**
 * Chains Firebase sign-in, then an ID token, then a background server exchange, then session
 * storage on the UI thread, then Aegis V3 enrollment on a second thread. Each failure branch
 * writes a status and sets busy back to false.
 */
private fun exchangeCredential(auth:FirebaseAuth?,busy:MutableState<Boolean>,status:MutableState<String>,context:Context,apiBase:String,activity:Activity?,credential:PhoneAuthCredential){
 if(auth==null)return
 busy.value=true
 auth.signInWithCredential(credential).addOnCompleteListener{task->
  if(!task.isSuccessful){status.value="Firebase rechazó las credenciales: ${safeFirebaseError(task.exception)}";busy.value=false;return@addOnCompleteListener}
  // With false, Firebase returns the cached ID token unless it has expired.
  val tokenTask=auth.currentUser?.getIdToken(false)
  if(tokenTask==null){status.value="No se recibió identidad Firebase.";busy.value=false;return@addOnCompleteListener}
  tokenTask.addOnCompleteListener{tokenResult->
   val token=if(tokenResult.isSuccessful)tokenResult.result?.token else null
   if(token.isNullOrBlank()){status.value="Firebase no entregó un token verificable.";busy.value=false;return@addOnCompleteListener}
   Thread{
    val result=try{val application=context.applicationContext
     // Only under this package name is a staged identity migration tried first. A null result from
     // migrateIfStaged falls through, and leftover legacy storage then rejects sign-in instead of
     // creating a new installation identity.
     if(application.packageName=="com.dordalix.voxera"){
      NativeOriginalIdentitySessionMigrator(application).migrateIfStaged(token,apiBase)?:if(NativeLegacyV3MigrationImporter(application).legacyStorageExists()){NativeOperation.Rejected("Existen datos antiguos sin migrar. No se reemplazará la identidad criptográfica.")}else NativeInstallationIdStore(application).loadOrCreate().let{VoxeraApiGateway(apiBase).signInWithFirebaseInstallation(token,it)}
     }else NativeInstallationIdStore(application).loadOrCreate().let{VoxeraApiGateway(apiBase).signInWithFirebaseInstallation(token,it)}
    }catch(e:IllegalStateException){NativeOperation.Rejected(if(e.message=="v3_previous_session_requires_migration")"La sesión anterior necesita migración segura; no se reemplazarán claves." else"Identidad de instalación protegida no disponible.")}catch(_:Exception){NativeOperation.Unavailable("API STAGING no disponible.")}
    // The result is applied on the UI thread because it writes Compose state and touches the
    // stored session.
    activity?.runOnUiThread{
     // The server session is stored before enrollment begins. If storing it throws, the flow stops
     // there and Aegis V3 enrollment is never attempted.
     when(result){is NativeOperation.Success->{try{NativeQaSession.accept(activity.applicationContext,result.value)}catch(_:Exception){status.value="Sesión de servidor recibida, pero Android Keystore no pudo protegerla. No se activó el chat.";busy.value=false;return@runOnUiThread}
      status.value="Firebase y Voxera autenticados. Registrando Aegis V3..."
      Thread{val application=activity.applicationContext;val outcome=AegisV3EnrollmentCoordinator(application).enroll(result.value,apiBase)
       activity.runOnUiThread{
        // Counts as ready only when enrollment succeeded and the link status is exactly "active".
        val ready=outcome is NativeOperation.Success&&outcome.value.linkStatus=="active"
        status.value=when(outcome){is NativeOperation.Success->if(ready)"Acceso completo: Firebase, Voxera y Aegis V3 activos. Entra en Chat." else"Firebase y Voxera correctos. Aegis V3 no quedó activo. Reintentando registro seguro."
         is NativeOperation.Unavailable->"Sesión autenticada. Registro Aegis V3: ${outcome.reason}"
         is NativeOperation.Rejected->"Sesión autenticada. Registro Aegis V3: ${outcome.reason}"}
        busy.value=false
        // Setup is marked finished and the push rebind worker queued only on the ready path.
        if(ready){NativeQaSession.finishedSetup();NativePushRebindWorker.enqueue(application)}
       }
      }.start()}
     is NativeOperation.Unavailable->{status.value=result.reason;busy.value=false}
     is NativeOperation.Rejected->{status.value=result.reason;busy.value=false}}
    }
   }.start()
  }
 }
}
