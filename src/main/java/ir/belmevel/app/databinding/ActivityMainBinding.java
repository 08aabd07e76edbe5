/*
 * Inflates or wraps the main activity layout and exposes its offline panel, retry button, splash
 * views, swipe-refresh container and web view as typed fields. Both inflate overloads load the
 * layout and then hand the root view to bind. bind looks up each child by id and builds the
 * binding only if every one is found; otherwise it throws with the resource name of the first id
 * that was missing.
 */
package ir.belmevel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.belmevel.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout offline;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final FrameLayout root;

  @NonNull
  public final LinearLayout splash;

  @NonNull
  public final ImageView splashLogo;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final WebView webView;

  /**
   * Receives the same FrameLayout twice, as rootView and root, so getRoot and the root field
   * always refer to one view.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout offline,
      @NonNull MaterialButton retryButton, @NonNull FrameLayout root,
      @NonNull LinearLayout splash, @NonNull ImageView splashLogo,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull WebView webView) {
    this.rootView = rootView;
    this.offline = offline;
    this.retryButton = retryButton;
    this.root = root;
    this.splash = splash;
    this.splashLogo = splashLogo;
    this.swipeRefresh = swipeRefresh;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the parent must be non-null, because it receives the inflated view
   * directly.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false lets the parent supply layout parameters without adding
    // the view; the explicit addView below does the attaching only when asked.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before the lookup, so breaking out leaves id set to the view that
    // failed, which the code after the block reports.
    missingId: {
      id = R.id.offline;
      LinearLayout offline = ViewBindings.findChildViewById(rootView, id);
      if (offline == null) {
        break missingId;
      }

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // Assumes the layout's top-level view is a FrameLayout; any other type raises
      // ClassCastException here.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.splash;
      LinearLayout splash = ViewBindings.findChildViewById(rootView, id);
      if (splash == null) {
        break missingId;
      }

      id = R.id.splashLogo;
      ImageView splashLogo = ViewBindings.findChildViewById(rootView, id);
      if (splashLogo == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityMainBinding(root, offline, retryButton, root, splash,
          splashLogo, swipeRefresh, webView);
    }
    // Turns the numeric id into its full resource name so the exception text says which view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
