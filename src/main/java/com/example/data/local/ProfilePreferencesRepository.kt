package com.example.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Shared Preferences DataStore instance for Voidkin profile preferences.
 */
val Context.voidkinDataStore: DataStore<Preferences> by preferencesDataStore(name = "voidkin_profile_prefs")
