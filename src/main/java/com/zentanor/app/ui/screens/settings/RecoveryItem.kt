/*
 * Draws the account-recovery card as a lazy-list item inside a GlassCard. The card reads the
 * settings and recoveryExists states during composition. The status line and the create/recreate
 * button appear only when the server API key is not blank. Create either calls the view model at
 * once or raises confirmNewRecovery when a code already exists. Restore raises
 * showRecoveryRestore. This class only ever sets those two flags to true and never reads or clears
 * them.
 */
package com.zentanor.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zentanor.app.R
import com.zentanor.app.data.settings.AppSettings
import com.zentanor.app.ui.components.GlassCard
import com.zentanor.app.ui.components.IconOrb
import com.zentanor.app.ui.theme.AuroraAmber
import com.zentanor.app.ui.theme.AuroraMint

/**
 * The states are passed in rather than created here, so the flags it raises are shared with
 * whoever built this item.
 */
internal class RecoveryItem(
    private val settings: State<AppSettings>,
    private val recoveryExists: State<Boolean?>,
    private val viewModel: SettingsViewModel,
    private val confirmNewRecovery: MutableState<Boolean>,
    private val showRecoveryRestore: MutableState<Boolean>,
) {

    /**
     * Being an extension on LazyItemScope, this can only be called inside a lazy list item block,
     * and the card recomposes when any state it reads changes.
     */
    @Composable
    fun LazyItemScope.Content() {
        GlassCard(accent = AuroraAmber) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconOrb(Icons.Outlined.Restore, AuroraAmber)
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.settings_recovery_title),
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = stringResource(R.string.settings_recovery_desc),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // isNotBlank treats a whitespace-only key like an empty one, hiding both this status
            // line and the create button below.
            if (settings.value.serverApiKey.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                // recoveryExists is nullable, so the == true check sends both null and false to
                // the missing text in the variant colour, and only true gives the exists text in
                // mint.
                Text(
                    text = stringResource(
                        if (recoveryExists.value == true) R.string.settings_recovery_exists
                        else R.string.settings_recovery_missing
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (recoveryExists.value == true) AuroraMint else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (settings.value.serverApiKey.isNotBlank()) {
                    // An existing code is only replaced after confirmation
                    TextButton(onClick = {
                        if (recoveryExists.value == true) confirmNewRecovery.value = true else viewModel.createRecoveryCode()
                    }) {
                        // The label uses the same true check as the click handler, so "recreate"
                        // shows exactly when a click will ask for confirmation.
                        Text(
                            stringResource(
                                if (recoveryExists.value == true) R.string.settings_recovery_recreate
                                else R.string.settings_recovery_create
                            )
                        )
                    }
                }
                // The weighted spacer pushes the restore button to the end of the row, whether or
                // not the create button is present.
                Spacer(Modifier.weight(1f))
                // Restore is offered whatever the API key, unlike create.
                TextButton(onClick = { showRecoveryRestore.value = true }) {
                    Text(stringResource(R.string.settings_recovery_restore))
                }
            }
        }
    }
}
