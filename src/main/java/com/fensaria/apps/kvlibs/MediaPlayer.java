/*
 * Plays media with ExoPlayer in a transparent overlay placed over the activity's content view.
 * Public calls store their settings in fields and then run the view and player work through
 * runOnUiThread. That helper drops the work while no activity is set, so init must come first, and
 * nothing runs after destroy until init is called again. A 200 ms poller copies position and
 * duration into volatile fields, and the getters read those fields from any thread. The overlay is
 * shown only when visibility is requested and setLayout has given it a positive size.
 */
package com.fensaria.apps.kvlibs;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.ui.PlayerView;

import java.io.File;

/**
 * ExoPlayer-backed media playback helper that overlays a video view on top
 * of the activity content. Only one instance is active at a time.
 */
public class MediaPlayer {
    private static final String TAG = "KvMediaPlayer";
    /**
     * Guards activeInstance. registerInstance and the code that destroy posts both take it.
     */
    private static final Object INSTANCE_LOCK = new Object();
    private static MediaPlayer activeInstance = null;

    private Activity activity;
    private ExoPlayer player;
    private PlayerView playerView;
    private FrameLayout container;

    /**
     * These settings are kept even when there is no player. applyVolume and
     * applyPlaybackParameters apply them again whenever a player is built.
     */
    private float volume = 1.0f;
    private boolean muted = false;
    private float playbackSpeed = 1.0f;
    private boolean preservePitch = true;
    private boolean requestedVisible = true;

    /**
     * Written on the caller's thread before any work is posted, so updateVisibility sees the
     * clamped size. A zero in either one keeps the overlay hidden.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;

    /**
     * Volatile because the poller writes these on the UI thread while the getters may read them
     * from any thread. C.TIME_UNSET means the value is not known yet.
     */
    private volatile long lastKnownPositionMs = C.TIME_UNSET;
    private volatile long lastKnownDurationMs = C.TIME_UNSET;

    /**
     * Changed only inside code running on the UI thread. It keeps a second copy of the polling
     * chain from starting.
     */
    private boolean progressUpdaterRunning = false;

