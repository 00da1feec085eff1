package com.pridevan.delivery

import android.widget.TextView
import com.smartpay.delivery.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsTheSplashVersion() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        assertEquals("Version 1.1", activity.findViewById<TextView>(R.id.tv_version).text.toString())
    }
}
