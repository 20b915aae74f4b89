package com.miretra.uninstaller

import androidx.appcompat.app.AppCompatActivity

/**
 * Launcher activity: its layout holds the NavHostFragment whose graph starts at the app list.
 */
class MainActivity : AppCompatActivity(R.layout.activity_main)
