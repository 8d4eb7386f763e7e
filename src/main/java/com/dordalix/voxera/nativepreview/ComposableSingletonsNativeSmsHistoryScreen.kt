/*
 * Holds fixed composable lambdas for one SMS send-consent dialog: its title, its body text, and
 * confirm and cancel labels. The labels take a RowScope receiver so they can be passed straight in
 * as button content.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsNativeSmsHistoryScreen {
    @JvmField
    val confirmSendButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Confirmar envío de este SMS")
    }
    @JvmField
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }
    @JvmField
    val sendConsentDialogTitle: @Composable () -> Unit = {
        Text("¿Enviar este SMS a Voxera?")
    }
    /**
     * Tells the user that the whole message goes to a staging server for fraud checks, so
     * cancelling keeps it local.
     */
    @JvmField
    val sendConsentDialogText: @Composable () -> Unit = {
        Text("La verificación remota transmitirá el texto completo de ESTE mensaje al servidor STAGING para analizar posibles fraudes. Puede incluir información personal, OTP o enlaces. Si prefieres privacidad local, cancela. No se usará para anuncios.")
    }
}
