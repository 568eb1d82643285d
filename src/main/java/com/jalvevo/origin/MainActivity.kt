package com.jalvevo.origin

import android.app.Activity

/** App entry that the widget's links open. */
class MainActivity : Activity()
