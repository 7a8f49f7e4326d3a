/*
 * Stand-in for wseemann.media.FFmpegMediaPlayer (a native FFmpeg player, with the app's additions
 * getIcyMetadata/startRecording/stopRecording/isRecording), which is not served and can't run on the
 * JVM. It does a player's work except audio output: it reads the source (http(s) with ICY metadata,
 * file:// or a plain path, a file descriptor) on a worker thread, reports buffering and prepared,
 * the stream title (METADATA_UPDATE info event), errors followed by completion (as
 * android.media.MediaPlayer does when onError returns false), and completion at the end of the
 * source. Recording writes the received audio bytes to a file. Callbacks run on the main thread.
 */
package wseemann.media;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegMediaPlayer {
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    public interface OnPreparedListener {
        void onPrepared(FFmpegMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(FFmpegMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(FFmpegMediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(FFmpegMediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(FFmpegMediaPlayer mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(FFmpegMediaPlayer mp);
    }

    /** Bytes buffered before the source counts as prepared; byte rate of a file (128 kbit/s). */
    private static final int BUFFER_BYTES = 16 * 1024;
    private static final int FILE_BYTE_RATE = 16000;
    private static final int TIMEOUT = 15000;
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);
    private static int sNextSessionId = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Object mLock = new Object();
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;

    /** Bumped by reset/release: a worker or callback of an older source stops or is dropped. */
    private volatile int mGeneration;
    private String mPath;
    private FileDescriptor mFd;
    private long mOffset;
    private long mLength = -1;
    private volatile InputStream mInput;
    private volatile boolean mPlaying;
    private long mPositionMs;
    private long mStartedAt;
    private volatile int mDurationMs;
    private volatile String mIcyMetadata;
    private volatile String mExtension = ".mp3";
    private OutputStream mRecording;
    private int mAudioSessionId = sNextSessionId++;

    public FFmpegMediaPlayer() {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setDataSource(String path) {
        if (path == null) {
            throw new IllegalArgumentException("no path");
        }
        mPath = path;
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) {
        mFd = fd;
        mOffset = offset;
        mLength = length;
    }

    public void prepareAsync() {
        if (mPath == null && mFd == null) {
            throw new IllegalStateException("no data source");
        }
        final int generation = mGeneration;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                read(generation);
            }
        }, "FFmpegMediaPlayer");
        thread.setDaemon(true);
        thread.start();
    }

    private void read(final int generation) {
        HttpURLConnection connection = null;
        try {
            InputStream in;
            int metaInt = 0;
            long length;
            String lower = mPath == null ? "" : mPath.toLowerCase(Locale.US);
            if (mFd != null) {
                in = new FileInputStream(mFd);
                skipFully(in, mOffset);
                length = mLength;
            } else if (lower.startsWith("http://") || lower.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(mPath).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestProperty("Icy-MetaData", "1");
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.US);
                mExtension = type.contains("aac") ? ".aac" : type.contains("ogg") ? ".ogg" : ".mp3";
                length = connection.getContentLength();
                in = connection.getInputStream();
            } else if (lower.startsWith("file://") || lower.startsWith("/")) {
                File file = new File(lower.startsWith("file://") ? mPath.substring(7) : mPath);
                in = new FileInputStream(file);
                length = file.length();
            } else {
                post(generation, new Runnable() {
                    @Override
                    public void run() {
                        error(MEDIA_ERROR_UNSUPPORTED);
                    }
                });
                return;
            }
            mInput = in;
            if (generation != mGeneration) {
                in.close();
                return;
            }
            boolean live = length < 0;
            if (!live) {
                // In this stub the duration is worked out from the byte length at a fixed 128
                // kbit/s, while the library takes it from the media itself. A 1,600,000-byte file
                // therefore shows 100000 ms here, whatever its real bitrate.
                mDurationMs = (int) (length * 1000 / FILE_BYTE_RATE);
            }

            byte[] buf = new byte[live ? 8192 : FILE_BYTE_RATE / 10];
            long total = 0;
            int untilMeta = metaInt;
            boolean prepared = false;
            while (generation == mGeneration && (length < 0 || total < length)) {
                int want = metaInt > 0 ? Math.min(buf.length, untilMeta) : buf.length;
                if (length >= 0) {
                    want = (int) Math.min(want, length - total);
                }
                int n = in.read(buf, 0, want);
                if (n < 0) {
                    break;
                }
                total += n;
                synchronized (mLock) {
                    if (mRecording != null) {
                        mRecording.write(buf, 0, n);
                    }
                }
                if (!prepared) {
                    final int percent = (int) Math.min(100, total * 100 / BUFFER_BYTES);
                    prepared = percent == 100;
                    post(generation, new Runnable() {
                        @Override
                        public void run() {
                            if (mOnBufferingUpdateListener != null) {
                                mOnBufferingUpdateListener.onBufferingUpdate(FFmpegMediaPlayer.this, percent);
                            }
                            if (percent == 100 && mOnPreparedListener != null) {
                                mOnPreparedListener.onPrepared(FFmpegMediaPlayer.this);
                            }
                        }
                    });
                } else if (!live) {
                    // A file is consumed at its playing rate, and only while playing.
                    while (!mPlaying && generation == mGeneration) {
                        Thread.sleep(20);
                    }
                    Thread.sleep(100);
                }
                if (metaInt > 0 && (untilMeta -= n) == 0) {
                    untilMeta = metaInt;
                    int size = in.read() * 16;
                    if (size < 0) {
                        break;
                    }
                    byte[] meta = new byte[size];
                    readFully(in, meta);
                    Matcher m = STREAM_TITLE.matcher(new String(meta, StandardCharsets.UTF_8));
                    if (m.find() && !m.group(1).equals(mIcyMetadata)) {
                        final String title = m.group(1);
                        post(generation, new Runnable() {
                            @Override
                            public void run() {
                                mIcyMetadata = title;
                                if (mOnInfoListener != null) {
                                    mOnInfoListener.onInfo(FFmpegMediaPlayer.this, MEDIA_INFO_METADATA_UPDATE, 0);
                                }
                            }
                        });
                        mIcyMetadata = title;
                    }
                }
            }
            final boolean wasPrepared = prepared;
            post(generation, new Runnable() {
                @Override
                public void run() {
                    if (!wasPrepared && mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(FFmpegMediaPlayer.this);
                    }
                    mPlaying = false;
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(FFmpegMediaPlayer.this);
                    }
                }
            });
        } catch (final Exception e) {
            post(generation, new Runnable() {
                @Override
                public void run() {
                    error(MEDIA_ERROR_IO);
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void error(int extra) {
        mPlaying = false;
        boolean handled = mOnErrorListener != null && mOnErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, extra);
        if (!handled && mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    private void post(final int generation, final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation == mGeneration) {
                    runnable.run();
                }
            }
        });
    }

    private static void readFully(InputStream in, byte[] out) throws IOException {
        for (int done = 0, n; done < out.length; done += n) {
            if ((n = in.read(out, done, out.length - done)) < 0) {
                throw new IOException("end of stream in metadata");
            }
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                throw new IOException("cannot skip");
            }
            count -= n;
        }
    }

    public void start() {
        if (!mPlaying) {
            mStartedAt = System.currentTimeMillis();
            mPlaying = true;
        }
    }

    public void pause() {
        if (mPlaying) {
            mPositionMs = getCurrentPosition();
            mPlaying = false;
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public int getCurrentPosition() {
        return (int) (mPositionMs + (mPlaying ? System.currentTimeMillis() - mStartedAt : 0));
    }

    /** 0 for a live stream. */
    public int getDuration() {
        return mDurationMs;
    }

    /**
     * Only the position clock moves here, and reading goes on from where it was. The library seeks
     * within the media.
     */
    public void seekTo(int msec) {
        mPositionMs = msec;
        mStartedAt = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSeekCompleteListener != null) {
                    mOnSeekCompleteListener.onSeekComplete(FFmpegMediaPlayer.this);
                }
            }
        });
    }

    /**
     * Both volume arguments are ignored in this stub, while the library applies them to its
     * output.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        // No audio output is rebuilt here.
    }

    public int getAudioSessionId() {
        return mAudioSessionId;
    }

    public void setAudioSessionId(int sessionId) {
        mAudioSessionId = sessionId;
    }

    public String getIcyMetadata() {
        return mIcyMetadata;
    }

    /**
     * Writes the received audio from now on to {external storage}/folder/name (+ extension) and
     * returns the file's full path, or null when it can't be created.
     */
    public String startRecording(String folder, String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name + mExtension);
        synchronized (mLock) {
            stopRecording();
            try {
                mRecording = new FileOutputStream(file);
            } catch (IOException e) {
                return null;
            }
        }
        return file.getAbsolutePath();
    }

    public void stopRecording() {
        synchronized (mLock) {
            if (mRecording != null) {
                try {
                    mRecording.close();
                } catch (IOException e) {
                    // the file keeps what was written
                }
                mRecording = null;
            }
        }
    }

    public boolean isRecording() {
        return mRecording != null;
    }

    public void reset() {
        mGeneration++;
        stopRecording();
        InputStream in = mInput;
        mInput = null;
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // already closed
            }
        }
        mPath = null;
        mFd = null;
        mLength = -1;
        mPlaying = false;
        mPositionMs = 0;
        mDurationMs = 0;
        mIcyMetadata = null;
    }

    /**
     * Here this only resets, so the player stays usable. On Android a released player frees its
     * resources, and further calls on it are invalid.
     */
    public void release() {
        reset();
    }
}
