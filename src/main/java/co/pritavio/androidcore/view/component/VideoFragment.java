/*
 * Shows a Video model's clip in a WebView. The clip's URL is sorted as YouTube, Vimeo or other by
 * two patterns, then loaded either as an embed URL built from the extracted id or as given. The
 * first touch on the player records one action event. A WebChromeClient handles HTML5 fullscreen:
 * it attaches the player's custom view to the window decor view, hides the system bars and forces
 * landscape, and on hide restores the saved flags and orientation. onCreate must have read the
 * Video from the arguments set by newInstance before onCreateView uses it without a null check.
 */
package co.pritavio.androidcore.view.component;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Video;
import co.pritavio.androidcore.view.BaseFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoFragment extends BaseFragment {
  private static final String ARG_VIDEO = "VideoFragment.Video";
  private static final String TAG = VideoFragment.class.getName();
  /**
   * Embed URL templates reached through VideoType.url; the %1$s slot receives the id parsed from
   * the source URL.
   */
  private static final String YOUTUBE_URL = "https://www.youtube.com/embed/%1$s?fs=1";
  private static final String VIMEO_URL = "https://player.vimeo.com/video/%1$s?api=1";

  /**
   * Set on the first touch so the action event is recorded at most once per fragment instance.
   */
  private boolean mActioned = false;
  private Video mVideo;

  /**
   * Accepts youtube.com, youtu.be or youtube links with an optional scheme and www; it is tested
   * before the Vimeo pattern, which needs an http prefix.
   */
  private static final Pattern YOUTUBE_REGEX = Pattern.compile("^(https?\\:\\/\\/)?(www\\.)?(youtube\\.com|youtu\\.?be)\\/.+$");
  private static final Pattern VIMEO_REGEX = Pattern.compile("http.*vimeo\\.com/.*");

  private View mCustomView;
  /**
   * Window state captured in onShowCustomView and put back in onHideCustomView.
   */
  private int mOriginalOrientation, mOriginalSystemUiVisibility;
  private WebView mWebView;
  private WebChromeClient.CustomViewCallback mCustomViewCallback;
  private boolean mIsVideoFullScreen;
  private WebChromeClient mWebChromeClient;

  /**
   * The Video travels in the arguments Bundle as a Serializable so it survives fragment
   * recreation; onCreate reads it back.
   */
  public static VideoFragment newInstance(Video video) {
    VideoFragment fragment = new VideoFragment();
    Bundle args = new Bundle();
    args.putSerializable(ARG_VIDEO, video);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mVideo = (Video) getArguments().getSerializable(ARG_VIDEO);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // A URL matching neither pattern stays UNKNOWN and is later loaded unchanged.
    VideoType videoType = VideoType.UNKNOWN;
    if (YOUTUBE_REGEX.matcher(mVideo.fields.video_url).matches()) {
      videoType = VideoType.YOUTUBE;
    } else if (VIMEO_REGEX.matcher(mVideo.fields.video_url).matches()) {
      videoType = VideoType.VIMEO;
    }

    return getHtml5VideoView(inflater, container, videoType);
  }

  private View getHtml5VideoView(LayoutInflater inflater, ViewGroup parent, VideoType vt) {
    View v = inflater.inflate(R.layout.component_video_html5, parent, false);

    TextView nameTV = v.findViewById(R.id.name);
    TextView captionTV = v.findViewById(R.id.caption);
    mWebView = v.findViewById(R.id.webview);

    mWebView.setContentDescription(mVideo.getAccessibilityLabel());
    mWebView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returns false below so the touch still reaches the WebView and the player keeps
        // receiving input.
        if (!mActioned) {
          mActioned = true;
          mVideo.recordActionEvent(mAnalytics, mPrefs);
        }

        return false;
      }
    });
    nameTV.setText(mVideo.name);
    if (!TextUtils.isEmpty(mVideo.fields.caption)) {
      captionTV.setText(mVideo.fields.caption);
    } else {
      captionTV.setVisibility(View.GONE);
    }
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebChromeClient = new WebChromeClient() {
      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        // a custom view is already shown: hide it instead of showing the new one
        if (mCustomView != null) {
          onHideCustomView();
          return;
        }

        // Current UI flags and orientation are saved before being changed, so the hide path can
        // restore them exactly.
        mCustomView = view;
        mOriginalSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        mOriginalOrientation = getActivity().getRequestedOrientation();
        mCustomViewCallback = callback;
        ((ViewGroup) getActivity().getWindow().getDecorView()).addView(mCustomView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int systemUiVisibility;
        // IMMERSIVE exists only from KitKat on; older versions get the same flags without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
          systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        else
          systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

        getActivity().getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        mIsVideoFullScreen = true;
      }

      @Override
      public void onHideCustomView() {
        ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(mCustomView);
        mCustomView = null;
        getActivity().getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
        getActivity().setRequestedOrientation(mOriginalOrientation);
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;

        mIsVideoFullScreen = false;
      }
    };
    mWebView.setWebChromeClient(mWebChromeClient);
    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Load errors are only logged; nothing is shown to the user.
        Log.d(TAG, "error loading video: " + mVideo.fields.video_url);
      }
    });
    if (vt.equals(VideoType.UNKNOWN)) {
      mWebView.loadUrl(mVideo.fields.video_url);
    } else if (vt.equals(VideoType.YOUTUBE)) {
      mWebView.loadUrl(String.format(vt.url, getYoutubeVideoID(mVideo.fields.video_url)));
    } else if (vt.equals(VideoType.VIMEO)) {
      mWebView.loadUrl(String.format(vt.url, getVimeoVideoID(mVideo.fields.video_url)));
    }

    return v;
  }

  private String getYoutubeVideoID(String url) {
    String videoID = null;
    // Takes the first 11-character id following youtu.be/ or following any non-word character in a
    // youtube.com URL, such as the = in watch?v=. The lookahead rejects a run that continues with
    // more id characters. Returns null when nothing matches.
    Pattern p = Pattern.compile("https?://(?:[0-9A-Z-]+\\.)?(?:youtu\\.be/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|</a>))[?=&+%\\w]*", Pattern.CASE_INSENSITIVE);
    Matcher m = p.matcher(url);
    if (m.find())
      videoID = m.group(1);

    return videoID;
  }

  private String getVimeoVideoID(String url) {
    String videoID = null;
    // the id is the last all-digit path segment: vimeo.com/76979871, but also channel, group and
    // player links such as vimeo.com/channels/staffpicks/76979871
    Pattern p = Pattern.compile("https?://([0-9A-Z-]*\\.?)(vimeo\\.com/)(?:[^?#]*/)?([0-9]+)(?=[/?#]|$)(.*)$", Pattern.CASE_INSENSITIVE);
    Matcher m = p.matcher(url);
    if (m.find())
      videoID = m.group(3);

    return videoID;
  }

  /**
   * True from onShowCustomView until onHideCustomView runs.
   */
  public boolean isVideoFullScreen() {
    return mIsVideoFullScreen;
  }

  /**
   * Runs the same restore path as the player's own exit; it does nothing before onCreateView has
   * built the client.
   */
  public void endVideoFullScreen() {
    if (mWebChromeClient != null) {
      mWebChromeClient.onHideCustomView();
    }
  }

  /**
   * UNKNOWN holds an empty template that is never formatted.
   */
  private enum VideoType {
    YOUTUBE(YOUTUBE_URL),
    VIMEO(VIMEO_URL),
    UNKNOWN("");

    public String url;

    VideoType(String url) {
      this.url = url;
    }
  }

  /**
   * Forwards the fragment's pause and resume to the WebView; the null check covers a view that was
   * never created.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (mWebView != null) {
      mWebView.onPause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (mWebView != null) {
      mWebView.onResume();
    }
  }
}
