/*
 * Renders the inputs for a new team key: a single-line label field and a radio group choosing one
 * of three roles. Both values live in MutableState objects owned by the caller, so the caller sees
 * every edit as it happens. Nothing here validates, trims or resets either value.
 */
package com.zentanor.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
internal fun NewTeamKeyFields(
    teamKeyLabel: MutableState<String>,
    teamKeyRole: MutableState<String>,
) {
    Column {
        // take(60) truncates rather than rejects, so a pasted 80-character string keeps only its
        // first 60 characters.
        OutlinedTextField(
            value = teamKeyLabel.value,
            // Labels are capped at 60 characters
            onValueChange = { teamKeyLabel.value = it.take(60) },
            label = { Text(stringResource(com.zentanor.app.R.string.settings_team_label)) },
            placeholder = { Text(stringResource(com.zentanor.app.R.string.settings_team_label_hint)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = syncFieldColors(),
        )
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(com.zentanor.app.R.string.settings_team_role),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The stored role is the raw lowercase string, so tapping the second row sets teamKeyRole
        // to "editor". A value outside this list leaves every radio unselected.
        listOf("owner", "editor", "viewer").forEach { role ->
            Row(
                Modifier.fillMaxWidth().selectable(
                    selected = teamKeyRole.value == role,
                    onClick = { teamKeyRole.value = role },
                    role = Role.RadioButton,
                ).padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // onClick is null because the row's selectable modifier handles taps, so the radio
                // only displays the selection state.
                RadioButton(
                    selected = teamKeyRole.value == role,
                    onClick = null,
                    colors = RadioButtonDefaults.colors(
                        selectedColor = MaterialTheme.colorScheme.primary,
                    ),
                )
                // The display text comes from the string resource that teamRoleLabelRes picks for
                // the role, so the stored value stays the untranslated role string.
                Text(stringResource(teamRoleLabelRes(role)), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
