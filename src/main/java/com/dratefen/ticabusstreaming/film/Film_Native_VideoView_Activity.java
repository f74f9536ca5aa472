/*
 * Plays either a film or an advert full screen through the ExoPlayer-based DemoPlayer, picking a
 * renderer builder from the content type. For .mpd URLs it builds an authenticated ms3 URI and
 * routes it through a local PlaylistProxy that carries the chosen audio language and WebVTT
 * subtitle file. onCreate rewrites the incoming URL. onResume or onStart, depending on SDK level,
 * calls onShown, which runs initializeExoPlayer and then preparePlayer; onPause or onStop calls
 * onHidden, which saves the position and releases the player. Fields such as posSeek, audio,
 * subtitles and contentUri2 are shared between the track menus and preparePlayer, so a language
 * switch rebuilds the player at the same position. Timers send statistics each minute, show
 * banners periodically and store the last position per film in a serialized map that a resume
 * dialog offers back on the next start.
 */
package com.dratefen.ticabusstreaming.film;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dratefen.ticabusstreaming.MainActivity;
import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.film.player.DashRendererBuilder;
import com.dratefen.ticabusstreaming.film.player.DemoPlayer;
import com.dratefen.ticabusstreaming.film.player.ExtractorRendererBuilder;
import com.dratefen.ticabusstreaming.film.player.HlsRendererBuilder;
import com.dratefen.ticabusstreaming.film.player.SmoothStreamingRendererBuilder;
import com.dratefen.ticabusstreaming.helpers.AESUtil;
import com.dratefen.ticabusstreaming.helpers.Base64;
import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.ServerInfoReceiver;
import com.dratefen.ticabusstreaming.helpers.Statistics;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.music.service.AudioController;
import com.dratefen.ticabusstreaming.widgets.AcceptFragmentDialog;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.metadata.id3.GeobFrame;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.PrivFrame;
import com.google.android.exoplayer.metadata.id3.TxxxFrame;
import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.Util;
import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.Runtime;
import com.intertrust.wasabi.media.PlaylistProxy;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.spec.SecretKeySpec;

/**
 * The activity is its own listener for the player, the video surface, the audio capabilities
 * receiver and the server-info broadcaster. Most of its state is read and written on the main
 * thread; only the statistics timer task reads fields from a background thread.
 */
