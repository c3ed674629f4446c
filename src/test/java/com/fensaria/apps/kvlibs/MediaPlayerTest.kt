/*
 * Drives MediaPlayer inside a Robolectric Activity: init puts an overlay FrameLayout holding a
 * PlayerView into the content view, setLayout and setVisible size and show it, and the ExoPlayer
 * behind that view is read back to check volume, speed and errors. Media is a generated one-second
 * WAV file, read from disk or from a loopback HTTP server. The player works on other threads, so
 * checks on its state poll through idleUntil.
 */
package com.fensaria.apps.kvlibs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaPlayerTest {
    @get:Rule
    val temp = TemporaryFolder()
    private lateinit var activity: Activity
    private lateinit var wav: File

    @Before
    fun setUp() {
        activity = startActivity()
        wav = temp.newFile("tone.wav").apply { writeBytes(wav(8000)) }
    }

    /** One second of 16-bit mono PCM at [rate] Hz. */
    private fun wav(rate: Int): ByteArray {
        // Holds the data size in bytes, 2 per sample: 8000 Hz gives 16000 bytes, a 16044-byte file
        // and a 1000 ms duration. The zeroed data is silence.
        val samples = rate * 2
        return ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray())
            // In order: fmt chunk size 16, PCM format 1, one channel, sample rate, byte rate rate
            // * 2, block align 2 and 16 bits per sample.
            putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(samples)
        }.array()
    }

    private fun idleUntil(what: String, condition: () -> Boolean) {
        // At most 600 rounds of 50 ms looper time, 30 s in all; the short real sleep lets the
        // player's own threads make progress between rounds.
        repeat(600) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        fail("timed out waiting for $what")
    }

    private fun content() = activity.findViewById<ViewGroup>(android.R.id.content)!!

    /**
     * An overlay is a direct child of the content view that is a FrameLayout with a PlayerView as
     * its only child.
     */
    private fun overlays() = (0 until content().childCount).map { content().getChildAt(it) }
        .filter { it is FrameLayout && it.childCount == 1 && it.getChildAt(0) is PlayerView }

    private fun playerView() = (overlays().single() as ViewGroup).getChildAt(0) as PlayerView

    @Test
    fun playsAFileInAnOverlayOfTheGivenSize() {
        val player = MediaPlayer()
        player.init(activity)
        // The overlay exists right after init but is hidden; it shows once a layout and a source
        // are set.
        assertEquals(View.GONE, overlays().single().visibility)
        player.setLayout(10, 20, 320, 180)
        player.setSource(wav.path)
        val overlay = overlays().single()
        assertEquals(View.VISIBLE, overlay.visibility)
        val params = playerView().layoutParams as FrameLayout.LayoutParams
        // The size becomes the PlayerView's width and height, the position its left and top
        // margins.
        assertEquals(listOf(320, 180, 10, 20), listOf(params.width, params.height, params.leftMargin, params.topMargin))

        idleUntil("duration") { player.duration != C.TIME_UNSET }
        assertEquals(1000, player.duration)
        player.play()
        player.pause()
        player.seekTo(400)
        idleUntil("position") { player.currentPosition == 400L }
        player.stop()
        assertEquals(0, player.currentPosition)

        player.setVisible(false)
        assertEquals(View.GONE, overlay.visibility)
        player.setVisible(true)
        assertEquals(View.VISIBLE, overlay.visibility)
        player.setLayout(10, 20, 0, 180)
        // A zero width hides the overlay even though the last setVisible call asked for it to
        // show.
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun playsTheSameFileOverHttp() {
        // Port 0 lets the system choose a free port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/tone.wav") { exchange ->
            val bytes = wav.readBytes()
            exchange.responseHeaders.add("Content-Type", "audio/wav")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val player = MediaPlayer()
            player.init(activity)
            player.setSource("http://127.0.0.1:${server.address.port}/tone.wav")
            idleUntil("duration") { player.duration != C.TIME_UNSET }
            assertEquals(1000, player.duration)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun volumeMuteAndSpeedReachThePlayer() {
        val player = MediaPlayer()
        player.init(activity)
        val exo = playerView().player as ExoPlayer
        player.setVolume(1.5f)
        player.setMuted(true)
        assertEquals(0f, exo.volume)
        player.setMuted(false)
        // The 1.5 set before muting comes back as 1, so volume is capped at 1.
        assertEquals(1f, exo.volume)
        player.setPlayback(8f, false)
        // A requested rate of 8 is expected to reach the player as 4, for both speed and pitch.
        assertEquals(4f, exo.playbackParameters.speed)
        assertEquals(4f, exo.playbackParameters.pitch)
    }

    @Test
    fun rtspGoesThroughTheStandInAndEndsInAPlayerError() {
        // The socket is closed at once, so nothing listens on this port.
        val closedPort = ServerSocket(0).use { it.localPort }
        val player = MediaPlayer()
        player.init(activity)
        player.setSource("rtsp://127.0.0.1:$closedPort/stream")
        val exo = playerView().player as ExoPlayer
        idleUntil("player error") { exo.playerError != null }
        // The RtspMediaSource on this classpath fails with this IOException, which the player
        // reports as the cause of playerError.
        assertEquals("RTSP is not available in this build", exo.playerError!!.cause!!.message)
    }

    @Test
    fun initOnARecreatedActivityMovesTheOverlayAndKeepsThePlayer() {
        val player = MediaPlayer()
        player.init(activity)
        player.setSource(wav.path)
        val oldOverlay = overlays().single()
        val exo = playerView().player
        activity = startActivity()
        player.init(activity)
        // The second init detaches the old overlay but keeps the same ExoPlayer, which still loads
        // the source set before.
        assertTrue(oldOverlay.parent == null)
        assertEquals(exo, playerView().player)
        idleUntil("duration") { player.duration == 1000L }
    }

    @Test
    fun destroyRemovesTheOverlayAndOnlyOnePlayerIsShown() {
        val first = MediaPlayer()
        first.init(activity)
        val firstOverlay = overlays().single()
        val second = MediaPlayer()
        second.init(activity)
        // A second player's init removes the first player's overlay, so only one overlay sits in
        // the content view.
        assertTrue(firstOverlay.parent == null)
        assertNotNull(overlays().single())
        second.destroy()
        assertEquals(0, overlays().size)
    }
}
