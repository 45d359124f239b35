/*
 * Hosts the app's Compose UI. onCreate sets CoachTheme content from a MainSurface built on this
 * activity. The CoachViewModel comes from ViewModelLazy, so it is created on first read and kept
 * in the activity's ViewModelStore. onResume asks the view model to recount queued signals. The
 * two access checks ask the system on every call, so each call gives the current answer.
 */
package com.norrevik.companion

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModelLazy
import com.norrevik.companion.ui.CoachTheme
import com.norrevik.companion.ui.CoachViewModel

/**
 * API 33 split photo reading into READ_MEDIA_IMAGES, so older versions ask for
 * READ_EXTERNAL_STORAGE. Checking and requesting both use this value, so they always name the same
 * permission.
 */
internal val PHOTO_PERMISSION =
    if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

class MainActivity : ComponentActivity() {
    val viewModel: CoachViewModel by ViewModelLazy(
        CoachViewModel::class,
        ViewModelStoreProvider(this),
        DefaultFactoryProvider(this),
        CreationExtrasProvider(null, this),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CoachTheme { MainSurface(this).Content() } }
    }

    /** Signals may have been queued while the app was away. */
    override fun onResume() {
        super.onResume()
        // The listener can queue signals while the activity is in the background, so the count is
        // reread each time the activity comes back to the front.
        viewModel.refreshSignalCount()
    }

    /** Whether this app's notification listener is enabled. */
    fun hasNotificationAccess() = packageName in NotificationManagerCompat.getEnabledListenerPackages(this)

    fun hasPhotoAccess() = checkSelfPermission(PHOTO_PERMISSION) == PackageManager.PERMISSION_GRANTED
}
