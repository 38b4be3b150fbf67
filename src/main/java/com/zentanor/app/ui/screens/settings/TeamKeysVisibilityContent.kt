/*
 * Renders the team-keys section of settings from a TeamUiState snapshot and picks one of four
 * bodies: a loading row, an owner-only notice, an empty notice, or one row per key. The class
 * reads teamState and writes two MutableState values. It never revokes or creates keys itself. It
 * only sets teamKeyToRevoke to the chosen key or showCreateTeamKey to true, and code that observes
 * those states acts on them. invoke's signature fits AnimatedVisibility content, but the scope it
 * receives is not read in the body.
 */
package com.zentanor.app.ui.screens.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import com.zentanor.app.data.remote.TeamKey
import com.zentanor.app.ui.components.GlassDivider
import com.zentanor.app.ui.components.GlowPill
import com.zentanor.app.ui.theme.AuroraMint
import java.text.DateFormat
import java.util.Date

internal class TeamKeysVisibilityContent(
    private val teamState: State<TeamUiState>,
    private val teamKeyToRevoke: MutableState<TeamKey?>,
    private val showCreateTeamKey: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column {
            // Reading teamState.value during composition subscribes this function, so any new
            // TeamUiState recomposes the whole section.
            val state = teamState.value
            Spacer(Modifier.height(10.dp))
            GlassDivider()
            // The branches are checked top to bottom, so loading takes priority over permission
            // and permission over emptiness. For example, a non-manager with zero keys sees the
            // owner-only text, not the empty text.
            when {
                state.loading -> {
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = AuroraMint)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            stringResource(R.string.settings_team_loading),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                !state.canManage -> {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.settings_team_owner_only),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                state.keys.isEmpty() -> {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.settings_team_empty),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                else -> state.keys.forEach { key ->
                    val createdAtText = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(key.createdAt))
                    // A lastUsedAt of zero or less counts as never used and shows the "never"
                    // string, while createdAt is formatted with no such check. Both formatters
                    // come from DateFormat factories using the default locale and time zone, and
                    // they are created again for each key on every recomposition.
                    val lastUsed = if (key.lastUsedAt > 0) {
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(key.lastUsedAt))
                    } else {
                        stringResource(R.string.settings_team_never)
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                    ) {
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A blank label falls back to the raw role string, so a key with
                                // label "  " and role "admin" is titled "admin".
                                Text(key.label.ifBlank { key.role }, style = MaterialTheme.typography.titleSmall)
                                if (key.isCurrent) {
                                    Spacer(Modifier.width(6.dp))
                                    GlowPill(stringResource(R.string.settings_team_current), AuroraMint)
                                }
                            }
                            Spacer(Modifier.height(2.dp))
                            // The role is turned into a string resource through teamRoleLabelRes,
                            // so this line reads as the localized role, a dot, then the created
                            // label and the short date.
                            Text(
                                "${stringResource(teamRoleLabelRes(key.role))} · ${stringResource(R.string.settings_team_created)}: $createdAtText",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Text(
                                "${stringResource(R.string.settings_team_last_used)}: $lastUsed",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // The current key gets no revoke button, so the key marked isCurrent
                        // cannot be picked for revocation from this list.
                        if (!key.isCurrent) {
                            // A click only stores the key in teamKeyToRevoke. While any revocation
                            // is in progress (revokingId non-null), every revoke button is
                            // disabled, which allows one revocation at a time.
                            TextButton(
                                onClick = { teamKeyToRevoke.value = key },
                                enabled = state.revokingId == null
                            ) { RevokeKeyLabel(key, state) }
                        }
                    }
                }
            }

            // Managers see the create button once loading ends, even when the key list is empty,
            // and it sits below whichever body was shown.
            if (state.canManage && !state.loading) {
                Spacer(Modifier.height(12.dp))
                // A tap sets showCreateTeamKey to true, and nothing in this class sets it back to
                // false.
                Surface(
                    onClick = { showCreateTeamKey.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(13.dp),
                    color = AuroraMint.copy(alpha = 0.11f),
                    border = BorderStroke(1.dp, AuroraMint.copy(alpha = 0.34f))
                ) { CreateTeamKeyLabel() }
            }
        }
    }
}
