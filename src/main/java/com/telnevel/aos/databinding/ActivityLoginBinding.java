/*
 * Gives typed access to the login screen's views: its input fields, controls, logo and version
 * label. inflate builds the activity_login layout and hands the root to bind. bind looks up every
 * child by ID and returns an instance only when all of them are present, and otherwise it throws.
 * Callers use getRoot as the content view and the public final fields to reach the children.
 */
package com.telnevel.aos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telnevel.aos.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnLogin;

  @NonNull
  public final CheckBox chkLogin;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final Spinner printerSpinner;

  @NonNull
  public final EditText txtId;

  @NonNull
  public final EditText txtPw;

  @NonNull
  public final EditText txtUrl;

  @NonNull
  public final TextView txtVersion;

  private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnLogin,
      @NonNull CheckBox chkLogin, @NonNull ImageView imgLogo, @NonNull Spinner printerSpinner,
      @NonNull EditText txtId, @NonNull EditText txtPw, @NonNull EditText txtUrl,
      @NonNull TextView txtVersion) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.chkLogin = chkLogin;
    this.imgLogo = imgLogo;
    this.printerSpinner = printerSpinner;
    this.txtId = txtId;
    this.txtPw = txtPw;
    this.txtUrl = txtUrl;
    this.txtVersion = txtVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it is passed so the root gets layout params from it, but attaching
    // always happens by hand below. A parent must be supplied whenever attachToParent is true,
    // because addView is called on it.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before the lookup, so a break leaves id at the first missing
    // view in the order checked here. The exception below then names that resource.
    missingId: {
      id = R.id.btn_login;
      TextView btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.chk_login;
      CheckBox chkLogin = ViewBindings.findChildViewById(rootView, id);
      if (chkLogin == null) {
        break missingId;
      }

      id = R.id.img_logo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.printer_spinner;
      Spinner printerSpinner = ViewBindings.findChildViewById(rootView, id);
      if (printerSpinner == null) {
        break missingId;
      }

      id = R.id.txt_id;
      EditText txtId = ViewBindings.findChildViewById(rootView, id);
      if (txtId == null) {
        break missingId;
      }

      id = R.id.txt_pw;
      EditText txtPw = ViewBindings.findChildViewById(rootView, id);
      if (txtPw == null) {
        break missingId;
      }

      id = R.id.txt_url;
      EditText txtUrl = ViewBindings.findChildViewById(rootView, id);
      if (txtUrl == null) {
        break missingId;
      }

      id = R.id.txtVersion;
      TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtVersion == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ActivityLoginBinding((ConstraintLayout) rootView, btnLogin, chkLogin, imgLogo,
          printerSpinner, txtId, txtPw, txtUrl, txtVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
