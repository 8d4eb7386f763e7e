/*
 * Holds fixed composable lambdas that each draw one Spanish text label. They are typed as RowScope
 * extensions to match a row content slot, such as a Material3 Button's content. Each is built
 * once, when the object initializes, and reused after that.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsNativeAccountOverviewScreen {
    /**
     * Text gets no modifier or style here, so each label takes its look from the theme and from
     * the content defaults around it.
     */
    internal val backToAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Volver a mi cuenta")
    }

    internal val plansAndSubscriptionsLabel: @Composable RowScope.() -> Unit = {
        Text("Consultar planes y suscripciones")
    }

    internal val profilePhotoLabel: @Composable RowScope.() -> Unit = {
        Text("Mi foto de perfil")
    }

    internal val themesLabel: @Composable RowScope.() -> Unit = {
        Text("Temas y personalizacion")
    }

    internal val profilePrivacyLabel: @Composable RowScope.() -> Unit = {
        Text("Privacidad de mi perfil")
    }

    internal val manageSignInLabel: @Composable RowScope.() -> Unit = {
        Text("Administrar inicio de sesion")
    }
}