    /**
     * Posts itself again every 200 ms through playerView. The chain ends when the flag is cleared,
     * when playerView becomes null, or when its pending post is removed.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (!progressUpdaterRunning) {
                return;
            }
            if (player != null) {
                lastKnownPositionMs = player.getCurrentPosition();
                lastKnownDurationMs = player.getDuration();
                Log.d(TAG, "progressUpdater pos=" + lastKnownPositionMs + " dur=" + lastKnownDurationMs);
            }
            if (playerView != null) {
                playerView.postDelayed(this, 200);
            }
        }
    };

    /**
     * Runs the work at once on the main thread, otherwise queues it. With no activity the work is
     * dropped without notice.
     */
    private void runOnUiThread(Runnable runnable) {
        if (activity == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Builds the overlay views once per activity and the player at most once. The activity is read
     * again inside the posted code because destroy may clear it before that code runs.
     */
    private void ensurePlayer() {
        if (activity == null) {
            return;
        }
        runOnUiThread(() -> {
            Activity act = activity;
            if (act == null) {
                Log.w(TAG, "ensurePlayer: activity went null before setup");
                return;
            }
            // The overlay's context differs from the current activity, so the overlay belongs to
            // an activity that has been replaced.
            if (container != null && container.getContext() != act) {
                // A recreated activity: the overlay is taken out of the old layout and rebuilt
                // below in the new one, where the kept player is attached again.
                ViewGroup oldParent = (ViewGroup) container.getParent();
                if (oldParent != null) {
                    oldParent.removeView(container);
                }
                // Called on the UI thread, so the poller stops at once, before its view is
                // detached from the player and dropped.
                stopProgressUpdater();
                playerView.setPlayer(null);
                container = null;
            }
            if (container == null) {
                FrameLayout parent = act.findViewById(android.R.id.content);
                if (parent == null) {
                    return;
                }
                container = new FrameLayout(act);
                FrameLayout.LayoutParams containerParams =
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                container.setLayoutParams(containerParams);
                container.setClickable(false);
                container.setFocusable(false);
                container.setBackgroundColor(Color.TRANSPARENT);
                // Starts hidden. updateVisibility shows it once visibility is requested and the
                // size is positive.
                container.setVisibility(View.GONE);

                playerView = new PlayerView(act);
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(0, 0, Gravity.TOP | Gravity.START);
                playerView.setLayoutParams(params);
                playerView.setUseController(false);
                playerView.setClickable(false);
                playerView.setKeepScreenOn(true);
                playerView.setBackgroundColor(Color.TRANSPARENT);
                playerView.setShutterBackgroundColor(Color.TRANSPARENT);
                playerView.setKeepContentOnPlayerReset(true);
                playerView.setUseArtwork(false);
                container.addView(playerView);

                parent.addView(container);
                // Raising the overlay and giving it a high elevation keep it above the other
                // children of the content view.
                container.bringToFront();
                container.setElevation(1000f);
                configureVideoSurface();
                // After a rebuild the kept player is attached to the new view, and the poller that
                // was stopped above is started again.
                if (player != null) {
                    playerView.setPlayer(player);
                    startProgressUpdater();
                }
            }

            // A player is built on the first setup and again after destroy or an empty source has
            // released the old one.
            if (player == null) {
                player = new ExoPlayer.Builder(act).build();
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
                playerView.setPlayer(player);
                player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    Log.d(TAG, "onPlaybackStateChanged state=" + state);
                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    Log.d(TAG, "onPlayWhenReadyChanged playWhenReady=" + playWhenReady + " reason=" + reason);
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    Log.e(TAG, "onPlayerError", error);
                }
            });
            // Gives the new player the volume, speed and pitch stored before it existed.
            applyVolume();
            applyPlaybackParameters();
            configureVideoSurface();
            startProgressUpdater();
        }
        });
    }

    private void startProgressUpdater() {
        runOnUiThread(() -> {
            // The flag blocks a second chain. Removing callbacks before posting clears any stale
            // copy still waiting in the queue.
            if (progressUpdaterRunning || playerView == null) {
                return;
            }
            progressUpdaterRunning = true;
            playerView.removeCallbacks(progressUpdater);
            playerView.post(progressUpdater);
        });
    }

    private void stopProgressUpdater() {
        runOnUiThread(() -> {
            progressUpdaterRunning = false;
            if (playerView != null) {
                playerView.removeCallbacks(progressUpdater);
            }
        });
    }

    private void configureVideoSurface() {
        if (playerView == null) {
            return;
        }
        View surface = playerView.getVideoSurfaceView();
        Log.d(TAG, "configureVideoSurface surface=" + surface);
        // A TextureView is made non-opaque so transparent areas show the content underneath. A
        // SurfaceView is placed on top with a transparent pixel format. Errors there are logged so
        // setup can go on.
        if (surface instanceof TextureView) {
            TextureView textureView = (TextureView) surface;
            textureView.setOpaque(false);
            Log.d(TAG, "Configured TextureView for overlay");
        } else if (surface instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) surface;
            try {
                surfaceView.setZOrderMediaOverlay(true);
                surfaceView.setZOrderOnTop(true);
                surfaceView.getHolder().setFormat(android.graphics.PixelFormat.TRANSPARENT);
                Log.d(TAG, "Configured SurfaceView for overlay");
            } catch (Throwable t) {
                Log.w(TAG, "Failed to configure SurfaceView", t);
            }
        }
    }

    private void applyVolume() {
        if (player == null) {
            return;
        }
        // Mute overrides volume without changing the stored volume, and the result is clamped to
        // 0..1. For example, volume 1.5 plays at 1.0 and -0.2 plays at 0.
        float target = muted ? 0f : volume;
        target = Math.max(0f, Math.min(1f, target));
        player.setVolume(target);
    }

    private void applyPlaybackParameters() {
        if (player == null) {
            return;
        }
        // Speed is clamped to 0.25..4.0, so 8 becomes 4. With preservePitch the pitch stays 1.0.
        // Without it the pitch equals the speed, so at 2x the pitch also doubles.
        final float speed = Math.max(0.25f, Math.min(4.0f, playbackSpeed));
        final float pitch = preservePitch ? 1.0f : speed;
        PlaybackParameters parameters = new PlaybackParameters(speed, pitch);
        player.setPlaybackParameters(parameters);
    }

    private void updateVisibility() {
        if (container == null) {
            return;
        }
        boolean visible = requestedVisible && lastWidth > 0 && lastHeight > 0;
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // Raised again each time it is shown, in case other views were added above it in the
            // meantime.
            container.bringToFront();
        }
        Log.d(TAG, "updateVisibility visible=" + visible + " size=" + lastWidth + "x" + lastHeight);
    }

    /**
     * Initialise the internal ExoPlayer instance using the provided activity.
     */
    public void init(Activity activity) {
        if (activity == null) {
            return;
        }
        // Stored before registerInstance. Any earlier instance is destroyed through its own
        // activity, and this instance's setup needs its own activity set.
        this.activity = activity;
        registerInstance();
        ensurePlayer();
    }

    private void registerInstance() {
        synchronized (INSTANCE_LOCK) {
            // The old instance's teardown is posted to its own activity. If that instance has no
            // activity, its teardown does not run.
            if (activeInstance != null && activeInstance != this) {
                activeInstance.destroy();
            }
            activeInstance = this;
        }
    }

    /**
     * Tear down any attached media resources. Safe to call multiple times.
     */
    public void destroy() {
        // All teardown runs on the UI thread. If the activity is already null, for example before
        // init, nothing is torn down. Clearing the activity at the end makes later calls do
        // nothing.
        runOnUiThread(() -> {
            if (player != null) {
                player.release();
                player = null;
            }
            if (playerView != null) {
                playerView.setPlayer(null);
                playerView.removeCallbacks(progressUpdater);
            }
            if (container != null) {
                ViewGroup parent = (ViewGroup) container.getParent();
                if (parent != null) {
                    parent.removeView(container);
                }
            }
            container = null;
            playerView = null;
            activity = null;
            progressUpdaterRunning = false;
            lastKnownDurationMs = C.TIME_UNSET;
            lastKnownPositionMs = C.TIME_UNSET;
            // Clears the slot only if it still points here, so an instance registered in the
            // meantime stays active.
            synchronized (INSTANCE_LOCK) {
                if (activeInstance == this) {
                    activeInstance = null;
                }
            }
        });
    }

    public void setVisible(boolean visible) {
        requestedVisible = visible;
        runOnUiThread(this::updateVisibility);
    }

    public void setLayout(int x, int y, int width, int height) {
        // Negative values are clamped to 0 and stored before posting. For example, setLayout(-10,
        // 20, 640, -1) gives margins 0 and 20 and a size of 640x0, which keeps the overlay hidden.
        lastWidth = Math.max(width, 0);
        lastHeight = Math.max(height, 0);
        runOnUiThread(() -> {
            if (playerView == null) {
                return;
            }
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) playerView.getLayoutParams();
            layoutParams.width = Math.max(width, 0);
            layoutParams.height = Math.max(height, 0);
            layoutParams.leftMargin = Math.max(x, 0);
            layoutParams.topMargin = Math.max(y, 0);
            playerView.setLayoutParams(layoutParams);
            updateVisibility();
            Log.d(TAG, "setLayout left=" + x + " top=" + y + " width=" + width + " height=" + height);
        });
    }

    public void setSource(String source) {
        // A null or empty source releases the player completely instead of just stopping it. The
        // next non-empty source builds a new player through ensurePlayer. Exceptions from clearing
        // or releasing are ignored so the rest of the cleanup still runs.
        if (source == null || source.isEmpty()) {
            runOnUiThread(() -> {
                if (player != null) {
                    try {
                        player.clearMediaItems();
                    } catch (RuntimeException ignored) {
                    }
                    try {
                        player.release();
                    } catch (RuntimeException ignored) {
                    }
                    player = null;
                    if (playerView != null) {
                        playerView.setPlayer(null);
                    }
                }
                lastKnownPositionMs = C.TIME_UNSET;
                lastKnownDurationMs = C.TIME_UNSET;
                stopProgressUpdater();
                updateVisibility();
            });
            return;
        }
        // From another thread, the setup and the code below are queued in order on the UI thread,
        // so the player exists when the second one runs. On the UI thread both run inline. If
        // there is no content view, no player is built and the source is not set.
        ensurePlayer();
        runOnUiThread(() -> {
            if (player == null) {
                return;
            }
            Uri uri = buildUri(source);
            if (source.startsWith("rtsp://")) {
                // For RTSP streams, use RtspMediaSource with TCP transport
                MediaItem mediaItem = MediaItem.fromUri(uri);
                RtspMediaSource.Factory factory = new RtspMediaSource.Factory()
                        .setForceUseRtpTcp(true);
                player.setMediaSource(factory.createMediaSource(mediaItem));
            } else {
                player.setMediaItem(MediaItem.fromUri(uri));
            }
            player.prepare();
            // Cleared so the getters report unknown until the poller reads the new source.
            lastKnownPositionMs = C.TIME_UNSET;
            lastKnownDurationMs = C.TIME_UNSET;
            startProgressUpdater();
        });
    }

    private Uri buildUri(String source) {
        if (source == null) {
            return null;
        }
        if (source.startsWith("http://") || source.startsWith("https://") || source.startsWith("rtsp://") || source.startsWith("rtmp://")) {
            return Uri.parse(source);
        }
        File file = new File(source);
        if (file.exists()) {
            return Uri.fromFile(file);
        }
        return Uri.parse(source);
    }

    public void play() {
        runOnUiThread(() -> {
            if (player != null) {
                player.play();
            }
        });
    }

    public void pause() {
        runOnUiThread(() -> {
            if (player != null) {
                player.pause();
            }
        });
    }

    public void stop() {
        runOnUiThread(() -> {
            if (player != null) {
                // Pauses and rewinds instead of stopping the player, so the source stays prepared.
                // The cached position is set to 0 even when there is no player.
                player.pause();
                player.seekTo(0);
            }
            lastKnownPositionMs = 0L;
        });
    }

    public void seekTo(long positionMs) {
        runOnUiThread(() -> {
            if (player != null) {
                // Negative targets clamp to 0. The cache is updated at once, so getCurrentPosition
                // shows the new position before the next poll.
                long target = Math.max(0L, positionMs);
                player.seekTo(target);
                lastKnownPositionMs = target;
            }
        });
    }

    public long getDuration() {
        // TIME_UNSET is passed through unchanged, and any other negative value is reported as 0.
        return lastKnownDurationMs == C.TIME_UNSET ? C.TIME_UNSET : Math.max(lastKnownDurationMs, 0L);
    }

    public long getCurrentPosition() {
        return lastKnownPositionMs == C.TIME_UNSET ? C.TIME_UNSET : Math.max(lastKnownPositionMs, 0L);
    }

    public void setVolume(float newVolume) {
        // Stored even before init, and applied when a player is built.
        volume = newVolume;
        runOnUiThread(this::applyVolume);
    }

    public void setMuted(boolean muteState) {
        muted = muteState;
        runOnUiThread(this::applyVolume);
    }

    public void setPlayback(float speed, boolean keepPitch) {
        // Both values are stored, and clamping happens only when they are applied to the player.
        playbackSpeed = speed;
        preservePitch = keepPitch;
        runOnUiThread(this::applyPlaybackParameters);
    }
}
