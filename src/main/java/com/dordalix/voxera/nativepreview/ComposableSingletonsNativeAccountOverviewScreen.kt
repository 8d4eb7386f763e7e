package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed labels kept as stateless vals, so every recomposition gets the same lambda instance. The
 * RowScope receiver fits row-shaped slots such as a button's content.
 */
object ComposableSingletonsNativeAccountOverviewScreen {
    internal val `lambda$1569493494`: @Composable RowScope.() -> Unit = {
        Text("Volver a mi cuenta")
    }

    internal val `lambda$-1533604009`: @Composable RowScope.() -> Unit = {
        Text("Consultar planes y suscripciones")
    }

    internal val `lambda$-967724583`: @Composable RowScope.() -> Unit = {
        Text("Mi foto de perfil")
    }

    internal val `lambda$340990096`: @Composable RowScope.() -> Unit = {
        Text("Temas y personalizacion")
    }

    internal val `lambda$-19469615`: @Composable RowScope.() -> Unit = {
        Text("Privacidad de mi perfil")
    }

    internal val `lambda$-257185372`: @Composable RowScope.() -> Unit = {
        Text("Administrar inicio de sesion")
    }
}