public class Film_Native_VideoView_Activity extends FragmentActivity implements
        ServerInfoReceiver.IServerInfoReceiverListener, SurfaceHolder.Callback, View.OnClickListener,
        DemoPlayer.Listener, DemoPlayer.CaptionListener, DemoPlayer.Id3MetadataListener,
        AudioCapabilitiesReceiver.Listener {
    // Activity extras
    public static final String EXTRA_PARAM_KEY = "URL";
    /**
     * Film name used as the key into the saved-positions map and as the title in every statistics
     * record.
     */
    public static final String EXTRA_PARAM_FILENAME = "FILENAME";
    /**
     * Any non-empty value marks the launch as an advert: fullMovie becomes false, so no resume
     * prompt, no banner timer, no position saving and no questionnaire.
     */
    public static final String EXTRA_PARAM_SHOW_AD = "EXTRA_PARAM_SHOW_AD";
    public static final String DRM_LICENSE_URL = "drm_license_url";
    /**
     * These four keys are read in initializeExoPlayer. An explicit content type overrides the type
     * inferred from the URI, and the "type" extra supplies a file extension for that inference.
     */
    private static final String PROVIDER_EXTRA = "provider";
    private static final String CONTENT_TYPE_EXTRA = "content_type";
    private static final String CONTENT_ID_EXTRA = "content_id";
    private static final String CONTENT_EXT_EXTRA = "type";
    // Internal messages
    private static final String TAG = "Film_Native_VideoV_Act";
    /**
     * Message codes handled by mMessageHandler: one shows a banner, the other rebuilds the player.
     */
    private static final int BANNER_SHOW = 1;
    private static final int RESET_PLAYER = 3;
    // Menu grouping constants.
    private static final int ID_OFFSET = 2;
    private static final int MENU_GROUP_TRACKS = 1;
    /**
     * Milliseconds the overlay controls stay visible before mFadeOut hides them.
     */
    private static final int sDefaultTimeout = 4200;
    @SuppressLint("StaticFieldLeak")
    private static TextView textSeekBar;
    /**
     * Becomes true on the first READY state; saveCurrentPosition requires it, and resumePosition
     * only prompts while it is still false.
     */
    private boolean mVideoLoaded = false;
    /**
     * Index of the next banner to request. It cycles 1..banner_count after each banner hides, so
     * after 7 it returns to 1.
     */
    private int current_banner = 1;
    private int banner_count = 7;
    /**
     * Milliseconds a banner stays on screen, set in onResume from server settings or defaulted to
     * 10000.
     */
    private int banner_time;
    /**
     * Position in milliseconds that preparePlayer seeks a newly built player to. It is filled by
     * releasePlayer, the language switches and resumePosition.
     */
    private int posSeek = 0;
    /**
     * Saved position that the resume dialog seeks to when the user accepts it.
     */
    private int posSeekInicio = 0;
    /**
     * Set once the resume dialog has been shown, so later calls to resumePosition only restore the
     * position after the activity was hidden.
     */
    private boolean bolQuestion = false;
    private Context cont = this;
    // Путь к видео файлу
    private String sSecUrl;
    private String sFilmName;
    // Параметры для сохранения последней позиции для видео фильма
    private VideoPositions mVideoPositions;
    // Таймеры используемые для периодического отображения рекламы и для сохранения позиции
    private Timer mSaveCurrentVideoPositionTimer;
    private Timer mShowAdvertisingTimer;
    private Timer mVideoStatsTimer;
    /**
     * Selects the resume dialog's cancel behaviour: 0 and 1 reinitialize and go full screen, 2
     * shows an error toast and closes, and other values do nothing.
     */
    private int mMediaPlayerError = 0;
    // Variable to store actual value of the subtitle file
    private String audio = "1";
    private String subtitles = "1";
    /**
     * Set after a DASH player is rebuilt for a subtitle or audio change, so that the next READY
     * state selects track 0. onStateChanged clears them again.
     */
    private boolean boolSubtitles = false;
    private boolean boolAudio = false;
    /**
     * Base URL for subtitle files, derived from sSecUrl in getProxyUri and reused by setSubtitle
     * and setAudio.
     */
    private String subtitlesDir;
    /**
     * Whether DASH subtitles are considered on; it decides which entry the text menu marks as
     * checked.
     */
    private boolean hasSubtitles = false;
    // Интерфейс для вывода баннера
    private ImageView mBanner;
    private SharedPreferences settings;
    // Корневой layout, используется для полноэкранного режима
    private View mRootView;
    private View debugRootView;
    // Активити было скрыто, позицию нужно восстановить
    private boolean hidden = false;
    // true, если воспроизводится фильм, а не реклама
    private boolean fullMovie;
    /**
     * Accepting the questionnaire clears the global flag so the prompt is not repeated, opens the
     * questionnaire screen and closes the player. Declining only closes the player.
     */
    private AcceptFragmentDialog.AcceptDialogInterface mOnQuestionnaireDialogListener = new AcceptFragmentDialog.AcceptDialogInterface() {
        @Override
        public void onDialogAccept() {
            Constant.showQuestionnaire = false;
            Intent intent = new Intent(getApplicationContext(), Film_Questionnaire_Activity.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void onDialogCancel() {
            finish();
        }
    };
    /**
     * Cumulative count of transitions into the buffering state. It is never reset, so every
     * minute's report carries the running total for this activity instance.
     */
    private Integer iUnderflow = 0;
    @SuppressLint("HandlerLeak")
    private Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "handleMessage");
            switch (msg.what) {
                case BANNER_SHOW:
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
                    // Clearing the image first keeps the previous banner from flashing while the
                    // next one downloads.
                    mBanner.setImageBitmap(null); // вытащить предыдущие данные
                    mBanner.setVisibility(View.VISIBLE);
                    mBanner.startAnimation(animation);

                    // The banner id is appended to the server address. Skipping the memory cache
                    // makes each showing fetch the image again.
                    Utils.getPicasso(Film_Native_VideoView_Activity.this)
                            .load(Utils.getServer(Constant.PREFS_SERVER_ADDRESS, Film_Native_VideoView_Activity.this) + "/app/get_banner.php?id=" + current_banner)
                            .skipMemoryCache()
                            .into(mBanner);

                    // Hides the banner after banner_time and advances the index, wrapping from
                    // banner_count back to 1, so the next timer tick shows the following banner.
                    mMessageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
                            mBanner.startAnimation(animation);
                            mBanner.setVisibility(View.GONE);
                            if (current_banner == banner_count) {
                                current_banner = 1;
                            } else {
                                current_banner++;
                            }
                        }
                    }, banner_time);
                    break;
                // Rebuilds the playback URI and reattaches or starts the player through
                // initializeExoPlayer.
                case RESET_PLAYER:
                    if (!sSecUrl.contains(".mpd")) {
                        initializeExoPlayer();
                    } else {
                        initializeExoPlayer();
                    }
                    break;
            }
        }
    };
    // ExoPlayer
    private Handler mainHandler;
    private EventLogger eventLogger;
    private MediaController mediaController;
    private View shutterView;
    private AspectRatioFrameLayout videoFrame;
    private SurfaceView surfaceView;
    private SeekBar seekBar;
    /**
     * Null whenever no player exists, for example between releasePlayer and the next
     * preparePlayer; most callers check it first.
     */
    private DemoPlayer player;
    private View mProgress;
    /**
     * True for a newly built player or after an error, so the next preparePlayer call runs prepare
     * again.
     */
    private boolean playerNeedsPrepare;
    private long playerPosition;
    private String contentId;
    private int contentType;
    private String provider;
    /**
     * contentUri is the URI actually played, which may be a proxy URL. contentUri2 keeps the ms3
     * URI from before proxying, so each language change proxies the original again rather than a
     * previous proxy URL.
     */
    private Uri contentUri;
    private Uri contentUri2;
    /**
     * The proxy currently serving playback. Each language change replaces it, and the old one is
     * stopped only after the player using it has been released.
     */
    private PlaylistProxy playerProxy;
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    private View returnView;
    /**
     * While false, onHidden releases the player; when true, it only marks the player as
     * backgrounded.
     */
    private boolean enableBackgroundAudio;
    /**
     * Hides the overlay controls. showDebugRootView posts it with a delay, and each new post
     * replaces the pending one.
     */
    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            debugRootView.setVisibility(View.GONE);
            returnView.setVisibility(View.GONE);
        }
    };
    /**
     * Accepting seeks the running full-movie player to the saved position; it is already playing
     * from posSeek at this point because resumePosition runs just before preparePlayer.
     */
    private AcceptFragmentDialog.AcceptDialogInterface mResumeDialogListener = new AcceptFragmentDialog.AcceptDialogInterface() {
        @Override
        public void onDialogAccept() {
            HashMap<String, String> postParam = new HashMap<>();
            postParam.put("Authorization", Utils.getAuth(cont));

            try {
                if (fullMovie) {
                    player.seekTo(posSeekInicio);
                }
            } catch (Exception e) {
                Log.e(TAG, "fullScreen " + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void onDialogCancel() {
            HashMap<String, String> postParam = new HashMap<>();
            postParam.put("Authorization", Utils.getAuth(cont));
            switch (mMediaPlayerError) {
                case 0:
                    initializeExoPlayer();
                    fullScreen();
                    break;
                case 1:
                    initializeExoPlayer();
                    fullScreen();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), "Play error", Toast.LENGTH_LONG).show();
                    finish();
                    break;
                default:
                    break;
            }
        }

    };
    private boolean mPaused = false;

    /**
     * Must run after setContentView, because every view lookup here depends on the inflated
     * layout. It also loads the saved positions file and registers the audio capabilities
     * receiver, which onDestroy unregisters.
     */
    private void initializeVariables() {
        mRootView = findViewById(R.id.root);
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A touch down toggles the overlay and a touch up is reported as a click.
                // Returning true consumes every touch on the root view.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleControlsVisibility();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                return true;
            }
        });
        mRootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Back, escape and menu return false so the activity handles them normally; every
                // other key goes to the media controller.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
                        || keyCode == KeyEvent.KEYCODE_MENU) {
                    return false;
                }
                return mediaController.dispatchKeyEvent(event);
            }
        });

        shutterView = findViewById(R.id.shutter);
        debugRootView = findViewById(R.id.controls_root);
        returnView = findViewById(R.id.returnbutton);

        videoFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        // Registering the callback lets surfaceCreated and surfaceDestroyed attach and detach the
        // player's output.
        surfaceView.getHolder().addCallback(this);
        // This subclass adds fast-forward and rewind key handling on top of the platform
        // controller.
        mediaController = new KeyCompatibleMediaController(this);
        mediaController.setAnchorView(mRootView);
        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        textSeekBar = (TextView) findViewById(R.id.textSeekBar);
        mVideoLoaded = false;
        // Загрузить все неоходимые обьекты
        mVideoPositions = new VideoPositions();
        // Reads the persisted film-to-position map now, so get and put do not need to load it
        // lazily later.
        mVideoPositions.Load();

        mBanner = (ImageView) findViewById(R.id.banner);
        mRootView.setOnClickListener(this);

        contentId = "";
        playerPosition = 0;
        // The receiver calls onAudioCapabilitiesChanged, which rebuilds the player for new audio
        // output capabilities.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(this, this);
        audioCapabilitiesReceiver.register();
        mProgress = findViewById(R.id.video_progress);

        settings = getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);

        bolQuestion = false;
    }

    /**
     * Reads the launch extras and normalises sSecUrl. Player creation is deferred to onShown,
     * which runs from onStart or onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);
        initializeVariables();

        Bundle extras = getIntent().getExtras();
        // Missing or empty EXTRA_PARAM_SHOW_AD means a full movie.
        fullMovie = TextUtils.isEmpty(extras.getString(EXTRA_PARAM_SHOW_AD));
        sFilmName = extras.getString(EXTRA_PARAM_FILENAME);
        sSecUrl = extras.getString(EXTRA_PARAM_KEY);

        // .mpd URLs pass through untouched; initializeExoPlayer builds their playback URI
        // separately.
        if (sSecUrl == null || !sSecUrl.contains(".mpd")) {
            // Если sSecUrl пустой, то видеофильм вызвали не со своего активити
            if (sSecUrl == null) {
                // Активити вызывается при нажатии на гиперсвязь, если это так, делаем преобразование
                Intent intent = getIntent();
                Uri data = intent.getData();
                String scheme = data.getScheme();
                if (scheme.equals("vod.rtsp")) {
                    sSecUrl = data.toString();
                    sSecUrl = sSecUrl.replace("vod.rtsp", "rtsp");
                } else {
                    Log.e(TAG, "Unknown scheme " + scheme);
                    sSecUrl = "";
                }
            }

            //Если версия embox большая, чем 0, то sSecUrl должен преобразоваться по новому типу
            String stringVersion = Utils.getServer(Constant.PREFS_VERSION, getApplicationContext());
            // A non-numeric or missing server version leaves 0, which skips the rewrite below.
            int nVersion = 0;
            try {
                nVersion = Integer.parseInt(stringVersion);
            } catch (Exception e) {
            }
            if (nVersion > 0) {
                int offset = sSecUrl.indexOf("/vod/movies/");
                if (offset > 0) {
                    String DataV = sSecUrl.substring(offset);
                    sSecUrl = sSecUrl.substring(0, offset);
                    sSecUrl = sSecUrl + "/video/video.php?file=" + DataV;
                }
            }
            // The final non-DASH URL goes through Utils.AuthInUrl before initializeExoPlayer plays
            // it.
            sSecUrl = Utils.AuthInUrl(sSecUrl, this);
        }
    }

    /**
     * An explicit extension becomes ".ext", otherwise the URI's last path segment is used, and
     * ExoPlayer's helper maps that name to a type. For example, extension "m3u8" gives ".m3u8".
     */
    private static int inferContentType(Uri fileUri, String fileExtension) {
        String lastPathSegment = !TextUtils.isEmpty(fileExtension) ? "." + fileExtension
                : fileUri.getLastPathSegment();
        return Util.inferContentType(lastPathSegment);
    }

    /**
     * The slider position p becomes a volume of p / 100, so 45 sends 0.45f to the player. With no
     * player yet, only the label changes. The label starts at 100% and the slider is set to match.
     */
    @SuppressLint("SetTextI18n")
    private void initializeSeekBar() {
        textSeekBar.setText(getResources().getString(R.string.volume) + " 100%");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                String progressValue = String.valueOf(progress);
                if (progress < 100) {
                    textSeekBar.setText(getResources().getString(R.string.volume) + " " + progressValue + "%");
                } else {
                    textSeekBar.setText(getResources().getString(R.string.volume) + " " + progressValue + "%");
                }

                float fVolume = ((float) progress / 100.0f);
                if (player != null) {
                    player.sendMessage(DemoPlayer.MSG_SET_VOLUME, fVolume);
                }

            }
        });

        seekBar.setProgress(100);
    }

    /**
     * Initializes the DRM runtime and starts a new PlaylistProxy that serves the DASH content with
     * Spanish audio and subtitle file "1". It returns the proxy URL, or null when the runtime or
     * proxy raises ErrorCodeException, in which case the caller reports a DRM error and closes.
     */
    private Uri getProxyUri(String url) {
        Uri retVal;
        try {
            // START - Wasabi runtime initialization
            Runtime.setProperty(Runtime.Property.ROOTED_OK, true);
            Runtime.initialize(this.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath());
            Runtime.setProperty(Runtime.Property.MS3_ACCEPT_SELF_SIGNED_CERTS, false);
            Runtime.setProperty(Runtime.Property.MS3_ACCEPT_HOSTNAME_MISMATCH, false);
            // Personalization runs only once per device store; a failure is logged and the proxy
            // is still attempted.
            if (!Runtime.isPersonalized()) {
                try {
                    Runtime.personalize();
                    Log.i("", "Wasabi personalization complete");
                } catch (ErrorCodeException ex) {
                    Log.e("", "Wasabi personalization failed: " + ex.getLocalizedMessage());
                }
            }
            // STOP - Wasabi runtime initialization

            // START - PlaylistProxy setup
            EnumSet<PlaylistProxy.Flags> flags = EnumSet.noneOf(PlaylistProxy.Flags.class);
            // An older proxy is stopped here only when no player is using it.
            if (playerProxy != null && player == null) {
                playerProxy.stop();
            }
            playerProxy = new PlaylistProxy(flags);
            playerProxy.start();
            PlaylistProxy.MediaSourceParams params = new PlaylistProxy.MediaSourceParams();
            params.sourceContentType = "application/dash+xml";
            params.language = "es";
            // The audio and subtitle selections reset to "1" because this proxy is built with
            // language "es" and subtitle file 1.
            audio = "1";
            String iplocal = "http://10.0.0.1";
            String tmpsSecUrl = iplocal + sSecUrl;
            String splittedSecUrl[] = tmpsSecUrl.split("/");
            subtitlesDir = splittedSecUrl[0] + "//" + splittedSecUrl[2] + "/" + splittedSecUrl[3] + "/" + splittedSecUrl[4] + "/" + splittedSecUrl[5];
            params.subtitleUrl = subtitlesDir + "/" + "1" + ".vtt";
            subtitles = "1";
            retVal = Uri.parse(playerProxy.makeUrl(url, PlaylistProxy.MediaSourceType.DASH, params));
        } catch (ErrorCodeException ex) {
            retVal = null;
            Log.e("", "playlist proxy error: " + ex.getLocalizedMessage());
        }
        return retVal;
    }

    /**
     * Low-profile mode dims the system bars. The fullscreen window flag is also set on SDK 20 and
     * later, and any failure is only logged.
     */
    private void fullScreen() {
        try {
            mRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            if (Build.VERSION.SDK_INT >= 20) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } catch (Exception e) {
            Log.e(TAG, "fullScreen " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Only logs the fields of each known ID3 frame type; other frames are logged by id alone.
     */
    @Override
    public void onId3Metadata(List<Id3Frame> id3Frames) {
        for (Id3Frame id3Frame : id3Frames) {
            if (id3Frame instanceof TxxxFrame) {
                TxxxFrame txxxFrame = (TxxxFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: description=%s, value=%s", txxxFrame.id, txxxFrame.description, txxxFrame.value));
            } else if (id3Frame instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: owner=%s", privFrame.id, privFrame.owner));
            } else if (id3Frame instanceof GeobFrame) {
                GeobFrame geobFrame = (GeobFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s", geobFrame.id, geobFrame.mimeType, geobFrame.filename, geobFrame.description));
            } else {
                Log.i(TAG, String.format("ID3 TimedMetadata %s", id3Frame.id));
            }
        }
    }

    /**
     * The position goes into both playerPosition and posSeek before release, so the next
     * preparePlayer resumes there. saveCurrentPosition needs the live player, so it has to run
     * before release. With no player, this does nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            playerPosition = player.getCurrentPosition();
            posSeek = (int) playerPosition;
            saveCurrentPosition();
            player.release();
            player = null;
            eventLogger.endSession();
            eventLogger = null;
        }
    }

    /**
     * STATE_ENDED shows the controls and then runs the end-of-movie flow. Every state change ends
     * by refreshing the button visibilities.
     */
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == ExoPlayer.STATE_ENDED) {
            showControls();
        }
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                // Each entry into buffering counts as one underflow in the per-minute statistics.
                iUnderflow++;
                mProgress.setVisibility(View.VISIBLE);
                Log.i(TAG, "onStateChanged -> buffering");
                break;
            case ExoPlayer.STATE_ENDED:
                Log.i(TAG, "onStateChanged -> ended");
                onMovieEnded();
                break;
            case ExoPlayer.STATE_IDLE:
                Log.i(TAG, "onStateChanged -> idle");
                break;
            case ExoPlayer.STATE_PREPARING:
                Log.i(TAG, "onStateChanged -> preparing");
                break;
            case ExoPlayer.STATE_READY:
                mProgress.setVisibility(View.GONE);
                // Играть видео можно
                mVideoLoaded = true;
                Log.i(TAG, "onStateChanged -> ready");

                // Resume subtitles option
                if (sSecUrl.contains(".mpd")) {
                    if (boolSubtitles == true) {
                        boolSubtitles = false;
                        player.setSelectedTrack(DemoPlayer.TYPE_TEXT, 0);
                    }
                    if (boolAudio == true) {
                        boolAudio = false;
                        player.setSelectedTrack(DemoPlayer.TYPE_AUDIO, 0);
                        player.setSelectedTrack(DemoPlayer.TYPE_TEXT, 0);
                    }

                }

                break;
            default:
                break;
        }
        updateButtonVisibilities();
    }

    /**
     * The player is rebuilt with its previous play and backgrounded states. The position carries
     * over because releasePlayer stores it in posSeek.
     */
    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        Log.i(TAG, "onAudioCapabilitiesChanged");
        if (player == null) {
            return;
        }
        boolean backgrounded = player.getBackgrounded();
        boolean playWhenReady = player.getPlayWhenReady();
        releasePlayer();
        preparePlayer(playWhenReady);
        player.setBackgrounded(backgrounded);
    }

    @Override
    // DemoPlayer.Listener implementation
    @SuppressLint("StringFormatInvalid")
    public void onError(Exception e) {
        String errorString = null;
        if (e instanceof UnsupportedDrmException) {
            // Special case DRM failures.
            UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
            // Below SDK 18 the platform has no DRM support, so the unsupported message is chosen
            // without looking at the reason.
            errorString = getString(Util.SDK_INT < 18 ? R.string.error_drm_not_supported
                    : unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                    ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown);
        } else if (e instanceof ExoPlaybackException
                && e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
            // Special case for decoder initialization failures.
            MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException =
                    (MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();
            if (decoderInitializationException.decoderName == null) {
                if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                    errorString = getString(R.string.error_querying_decoders);
                } else if (decoderInitializationException.secureDecoderRequired) {
                    errorString = getString(R.string.error_no_secure_decoder,
                            decoderInitializationException.mimeType);
                } else {
                    errorString = getString(R.string.error_no_decoder,
                            decoderInitializationException.mimeType);
                }
            } else {
                errorString = getString(R.string.error_instantiating_decoder,
                        decoderInitializationException.decoderName);
            }
        }
        if (errorString != null) {
            Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_LONG).show();
        }
        playerNeedsPrepare = true;
        updateButtonVisibilities();
    }

    /**
     * The shutter is hidden once a video size is known. The frame ratio is width times the pixel
     * aspect ratio divided by height; for example, 1440x1080 at 4/3 gives 1920/1080, about 1.78,
     * and a height of 0 falls back to 1.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        shutterView.setVisibility(View.GONE);
        videoFrame.setAspectRatio(
                height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
    }

    /**
     * The custom listener always returns false, so every pick falls through to onTrackItemClick.
     */
    public void showAudioPopup(View v) {
        Log.i(TAG, "Show audio popup ...");

        PopupMenu popup = new PopupMenu(this, v);
        configurePopupWithTracks(popup, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return false;
            }
        }, DemoPlayer.TYPE_AUDIO);
        popup.show();
    }

    public void showTextPopup(View v) {
        Log.i(TAG, "Show text popup ...");
        PopupMenu popup = new PopupMenu(this, v);
        configurePopupWithTracks(popup, null, DemoPlayer.TYPE_TEXT);
        popup.show();
    }

    /**
     * Leaves the popup empty when there is no player or no track of this type. A click goes to the
     * custom listener first and then to onTrackItemClick.
     */
    private void configurePopupWithTracks(PopupMenu popup,
                                          final PopupMenu.OnMenuItemClickListener customActionClickListener, final int trackType) {
        Log.i(TAG, "configurePopupWithTracks");
        if (player == null) {
            return;
        }
        int trackCount = player.getTrackCount(trackType);
        if (trackCount == 0) {
            return;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return (customActionClickListener != null && customActionClickListener.onMenuItemClick(item))
                        || onTrackItemClick(item, trackType);
            }
        });

        Menu menu = popup.getMenu();
        // ID_OFFSET ensures we avoid clashing with Menu.NONE (which equals 0)
        if (trackType != DemoPlayer.TYPE_AUDIO) {
            // Text menus get an "off" item with id 1. setSubtitle recognizes it by its title text.
            menu.add(MENU_GROUP_TRACKS, 1, Menu.NONE, R.string.off);
        }

        // For non-DASH content there is one item per real track, with id index + ID_OFFSET, and
        // the player's current choice is checked. A selected index of -1 maps to id 1, the "off"
        // item.
        if (!sSecUrl.contains(".mpd")) {
            for (int i = 0; i < trackCount; i++) {
                menu.add(MENU_GROUP_TRACKS, i + ID_OFFSET, Menu.NONE, buildTrackName(player.getTrackFormat(trackType, i)));
            }
            menu.setGroupCheckable(MENU_GROUP_TRACKS, true, true);
            menu.findItem(player.getSelectedTrack(trackType) + ID_OFFSET).setChecked(true);
        } else {
            menu.add(MENU_GROUP_TRACKS, 2, Menu.NONE, "1");
            menu.add(MENU_GROUP_TRACKS, 3, Menu.NONE, "2");
            menu.add(MENU_GROUP_TRACKS, 4, Menu.NONE, "3");
            menu.setGroupCheckable(MENU_GROUP_TRACKS, true, true);

            switch (trackType) {
                case DemoPlayer.TYPE_TEXT:
                    if (hasSubtitles == false) {
                        menu.findItem(1).setChecked(true);
                    } else {
                        if (subtitles.compareTo("1") == 0) {
                            menu.findItem(2).setChecked(true);
                        } else if (subtitles.compareTo("2") == 0) {
                            menu.findItem(3).setChecked(true);
                        } else if (subtitles.compareTo("3") == 0) {
                            menu.findItem(4).setChecked(true);
                        } else {
                            menu.findItem(1).setChecked(true);
                        }
                    }
                    break;
                case DemoPlayer.TYPE_AUDIO:
                    if (audio.compareTo("1") == 0) {
                        menu.findItem(2).setChecked(true);
                    } else if (audio.compareTo("2") == 0) {
                        menu.findItem(3).setChecked(true);
                    } else if (audio.compareTo("3") == 0) {
                        menu.findItem(4).setChecked(true);
                    } else {
                        menu.findItem(player.getSelectedTrack(trackType) + ID_OFFSET).setChecked(true);
                    }
                    break;
                default:
                    menu.findItem(player.getSelectedTrack(trackType) + ID_OFFSET).setChecked(true);
                    break;
            }
        }
    }

    /**
     * An adaptive format is named "auto". Video joins resolution, bitrate and track id; for
     * example, 1280x720 at 2500000 bit/s with id v1 gives "1280x720, 2.50Mbit,  (v1)". Audio and
     * text use the language, and an empty result becomes "unknown".
     */
    private static String buildTrackName(MediaFormat format) {
        Log.i(TAG, "buildTrackName");
        String trackName;
        if (format.adaptive) {
            trackName = "auto";
        } else {
            if (MimeTypes.isVideo(format.mimeType)) {
                trackName = joinWithSeparator(
                        joinWithSeparator(buildResolutionString(format), buildBitrateString(format)),
                        buildTrackIdString(format));
            } else if (MimeTypes.isAudio(format.mimeType)) {
                trackName = buildLanguageString(format);
            } else {
                trackName = buildLanguageString(format);
            }
        }
        return trackName.length() == 0 ? "unknown" : trackName;
    }

    private static String buildResolutionString(MediaFormat format) {
        return format.width == MediaFormat.NO_VALUE || format.height == MediaFormat.NO_VALUE
                ? "" : format.width + "x" + format.height;
    }

    private static String buildLanguageString(MediaFormat format) {
        // "und" is the ISO 639 code for an undetermined language, so it is treated as no language.
        return TextUtils.isEmpty(format.language) || "und".equals(format.language) ? ""
                : format.language;
    }

    private static String buildBitrateString(MediaFormat format) {
        // Bits per second become megabits with two decimals. Locale.US keeps the decimal point
        // regardless of device locale.
        return format.bitrate == MediaFormat.NO_VALUE ? ""
                : String.format(Locale.US, "%.2fMbit", format.bitrate / 1000000f);
    }

    private static String joinWithSeparator(String first, String second) {
        // An empty side is dropped, so joining "" and "b" gives "b", and only two non-empty parts
        // get the ", " separator.
        return first.length() == 0 ? second : (second.length() == 0 ? first : first + ", " + second);
    }

    private static String buildTrackIdString(MediaFormat format) {
        return format.trackId == null ? "" : " (" + format.trackId + ")";
    }

    /**
     * Returns true when a storage permission request was issued. initializeExoPlayer then skips
     * resumePosition and preparePlayer for this call.
     */
    @TargetApi(23)
    private boolean maybeRequestPermission() {
        if (requiresPermission(contentUri)) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            return true;
        } else {
            return false;
        }
    }

    @TargetApi(23)
    private boolean requiresPermission(Uri uri) {
        // Only local file URIs on SDK 23 and later need the runtime storage permission, and only
        // while it is not yet granted.
        return Util.SDK_INT >= 23 && Util.isLocalFileUri(uri)
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * contentType is settled in initializeExoPlayer before this runs. Smooth Streaming and DASH
     * builders get DRM callbacks, and the DASH callback uses contentId and provider. Any other
     * value throws.
     */
    private DemoPlayer.RendererBuilder getRendererBuilder() {
        Log.i(TAG, "getRendererBuilder");
        String userAgent = Util.getUserAgent(this, "ExoPlayerDemo");
        switch (contentType) {
            case Util.TYPE_SS:
                return new SmoothStreamingRendererBuilder(this, userAgent, contentUri.toString(),
                        // Mediadrm
                        new SmoothStreamingTestMediaDrmCallback()
                );
            case Util.TYPE_DASH:
                return new DashRendererBuilder(this, userAgent, contentUri.toString(),
                        new WidevineTestMediaDrmCallback(contentId, provider));
            case Util.TYPE_HLS:
                return new HlsRendererBuilder(this, userAgent, contentUri.toString());
            case Util.TYPE_OTHER:
                return new ExtractorRendererBuilder(this, userAgent, contentUri);
            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If no player exists yet, preparePlayer attaches the surface when it builds one.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Blocks until the player stops rendering, so the surface is not used after it is
        // destroyed.
        if (player != null) {
            player.blockingClearSurface();
        }
    }

    /**
     * CaptioningManager exists only from API 19, so both caption helpers are called only behind
     * that SDK check.
     */
    @TargetApi(19)
    private float getUserCaptionFontScaleV19() {
        CaptioningManager captioningManager =
                (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
        return captioningManager.getFontScale();
    }

    @TargetApi(19)
    private CaptionStyleCompat getUserCaptionStyleV19() {
        CaptioningManager captioningManager =
                (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
        return CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
    }

    /**
     * On the first call, a full movie with a saved position that has not started yet gets a
     * one-time resume dialog, whose text may be overridden by a server message. On later calls
     * after hiding, posSeek is reloaded from the saved map. That branch expects an entry for the
     * film, because a null would fail when unboxed to int.
     */
    private void resumePosition() {
        if (bolQuestion == false) {
            Integer iSeek = mVideoPositions.get(sFilmName);
            if (fullMovie && iSeek != null && mVideoLoaded == false) {
                bolQuestion = true;
                posSeekInicio = mVideoPositions.get(sFilmName);
                AcceptFragmentDialog resumeDialog = new AcceptFragmentDialog();
                resumeDialog.setButtonListener(mResumeDialogListener);
                resumeDialog.setDialogTitle(getString(R.string.film_dialog_title));
                if (MainActivity.isMessage("film_dialog_text")) {
                    resumeDialog.setDialogText(MainActivity.getMessage("film_dialog_text"));
                } else {
                    resumeDialog.setDialogText(getString(R.string.film_dialog_text));
                }
                resumeDialog.setRightButtonTitle(getString(R.string.dialog_yes_text));
                resumeDialog.setLeftButtonTitle(getString(R.string.dialog_no_text));
                resumeDialog.show(getSupportFragmentManager(), "film_dialog");
            }
        } else { // Se restaura cuando se pulsa HOME y no salimos de la ultima posicion.
            if (hidden == true) {
                if (fullMovie) {
                    posSeek = mVideoPositions.get(sFilmName);
                    hidden = false;
                }
            }
        }
    }

    /**
     * A new player gets its listeners, seeks to posSeek before prepare, drives the media
     * controller and starts a fresh event-logging session. Prepare runs only when flagged. The
     * surface, play flag and full volume are applied on every call, so the volume slider's value
     * is not reapplied.
     */
    private void preparePlayer(boolean playWhenReady) {
        Log.i(TAG, "preparePlayer");
        mProgress.setVisibility(View.VISIBLE);
        if (player == null) {
            player = new DemoPlayer(getRendererBuilder());

            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            player.seekTo(posSeek);
            playerNeedsPrepare = true;
            mediaController.setMediaPlayer(player.getPlayerControl());
            mediaController.setEnabled(true);
            eventLogger = new EventLogger();
            eventLogger.startSession();
            player.addListener(eventLogger);
            player.setInfoListener(eventLogger);
            player.setInternalErrorListener(eventLogger);
        }
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
            updateButtonVisibilities();
        }
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(playWhenReady);
        player.sendMessage(DemoPlayer.MSG_SET_VOLUME, 1.0f);
    }

    /**
     * Progress is position divided by duration; for example, 5400000 of 6000000 ms gives 0.9,
     * which passes the 0.8 threshold and sends event "5" when the questionnaire is enabled. The
     * questionnaire dialog or finish follows either way.
     */
    private void onMovieEnded() {
        if (fullMovie) {
            Utils.log("VideoView", "OnCompletionListener");
            float fProgress = (player.getCurrentPosition() / (float) player.getDuration());
            if (Constant.showQuestionnaire && fProgress >= 0.8f) { // send stat only if time is gr8 then 80%
                Log.d(TAG, "MOVIE END");
                sendVideoEvents("5");
            }
        }
        showQuestionnaireDialog();
    }

    private void showQuestionnaireDialog() {
        if (fullMovie && Constant.showQuestionnaire) {
            // RESULT_OK is set before the dialog, so the caller receives it whether the user
            // accepts or declines.
            setResult(Activity.RESULT_OK);
            AcceptFragmentDialog questionnaireDialog = new AcceptFragmentDialog();
            questionnaireDialog.setButtonListener(mOnQuestionnaireDialogListener);
            questionnaireDialog.setDialogTitle(getString(R.string.questionnaire_dialog_title));
            if (MainActivity.isMessage("questionnaire_dialog_text")) {
                questionnaireDialog.setDialogText(MainActivity.getMessage("questionnaire_dialog_text"));
            } else {
                questionnaireDialog.setDialogText(getString(R.string.questionnaire_dialog_text));
            }
            questionnaireDialog.setRightButtonTitle(getString(R.string.dialog_yes_text));
            questionnaireDialog.setLeftButtonTitle(getString(R.string.dialog_no_text));
            questionnaireDialog.show(getSupportFragmentManager(), "questionnaire_dialog");
        } else {
            finish();
        }
    }

    /**
     * Saves only for a loaded full movie that is set to play. A position strictly between 0 and
     * the duration is stored; 0 or the end removes the entry, so a finished film is not offered
     * for resume. The whole map is written to disk on each save.
     */
    private void saveCurrentPosition() {
        if (fullMovie && mVideoLoaded && player != null) {
            // Запоминаем последнюю позицию, где мы выключили это видео
            int pos = (int) player.getCurrentPosition();
            boolean bIsPlaying = false;
            try {
                bIsPlaying = player.getPlayWhenReady();
            } catch (Exception e) {
                Log.e(TAG, "setCurrentPosition " + e.toString());
                e.printStackTrace();
            }
            Log.d("SavingVideoPosition", sFilmName + " ==> " + pos + ", isPlaying => " + bIsPlaying);
            if (bIsPlaying) {
                // Playing --> Update Position
                if (pos > 0 && pos < player.getDuration()) {
                    mVideoPositions.put(sFilmName, pos);
                } else {
                    mVideoPositions.remove(sFilmName);
                }
                mVideoPositions.Save();
            }
        }
    }

    /**
     * Integer percent of the duration; for example, 1800000 of 6000000 ms gives 30. An unknown or
     * zero duration returns 0, and any exception, including a missing player, also gives 0.
     */
    private long getCurrentPercentPosition() {
        try {
            long iCurrentPosition = player.getCurrentPosition();
            long iDuration = player.getDuration();

            if (iDuration > 0) {
                return ((iCurrentPosition * 100) / iDuration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds one "video_events" record from the device UUID, the film name, the event code and the
     * current percent, then starts it.
     */
    private void sendVideoEvents(String event) {
        Log.i(TAG, "sendVideoEvents --> " + event);
        String iCurrentPosition = String.valueOf(getCurrentPercentPosition());
        Statistics stat = new Statistics(
                getApplicationContext(),
                "video_events",
                settings.getString(Constant.PREFS_DEVICE_UUID, ""),
                sFilmName,
                event, iCurrentPosition
        );
        stat.start();
    }

    /**
     * Timers are cancelled and nulled because a cancelled Timer cannot be scheduled again;
     * onResume creates fresh ones. The position is saved before the player can be released by
     * onHidden.
     */
    @Override
    protected void onPause() {
        sendVideoEvents("3");
        ServerInfoReceiver.get().RemoveListener(this);

        saveCurrentPosition();

        if (mVideoStatsTimer != null) {
            mVideoStatsTimer.cancel();
            mVideoStatsTimer.purge();
            mVideoStatsTimer = null;
        }

        // Если таймеры создались, тогда удалим их
        if (mShowAdvertisingTimer != null) {
            mShowAdvertisingTimer.cancel();
            mShowAdvertisingTimer.purge();
            mShowAdvertisingTimer = null;
        }

        if (mSaveCurrentVideoPositionTimer != null) {
            mSaveCurrentVideoPositionTimer.cancel();
            mSaveCurrentVideoPositionTimer.purge();
            mSaveCurrentVideoPositionTimer = null;
        }
        super.onPause();
        // Up to SDK 23 the player is released on pause. From SDK 24 an activity can stay visible
        // while paused in multi-window mode, so onStop does it instead.
        if (Util.SDK_INT <= 23) {
            onHidden();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        sendVideoEvents("2");
        if (Util.SDK_INT > 23) {
            onHidden();
        }
    }

    /**
     * Releasing sets hidden so resumePosition restores the saved position later. The shutter
     * covers the surface so no stale frame shows on return.
     */
    private void onHidden() {
        if (!enableBackgroundAudio) {
            releasePlayer();
            hidden = true;
        } else {
            player.setBackgrounded(true);
        }
        shutterView.setVisibility(View.VISIBLE);
    }

    /**
     * The receiver registered in initializeVariables is unregistered here, and the proxy is
     * stopped after the player that used it is released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        audioCapabilitiesReceiver.unregister();
        releasePlayer();
        if (playerProxy != null) {
            playerProxy.stop();
        }
    }

    /**
     * The new intent is set before recreate, so the rebuilt activity's onCreate reads the new URL
     * from a position of 0.
     */
    @Override
    public void onNewIntent(Intent intent) {
        releasePlayer();
        playerPosition = 0;
        setIntent(intent);
        recreate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // From SDK 24 the player is created in onStart, matching its release in onStop.
        if (Util.SDK_INT > 23) {
            onShown();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stops the app's audio controller so music does not play over the film.
        AudioController.getInstance(getApplicationContext()).stop();

        int iBannerDelay = 0;
        int iBannerPeriod = 0;

        try {
            String delay = Utils.getServer(Constant.PREFS_BANNER_DELAY, this);
            String period = Utils.getServer(Constant.PREFS_BANNER_PERIOD, this);
            String time = Utils.getServer(Constant.PREFS_BANNER_TIME, this);

            // Server values are in seconds; for example "30", "300" and "15" give 30000, 300000
            // and 15000 ms. Any missing or non-numeric value makes all three fall back to the
            // defaults.
            iBannerDelay = Integer.valueOf(delay) * 1000;
            iBannerPeriod = Integer.valueOf(period) * 1000;
            banner_time = Integer.valueOf(time) * 1000;
        } catch (Exception e) {
            // default 20s / 200s / 10s:
            Log.e("onResume", "Unknown delay values, setting defaults");
            iBannerDelay = 20 * 1000;
            iBannerPeriod = 200 * 1000;
            banner_time = 10 * 1000;
        }

        //Star the timer to send video stats
        SendVideoStatsTimerTask stat = new SendVideoStatsTimerTask();
        // Statistics are sent immediately and then every 60 seconds, for adverts as well as films.
        mVideoStatsTimer = new Timer();
        mVideoStatsTimer.schedule(stat, 0, (long) 60 * 1000);

        if (fullMovie) {
            // The first banner appears after iBannerDelay and then repeats every iBannerPeriod.
            ShowAdvertisingTimerTask bannerAd = new ShowAdvertisingTimerTask();
            mShowAdvertisingTimer = new Timer();
            mShowAdvertisingTimer.schedule(bannerAd, iBannerDelay, iBannerPeriod);

            SaveCurrentVideoPositionTask currentPos = new SaveCurrentVideoPositionTask();
            mSaveCurrentVideoPositionTimer = new Timer();
            // The position is saved every second, starting after one second.
            mSaveCurrentVideoPositionTimer.schedule(currentPos, 1000, 1000);
        } else {
            mShowAdvertisingTimer = null;
            mSaveCurrentVideoPositionTimer = null;
        }

        ServerInfoReceiver serverInfo = ServerInfoReceiver.get();
        if (serverInfo != null) {
            serverInfo.AddListener(this);
        } else {
            Log.e(TAG, "serverInfo == NULL");
        }
        // Up to SDK 23 the player is always built here. From SDK 24 it is built here only if
        // onStart did not create one, for example after a permission request.
        if (Util.SDK_INT <= 23 || player == null) {
            onShown();
        }
    }

    private void onShown() {
        initializeExoPlayer();
        initializeSeekBar();
    }

    /**
     * Recomputes contentUri and contentType from the launch intent and then builds the player, or
     * wakes an existing one. The intent must carry a data URI, because its string form decides the
     * DASH branch.
     */
    private void initializeExoPlayer() {
        Log.i(TAG, "initializeExoPlayer");
        Intent intent = getIntent();
        contentUri = intent.getData();
        String extension = intent.getStringExtra(CONTENT_EXT_EXTRA);
        contentType = intent.getIntExtra(CONTENT_TYPE_EXTRA,
                inferContentType(contentUri, extension));

        contentId = intent.getStringExtra(CONTENT_ID_EXTRA);
        provider = intent.getStringExtra(PROVIDER_EXTRA);

        Log.i(TAG, "initializeExoPlayer --> contentUri = " + contentUri.toString());

        // For .mpd content, a server-held password is decrypted with the generated master key and
        // the IV from its hex string, then Base64-encoded for the ms3 auth parameter.
        if (contentUri.toString().contains(".mpd")) {
            String[] splittedSecUrl = contentUri.toString().split("/");
            String password = Utils.getServer("SERVER_PASSWORD", this); //The password
            SecretKeySpec secretKey = new SecretKeySpec(Utils.GenerateMasterKey(), "AES");
            // IV string
            String iv = Utils.getServer("SERVER_IV", this);
            byte[] ivByte = Utils.HexStringTobyteArray(iv);
            String encR = AESUtil.decrypt(password, secretKey, ivByte);
            encR = Base64.encodeBytes(encR.getBytes());
            String host = "license-server.example";
            String port = "8443";
            String playerid = splittedSecUrl[3];
            String iplocal = "http://10.0.0.1";
            // The ms3 URI carries the quoted auth value and, as an encoded fragment, the local
            // base joined to the original URI. contentUri2 keeps this form for later re-proxying.
            contentUri = Uri.parse("ms3://" + host + ":" + port + "/" + playerid + "?auth=\"" + encR + "\"#" + Uri.encode(iplocal + contentUri));

            contentUri2 = contentUri;
        } else {
            // Non-DASH content always plays sSecUrl as prepared in onCreate, through the extractor
            // renderer.
            contentType = Util.TYPE_OTHER;
            contentUri = Uri.parse(sSecUrl);
        }


        // Only when the provider extra matches and the URI is an ms3 one is it routed through the
        // proxy. A null proxy URI shows a DRM error and closes the activity.
        if ("intertrust".equalsIgnoreCase(provider) && contentUri.toString().toLowerCase().contains("ms3")) {
            contentType = 2;
            contentUri = getProxyUri(contentUri.toString());
            if (contentUri == null) {
                Toast.makeText(getApplicationContext(), R.string.error_drm_unknown, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        configureSubtitleView();
        // An existing player only leaves the backgrounded state. A new one is built only when no
        // permission request is pending, after resumePosition has had the chance to prompt or to
        // reload posSeek.
        if (player == null) {
            if (!maybeRequestPermission()) {
                resumePosition();
                preparePlayer(true);
            }
        } else {
            player.setBackgrounded(false);
        }
    }

    /**
     * Reads the system caption style on API 19 and later, and uses the library default below that.
     */
    private void configureSubtitleView() {
        CaptionStyleCompat style;
        if (Util.SDK_INT >= 19) {
            style = getUserCaptionStyleV19();
            getUserCaptionFontScaleV19();
        } else {
            style = CaptionStyleCompat.DEFAULT;
        }
        new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
                0, Color.BLACK, style.typeface);
    }

    /**
     * Clicks outside the tracks group are not handled. For non-DASH content the item id minus
     * ID_OFFSET is the track index, so "off" (id 1) selects -1 and disables the type. For DASH,
     * audio and text go through the proxy rebuild helpers.
     */
    private boolean onTrackItemClick(MenuItem item, int type) {
        if (player == null || item.getGroupId() != MENU_GROUP_TRACKS) {
            return false;
        }
        if (!sSecUrl.contains(".mpd")) {
            player.setSelectedTrack(type, item.getItemId() - ID_OFFSET);
        } else {
            switch (type) {
                case DemoPlayer.TYPE_AUDIO:
                    setAudio(item, type);
                    break;
                case DemoPlayer.TYPE_TEXT:
                    setSubtitle(item, type);
                    break;
                default:
                    player.setSelectedTrack(type, item.getItemId() - ID_OFFSET);
                    break;
            }
        }
        return true;
    }

    /**
     * Choosing the current subtitle number just enables text track 0, and "[off]" disables text
     * with -1. Any other number starts a new proxy using the current audio language and
     * "<number>.vtt", then rebuilds the player at its current position. boolSubtitles makes the
     * next READY state select the text track. On ErrorCodeException the stack trace is printed and
     * the current player keeps playing.
     */
    private void setSubtitle(MenuItem item, int type) {
        if (item.getTitle().toString().compareTo(subtitles) == 0) {
            hasSubtitles = true;
            player.setSelectedTrack(type, 0);
        } else if (item.getTitle().toString().compareTo("[off]") == 0) {
            hasSubtitles = false;
            player.setSelectedTrack(DemoPlayer.TYPE_TEXT, -1);
        } else {
            hasSubtitles = true;

            EnumSet<PlaylistProxy.Flags> flags = EnumSet.noneOf(PlaylistProxy.Flags.class);
            PlaylistProxy previousProxy = playerProxy;
            try {
                playerProxy = new PlaylistProxy(flags);
                playerProxy.start();
                PlaylistProxy.MediaSourceParams params = new PlaylistProxy.MediaSourceParams();
                params.sourceContentType = "application/dash+xml";
                params.language = audio.compareTo("1") == 0 ? "es" : (audio.compareTo("2") == 0 ? "en" : "br");
                subtitles = item.getTitle().toString();
                params.subtitleUrl = subtitlesDir + "/" + subtitles + ".vtt";
                contentUri = Uri.parse(playerProxy.makeUrl(
                        contentUri2.toString(), PlaylistProxy.MediaSourceType.DASH, params));

                playerPosition = player.getCurrentPosition();
                posSeek = (int) playerPosition;
                player.release();
                player = null;
                if (previousProxy != null) {
                    previousProxy.stop();
                }
                preparePlayer(true);

                boolSubtitles = true;
            } catch (ErrorCodeException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Choosing the current number reselects audio track 0. Another number maps to a proxy language
     * ("1" es, "2" en, other br) and rebuilds the player through a new proxy at its current
     * position, keeping the current subtitle file. The old proxy is stopped only after its player
     * is released, and boolAudio triggers track reselection when the new player is ready.
     */
    private void setAudio(MenuItem item, int type) {
        if (item.getTitle().toString().compareTo(audio) == 0) {
            player.setSelectedTrack(type, 0);
        } else {
            audio = item.getTitle().toString();
            String audioLan = audio.compareTo("1") == 0 ? "es" : (audio.compareTo("2") == 0 ? "en" : "br");

            EnumSet<PlaylistProxy.Flags> flags = EnumSet.noneOf(PlaylistProxy.Flags.class);
            PlaylistProxy previousProxy = playerProxy;
            try {
                playerProxy = new PlaylistProxy(flags);
                playerProxy.start();

                PlaylistProxy.MediaSourceParams params = new PlaylistProxy.MediaSourceParams();
                params.sourceContentType = "application/dash+xml";
                params.language = audioLan;
                params.subtitleUrl = subtitlesDir + "/" + subtitles + ".vtt";
                contentUri = Uri.parse(playerProxy.makeUrl(contentUri2.toString(), PlaylistProxy.MediaSourceType.DASH, params));
                playerPosition = player.getCurrentPosition();
                posSeek = (int) playerPosition;
                player.release();
                player = null;
                if (previousProxy != null) {
                    previousProxy.stop();
                }
                preparePlayer(true);

                boolAudio = true;
            } catch (ErrorCodeException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void showControls() {
        if (mediaController != null && debugRootView != null) {
            // A timeout of 0 keeps the media controller up until it is hidden, while the overlay
            // buttons fade after sDefaultTimeout.
            mediaController.show(0);
            showDebugRootView(sDefaultTimeout);
        }
    }

    private void toggleControlsVisibility() {
        if (mediaController.isShowing()) {
            mediaController.hide();
            debugRootView.setVisibility(View.GONE);
            returnView.setVisibility(View.GONE);
        } else {
            showControls();
        }
    }

    /**
     * Any pending fade is removed first, so the hide delay restarts from this call. A timeout of 0
     * leaves the views visible.
     */
    private void showDebugRootView(int timeout) {
        debugRootView.setVisibility(View.VISIBLE);
        returnView.setVisibility(View.VISIBLE);
        if (timeout != 0) {
            mMessageHandler.removeCallbacks(mFadeOut);
            mMessageHandler.postDelayed(mFadeOut, timeout);
        }
    }

    private void updateButtonVisibilities() {
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onCues(List<Cue> cues) {
    }

    /**
     * The server's pause flag "1" pauses playback and records it. "0" resumes only after such a
     * pause, by reinitializing the player and setting it to play. Other values change nothing, and
     * a parse failure or a missing player is caught and logged.
     */
    @Override
    public void OnServerInfoReceived() {
        try {
            String sPause = Utils.getServer(Constant.PREFS_PAUSE, getApplicationContext());
            int iPause = Integer.parseInt(sPause);
            if (iPause == 1) {
                mPaused = true;
                player.setPlayWhenReady(false);
            } else if (iPause == 0 && mPaused) {
                mPaused = false;
                initializeExoPlayer();
                player.setPlayWhenReady(true);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    /*****************************
     * Таймеры 							*
     *****************************/
    //Se lanza cada 60 segundos para enviar el total de underflows al central
    private class SendVideoStatsTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread and reports the running underflow total under
            // the film name, with a fixed "0" as the last field.
            Utils.log("VIDEO_STAT", "sending video stat");
            Statistics statistics = new Statistics(getApplicationContext(), "video_stats",
                    settings.getString(Constant.PREFS_DEVICE_UUID, ""), sFilmName,
                    String.valueOf(iUnderflow),
                    "0");
            statistics.start();
        }
    }

    // Показать баннер
    private class ShowAdvertisingTimerTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs off the main thread, so it only posts BANNER_SHOW to the main-thread
            // handler, which does the view work.
            Message msg = new Message();
            msg.what = BANNER_SHOW;
            mMessageHandler.sendMessage(msg);
        }
    }

    // Запоминаем позицию
    private class SaveCurrentVideoPositionTask extends TimerTask {
        @Override
        public void run() {
            // saveCurrentPosition reads the player and shows nothing itself, but it is moved to
            // the UI thread so the player is used only from that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveCurrentPosition();
                }
            });
        }
    }

    /**
     * Fast-forward jumps 15 s ahead and rewind 5 s back on key down, each showing the controller.
     * The matching key up is consumed too, and all other keys use the platform behaviour.
     * setMediaPlayer must be called before any key arrives, because playerControl is dereferenced
     * directly; preparePlayer does this for each new player.
     */
    private static final class KeyCompatibleMediaController extends MediaController {
        private MediaController.MediaPlayerControl playerControl;

        public KeyCompatibleMediaController(Context context) {
            super(context);
        }

        @Override
        public void setMediaPlayer(MediaController.MediaPlayerControl playerControl) {
            super.setMediaPlayer(playerControl);
            this.playerControl = playerControl;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            int keyCode = event.getKeyCode();
            if (playerControl.canSeekForward() && keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playerControl.seekTo(playerControl.getCurrentPosition() + 15000); // milliseconds
                    show();
                }
                return true;
            } else if (playerControl.canSeekBackward() && keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playerControl.seekTo(playerControl.getCurrentPosition() - 5000); // milliseconds
                    show();
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Maps film names to positions in milliseconds, persisted with Java serialization in a private
     * app file. Each accessor loads the map on first use, and every save replaces the whole file.
     */
    private class VideoPositions implements Serializable {
        private static final long serialVersionUID = -6482268708751946020L;
        private final String FILENAME = "vpositions";
        private Map<String, Integer> mPosMap;
        private boolean mLoaded = false;

        void Load() {
            // Any failure, such as no file on first run or unreadable contents, starts with an
            // empty map instead of failing.
            try (FileInputStream file = getApplicationContext().openFileInput(FILENAME);
                 ObjectInputStream in = new ObjectInputStream(file)) {
                mPosMap = (HashMap<String, Integer>) in.readObject();
            } catch (Exception e) {
                mPosMap = new HashMap<String, Integer>();
            }
            mLoaded = true;
        }

        void Save() {
            try {
                // Write failures are only logged, so an unwritable file leaves positions in memory
                // only.
                ObjectOutputStream out = new ObjectOutputStream(getApplicationContext().openFileOutput(FILENAME, Context.MODE_PRIVATE));
                out.writeObject(mPosMap);
                out.flush();
                out.close();
            } catch (Exception e) {
                Log.e(TAG, "ERROR: " + e.getMessage());
            }
        }

        Integer get(String key) {
            if (!mLoaded)
                Load();
            // Returns null when no position is stored for the film.
            return mPosMap.get(key);
        }

        void put(String key, Integer val) {
            if (!mLoaded)
                Load();
            mPosMap.put(key, val);
        }

        public void remove(String filmName) {
            if (!mLoaded)
                Load();
            mPosMap.remove(filmName);
        }
    }

    /**
     * Takes a View, as a click handler does. It sends the same end-of-movie event as onMovieEnded
     * when at least 80% has played, then closes without the questionnaire dialog.
     */
    public void regresar(View vista) {
        if (fullMovie) {
            Utils.log("VideoView", "OnCompletionListener");
            float fProgress = (player.getCurrentPosition() / (float) player.getDuration());
            if (Constant.showQuestionnaire && fProgress >= 0.8f) { // send stat only if time is gr8 then 80%
                Log.d(TAG, "MOVIE END");
                sendVideoEvents("5");
            }
        }
        finish();
    }
}
