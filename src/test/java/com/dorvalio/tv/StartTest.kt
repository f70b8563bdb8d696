package com.dorvalio.tv

import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.ui.StyledPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : PlayerTest() {

    @Test
    fun offlineWithNothingStoredSaysNoVideoIsAvailable() {
        offline()
        val activity = start().get()
        val status = activity.findViewById<TextView>(R.id.status_text)
        assertEquals("هیچ ویدئویی در دسترس نیست", status.text.toString())
        assertEquals(View.VISIBLE, status.visibility)
        assertTrue(activity.findViewById<View>(R.id.player_view) is StyledPlayerView)
        assertTrue(requests.isEmpty())
    }
}
