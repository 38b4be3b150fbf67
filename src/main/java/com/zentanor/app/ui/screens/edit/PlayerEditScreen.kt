/*
 * Builds the add-or-edit player form in Compose. Every field is drawn from the view model's
 * uiState, and every edit goes back through view-model callbacks, so the screen itself keeps only
 * UI-local state such as the delete-dialog flag and the role menu's open flag. One-shot results
 * arrive on the view model's events flow, which is collected once for the screen's lifetime and
 * routed to the navigation callbacks and the snackbar host. An image chosen in the system photo
 * picker is handed, with the context and snackbar host, to uploadPlayerAvatar in a screen-scoped
 * coroutine. The private helpers build the shared text-field palette, the role dropdown and the
 * avatar card with its emoji strip.
 */
package com.zentanor.app.ui.screens.edit

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zentanor.app.R
import com.zentanor.app.data.PlayerRole
import com.zentanor.app.ui.AppViewModelProvider
import com.zentanor.app.ui.components.GlassCard
import com.zentanor.app.ui.components.GradientButton
import com.zentanor.app.ui.components.PlayerAvatar
import com.zentanor.app.ui.components.SectionLabel
import com.zentanor.app.ui.theme.AuroraCyan
import com.zentanor.app.ui.theme.AuroraViolet
import com.zentanor.app.ui.theme.AuroraVioletSoft
import com.zentanor.app.ui.theme.LocalGlassColors
import com.zentanor.app.ui.util.uiColor
import com.zentanor.app.ui.util.getLabelRes
import kotlinx.coroutines.launch

/** Emoji palette offered as an avatar for players without a custom photo. */
private val AVATAR_EMOJIS = listOf(
    "🦊", "🐺", "🐱", "🐶", "🐻", "🐼", "🐯", "🦁",
    "🐸", "🐵", "🦉", "🐉", "🦅", "🐍", "🦈", "🐙",
    "👑", "💀", "🎭", "⚡", "🔥", "🌙", "⭐", "🍀",
)

