/*
 * Renders the app's root UI in a full-screen surface, choosing among the pairing, chat and signals
 * screens from the view model's state flow. The selected tab and the two permission flags live in
 * remembered Compose state. The permission flags are re-read from the activity whenever the tab or
 * the engine toggle changes. Screen callbacks are small action objects built around the activity
 * or its view model.
 */
package com.norrevik.companion

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.norrevik.companion.ui.ChatScreen
import com.norrevik.companion.ui.CoachColors
import com.norrevik.companion.ui.PairScreen
import com.norrevik.companion.ui.SignalsScreen

internal class MainSurface(
    private val activity: MainActivity,
) {
    @Composable
    fun Content() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = CoachColors.Bg,
        ) {
            // Collecting here recomposes the surface on every new state emission, so pairing and
            // engine changes redraw the shown screen.
            val state by activity.viewModel.state.collectAsState()
            // Tab index: 0 shows chat and any other value shows signals; the back actions write it
            // through a setter lambda.
            var selected by remember { mutableStateOf(0) }
            var notificationAccess by remember { mutableStateOf(activity.hasNotificationAccess()) }
            var photoAccess by remember { mutableStateOf(activity.hasPhotoAccess()) }
            // Re-check permission state whenever the tab or the engine toggle changes.
            LaunchedEffect(selected, state.engineEnabled) {
                notificationAccess = activity.hasNotificationAccess()
                photoAccess = activity.hasPhotoAccess()
            }

            // An unpaired state overrides tab selection: only the pairing screen is shown, and
            // nothing below runs until state.paired becomes true.
            if (!state.paired) {
                PairScreen(
                    state = state,
                    onPair = PairAction(activity.viewModel),
                    onPairDone = PairDone(activity),
                )
                return@Surface
            }

            if (selected == 0) {
                ChatScreen(
                    state = state,
                    onSend = ChatSendAction(activity.viewModel),
                    onOpenSignals = remember { ChatBackAction(selected = { value -> selected = value }) },
                )
            } else {
                SignalsScreen(
                    state = state,
                    notificationAccess = notificationAccess,
                    photoAccess = photoAccess,
                    onEnableChatNotifications = NotificationToggle(activity = activity),
                    onSetEngineEnabled = SignalAction(viewModel = activity.viewModel),
                    onOpenSettings = OpenNotificationSettings(activity = activity),
                    onGrantPhoto = OpenPhotoSettings(activity = activity),
                    onBackToChat = remember { SignalsBackAction(selected = { value -> selected = value }) },
                )
            }
        }
    }
}
