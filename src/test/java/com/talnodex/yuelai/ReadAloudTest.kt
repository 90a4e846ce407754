/*
 * Drives read-aloud from the reader into ReadAloudService and on to the voice settings screen. The
 * test creates the service itself and binds the reader to that instance. deliver passes each
 * started-service intent to onStartCommand by hand, recording the text of each new read request.
 * It checks that two different non-blank pieces are spoken in turn, that a centre tap opens
 * VoiceReadingActivity, and that a voice choice reaches both the service and the "read"
 * preferences.
 */
package com.talnodex.yuelai

import android.content.ComponentName
import android.content.Context
import android.view.MotionEvent
import android.view.View
import com.talnodex.yuelai.read.ui.VoiceReadingActivity
import com.talnodex.yuelai.services.ReadAloudService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Listening from the reader through ReadAloudService to the speech stand-in, and its settings screen. */
@RunWith(RobolectricTestRunner::class)
class ReadAloudTest {
    @After
    fun settle() = TestSupport.settle()

    @Test
    fun listenSpeaksPieceByPieceAndSettingsApply() {
        val reader = ReaderTest.openReader()
        val app = RuntimeEnvironment.getApplication()
        // Created but never started on its own; every intent reaches it through deliver.
        val service = Robolectric.buildService(ReadAloudService::class.java).create().get()
        // The system's part: binding hands the reader the service's own binder, and each start reaches the service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ReadAloudService::class.java), service.onBind(null))
        val texts = ArrayList<String>()
        // Drains all pending started-service intents; a "read" intent counts only when its text
        // differs from the last recorded one, so a repeated piece is kept once, and the startId
        // passed is the count so far.
        fun deliver() = generateSequence { shadowOf(app).nextStartedService }.forEach {
            val text = it.getStringExtra("text")
            if (it.getStringExtra("type") == "read" && text != texts.lastOrNull()) texts.add(text!!)
            service.onStartCommand(it, 0, texts.size)
        }
        reader.findViewById<View>(R.id.tv_listen_book).performClick()
        // Up to 30 seconds: each round moves the main looper one second ahead so timed steps run,
        // then delivers what they started.
        TestSupport.waitUntil(30000) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            deliver()
            texts.size >= 2
        }
        assertTrue(texts[0].isNotBlank())
        assertNotEquals(texts[0], texts[1])

        // A tap in the centre while listening opens the voice settings.
        val w = reader.findViewById<View>(R.id.read_widget)
        val x = reader.resources.displayMetrics.widthPixels / 2f
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 200f, 0))
        w.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 200f, 0))
        val voice = TestSupport.next(reader, VoiceReadingActivity::class.java)
        voice.findViewById<View>(R.id.tv_man_voice).performClick()
        deliver()
        // The man voice is type 1 in the service and in the saved preferences; the default 3 in
        // getInt applies only when nothing was saved.
        assertEquals(1, service.getPlayState("voice_type"))
        assertEquals(1, app.getSharedPreferences("read", Context.MODE_PRIVATE).getInt("voice_type", 3))
        voice.findViewById<View>(R.id.tv_end_voice).performClick()
        // Ending the voice returns result code 4002 and finishes the screen.
        assertEquals(4002, shadowOf(voice).resultCode)
        assertTrue(voice.isFinishing)
        // The system restarts the sticky service with no intent.
        service.onStartCommand(null, 0, texts.size + 1)
    }
}