/**
 * Form to add a new player or edit an existing one. Validation errors show
 * only after the user has touched a field, so an empty form stays clean.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerEditScreen(
    onBack: () -> Unit,
    onSaved: () -> Unit,
    onDeleted: () -> Unit,
    viewModel: PlayerEditViewModel = viewModel(factory = AppViewModelProvider.Factory),
) {
    // Every read of uiState below comes from this snapshot, so any new emission recomposes the
    // whole form. Collection pauses while the lifecycle is below STARTED, and the last value is
    // shown again on return.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembered so the same host survives recomposition. It is shared by the Scaffold, the upload
    // helper and the event collector, so messages from all three queue in one place.
    val snackbarHostState = remember { SnackbarHostState() }
    // Coroutines launched in this scope are cancelled when the screen leaves composition, and that
    // includes the coroutine running uploadPlayerAvatar from the picker callback.
    val scope = rememberCoroutineScope()
    // Captured here and handed to the upload helper and the event collector, because neither runs
    // in a composable context where it could read LocalContext itself.
    val context = LocalContext.current
    // Plain remember rather than rememberSaveable, so an open delete dialog is closed again after
    // the activity is recreated.
    var showDeleteDialog by remember { mutableStateOf(false) }

    // Photo picker: a chosen image is uploaded as the avatar.
    val avatarPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri != null) scope.launch {
            // Runs only when the picker returns an image. A null uri, which comes from cancelling
            // the picker, is ignored and leaves the avatar unchanged.
            uploadPlayerAvatar(context, uri, snackbarHostState, viewModel)
        }
    }

    // Collect one-shot events from the view model.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once when the screen enters composition, is never
        // restarted by recomposition, and stops when the screen leaves. The collector keeps the
        // callbacks, context and scope as they were at that first composition.
        viewModel.events.collect(
            PlayerEditEventCollector(onSaved, onDeleted, snackbarHostState, context, scope, onBack),
        )
    }

    // The dialog exists in the composition only while the flag is true. An outside tap, the back
    // gesture and Cancel all reset the same flag, so they behave identically.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text(stringResource(R.string.delete_title)) },
            text = { Text(stringResource(R.string.delete_message, uiState.nickname)) },
            confirmButton = {
                TextButton(onClick = { showDeleteDialog = false; viewModel.delete() }) {
                    // The flag is cleared before viewModel.delete() runs, so the dialog closes
                    // whatever the outcome. Leaving the screen is not done here; onDeleted is
                    // reachable only through the event collector.
                    Text(stringResource(R.string.action_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            icon = { Icon(Icons.Default.DeleteOutline, contentDescription = null) },
        )
    }

    // The transparent container and app bar let the screen's background show behind the glass
    // surfaces. Content colour comes from onBackground so text stays readable on that background.
    Scaffold(
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(
                            if (uiState.isEditing) R.string.edit_title_edit else R.string.edit_title_new,
                        ),
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Calls onBack directly without asking the view model, so unsaved edits
                        // are not checked on this path.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (uiState.isEditing) {
                        // Delete is offered only when editing an existing player. For a new player
                        // the actions slot stays empty.
                        IconButton(onClick = { showDeleteDialog = true }) {
                            Icon(
                                Icons.Default.DeleteOutline,
                                contentDescription = stringResource(R.string.action_delete),
                                tint = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        if (uiState.isLoading) {
            // While isLoading is true, the form is not composed at all, so no field callback can
            // fire before the view model has filled the state.
            Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
        } else {
            // Modifier order matters here. Scaffold padding and imePadding come before
            // verticalScroll, so the scroll viewport shrinks above the keyboard and lower fields
            // can still be scrolled into view. The final padding sits inside the scroll and moves
            // with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // ── Avatar ─────────────────────────────────────────────────
                SectionLabel(stringResource(R.string.edit_section_avatar))
                // The accent comes from the current role's colour, so choosing another role in the
                // dropdown recolours the card border and the avatar background on the next
                // recomposition. Photo picks are limited to images.
                AvatarEditor(
                    nickname = uiState.nickname,
                    avatarEmoji = uiState.avatarEmoji,
                    avatarUrl = uiState.avatarUrl,
                    uploadingAvatar = uiState.isUploadingAvatar,
                    accent = uiState.role.uiColor(),
                    onEmoji = viewModel::onAvatarEmojiChange,
                    onPickPhoto = {
                        avatarPicker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    onRemove = viewModel::removeAvatar,
                )

                // ── Details ────────────────────────────────────────────────
                SectionLabel(stringResource(R.string.edit_section_main))
                // Both isError and the supporting text are gated on nicknameTouched. For example,
                // a blank nickname on a fresh form shows nothing until the field has been edited,
                // and then the error string appears. A Text is always emitted, empty when there is
                // no error, so the supporting line is always present.
                OutlinedTextField(
                    value = uiState.nickname,
                    onValueChange = viewModel::onNicknameChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.player_nickname_label)) },
                    singleLine = true,
                    shape = RoundedCornerShape(18.dp),
                    colors = glassFieldColors(),
                    isError = uiState.nicknameTouched && uiState.nicknameError != null,
                    supportingText = {
                        val err = if (uiState.nicknameTouched) uiState.nicknameError else null
                        Text(
                            text = if (err != null) stringResource(err) else "",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    },
                    keyboardOptions = KeyboardOptions(
                        imeAction = ImeAction.Next,
                        capitalization = KeyboardCapitalization.Words,
                    ),
                )
                // The player ID can only be set while adding a new player.
                OutlinedTextField(
                    value = uiState.playerId,
                    onValueChange = viewModel::onIdChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.player_id_label)) },
                    singleLine = true,
                    shape = RoundedCornerShape(18.dp),
                    colors = glassFieldColors(),
                    enabled = !uiState.isEditing,
                    isError = uiState.idTouched && uiState.idError != null,
                    trailingIcon = {
                        if (uiState.isEditing) {
                            // The lock icon appears only in edit mode, matching the disabled
                            // field. While adding a player, the trailing slot composes nothing.
                            Icon(
                                Icons.Default.Lock,
                                contentDescription = null,
                            )
                        }
                    },
                    supportingText = {
                        val err =
                            if (uiState.idTouched) uiState.idError else null
                        Text(
                            text = when {
                                // Branch order sets priority: a touched error wins over the
                                // helper. For example, while adding a player with an untouched ID,
                                // the helper shows; after an invalid edit, the error replaces it.
                                // In edit mode with no error, the line is empty.
                                err != null -> stringResource(err)
                                // The helper text is shown only while adding, because the ID
                                // cannot change afterwards.
                                !uiState.isEditing -> stringResource(R.string.player_id_helper)
                                else -> ""
                            },
                            style = MaterialTheme.typography.labelSmall,
                        )
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                )

                // ── Role ───────────────────────────────────────────────────
                RoleSelector(
                    selectedRole = uiState.role,
                    onRoleSelected = viewModel::onRoleChange,
                )

                // ── Thefts ─────────────────────────────────────────────────
                SectionLabel(stringResource(R.string.edit_section_thefts))
                // The thefts count is held as raw text, so partial or invalid input can stay in
                // the field while theftsError describes it. The number keyboard is only a hint and
                // does not stop pasted characters.
                OutlinedTextField(
                    value = uiState.theftsText,
                    onValueChange = viewModel::onTheftsChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.player_thefts_label)) },
                    singleLine = true,
                    shape = RoundedCornerShape(18.dp),
                    colors = glassFieldColors(),
                    isError = uiState.theftsTouched && uiState.theftsError != null,
                    supportingText = {
                        val err = if (uiState.theftsTouched) uiState.theftsError else null
                        if (err != null) {
                            // Unlike the nickname and ID fields, this field emits no Text at all
                            // when there is no error to show.
                            Text(stringResource(err), style = MaterialTheme.typography.labelSmall)
                        }
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                )

                // Extra gap above the save button, on top of the column's 16dp spacing.
                Spacer(Modifier.height(4.dp))
                // The button's state comes from canSave and isSaving in the view model. A
                // successful save is reported through Saved, not through this callback.
                GradientButton(
                    text = stringResource(R.string.action_save),
                    onClick = viewModel::save,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = uiState.canSave,
                    loading = uiState.isSaving,
                )
                // Trailing space so the button does not sit flush against the end of the scrolled
                // content.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/** Form-field surface styling — frosted glass containers with aurora accents. */
@Composable
private fun glassFieldColors(): TextFieldColors {
    // This reads composition locals, so it must be called from a composable. Every field on this
    // screen, including the role dropdown, uses this palette.
    val glass = LocalGlassColors.current
    val cs = MaterialTheme.colorScheme
    // The disabled values are what the locked ID field shows in edit mode. Its container fades to
    // 55% of the field colour, while the text stays at 85% so the existing ID remains legible.
    return OutlinedTextFieldDefaults.colors(
        focusedContainerColor = glass.field,
        unfocusedContainerColor = glass.field,
        disabledContainerColor = glass.field.copy(alpha = 0.55f),
        focusedBorderColor = AuroraViolet,
        unfocusedBorderColor = glass.borderStart,
        disabledBorderColor = glass.borderEnd,
        cursorColor = AuroraCyan,
        // Solid ink so typed text stays readable; disabled text stays near-solid.
        focusedTextColor = cs.onSurface,
        unfocusedTextColor = cs.onSurface,
        disabledTextColor = cs.onSurface.copy(alpha = 0.85f),
        errorTextColor = cs.error,
        focusedLabelColor = AuroraVioletSoft,
        unfocusedLabelColor = cs.onSurfaceVariant,
        disabledLabelColor = cs.onSurfaceVariant.copy(alpha = 0.9f),
        focusedPlaceholderColor = cs.onSurfaceVariant.copy(alpha = 0.8f),
        unfocusedPlaceholderColor = cs.onSurfaceVariant.copy(alpha = 0.8f),
        disabledPlaceholderColor = cs.onSurfaceVariant.copy(alpha = 0.5f),
        focusedLeadingIconColor = cs.onSurfaceVariant,
        unfocusedLeadingIconColor = cs.onSurfaceVariant,
        focusedTrailingIconColor = cs.onSurfaceVariant,
        unfocusedTrailingIconColor = cs.onSurfaceVariant,
        focusedSupportingTextColor = cs.onSurfaceVariant,
        unfocusedSupportingTextColor = cs.onSurfaceVariant,
        disabledSupportingTextColor = cs.onSurfaceVariant.copy(alpha = 0.85f),
        errorSupportingTextColor = cs.error,
    )
}

/** Glass dropdown for picking the player's role. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RoleSelector(
    selectedRole: PlayerRole,
    onRoleSelected: (PlayerRole) -> Unit,
) {
    // The menu's open state is local to this selector and starts closed each time the selector
    // enters composition.
    var expanded by remember { mutableStateOf(false) }

    // onExpandedChange is driven by taps on the anchor field, so tapping toggles the menu and the
    // box reports the new value here.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
    ) {
        // The field is read-only with a no-op onValueChange. Its text is only the selected role's
        // label, and the role changes only through the menu items below.
        OutlinedTextField(
            value = stringResource(selectedRole.getLabelRes()),
            onValueChange = {},
            readOnly = true,
            label = { Text(stringResource(R.string.player_role_label)) },
            shape = RoundedCornerShape(18.dp),
            colors = glassFieldColors(),
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryNotEditable),
        )
        // Outside taps and back dismiss the menu through onDismissRequest without changing the
        // role.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Items follow the declaration order of PlayerRole. A tap reports the role first and
            // then closes the menu. The current role is not marked in the list; the anchor field
            // shows it instead.
            PlayerRole.entries.forEach { role ->
                DropdownMenuItem(
                    text = { Text(stringResource(role.getLabelRes())) },
                    onClick = {
                        onRoleSelected(role)
                        expanded = false
                    },
                    contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                )
            }
        }
    }
}

/** Glassmorphic avatar editor: live preview, photo upload/remove, emoji strip. */
@Composable
private fun AvatarEditor(
    nickname: String,
    avatarEmoji: String?,
    avatarUrl: String?,
    uploadingAvatar: Boolean,
    accent: Color,
    onEmoji: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemove: () -> Unit,
) {
    // Glass colours for the unselected emoji chips' fill and border.
    val glass = LocalGlassColors.current
    // Either kind of avatar counts as set. For example, an emoji with no photo still makes this
    // true, which enables the remove button.
    val hasAvatar = avatarEmoji != null || avatarUrl != null
    GlassCard(
        accent = accent,
        contentPadding = PaddingValues(16.dp),
    ) {
        // Preview + photo actions row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The chosen emoji is passed as the initials argument alongside the photo URL and the
            // nickname, so the preview follows every avatar change in the state.
            PlayerAvatar(
                nickname = nickname,
                initials = avatarEmoji,
                avatarUrl = avatarUrl,
                backgroundColor = accent,
                size = 72.dp,
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives this column the width left after the 72dp avatar and the 14dp
            // spacer, so the hint text wraps instead of pushing the buttons off the card.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    text = stringResource(R.string.avatar_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disabled while an upload is running, so a second pick cannot start until
                    // isUploadingAvatar clears.
                    OutlinedButton(
                        onClick = onPickPhoto,
                        enabled = !uploadingAvatar,
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        // During an upload, a small spinner replaces the image icon inside the
                        // same button, so the button's size stays roughly the same.
                        if (uploadingAvatar) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = AuroraCyan,
                            )
                        } else {
                            Icon(
                                Icons.Default.Image,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = AuroraVioletSoft,
                            )
                        }
                        Spacer(Modifier.width(6.dp))
                        // The label depends only on avatarUrl. For example, an emoji-only avatar
                        // still reads as upload, and an existing photo reads as replace.
                        Text(
                            text = stringResource(
                                if (avatarUrl != null) R.string.avatar_replace_photo
                                else R.string.avatar_upload_photo,
                            ),
                        )
                    }
                    // Shown only when there is something to remove and no upload is running. For
                    // example, a player with no emoji and no URL gets no remove button.
                    if (hasAvatar && !uploadingAvatar) {
                        TextButton(onClick = onRemove) {
                            Text(
                                text = stringResource(R.string.avatar_remove),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }
            }
        }

        // Separates the preview row from the emoji strip inside the card.
        Spacer(Modifier.height(14.dp))

        // Emoji strip fallback.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // selected compares each chip with the current emoji. When avatarEmoji is null, for
            // instance with no emoji chosen, no chip is highlighted.
            items(AVATAR_EMOJIS) { emoji ->
                val selected = emoji == avatarEmoji
                // A selected chip gets a violet-to-cyan gradient fill and a 2dp accent-to-cyan
                // border. Every other chip gets the flat glass field colour and a 1dp glass
                // border.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(
                            if (selected) {
                                // The fill stays half-transparent so the card's glass shows
                                // through behind the emoji.
                                Brush.linearGradient(
                                    listOf(
                                        AuroraViolet.copy(alpha = 0.5f),
                                        AuroraCyan.copy(alpha = 0.4f),
                                    ),
                                )
                            } else {
                                SolidColor(glass.field)
                            },
                            CircleShape,
                        )
                        .border(
                            width = if (selected) 2.dp else 1.dp,
                            brush = Brush.linearGradient(
                                if (selected) {
                                    // The selected border starts from the role accent, so the
                                    // highlight changes colour along with the role.
                                    listOf(
                                        accent.copy(alpha = 0.9f),
                                        AuroraCyan.copy(alpha = 0.8f),
                                    )
                                } else {
                                    listOf(glass.borderStart, glass.borderEnd)
                                },
                            ),
                            shape = CircleShape,
                        )
                        .clickable(enabled = !uploadingAvatar) {
                            // Tapping the selected emoji again clears it (the view model toggles),
                            // so the strip works as a toggle. Taps are ignored while a photo upload runs.
                            onEmoji(emoji)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The emoji is drawn as text at 18sp, centred in the 38dp circle.
                    Text(text = emoji, fontSize = 18.sp)
                }
            }
        }
    }
}
