/*
 * Gives typed access to the views of the activity_login_hite layout. Unlike ActivityLoginBinding,
 * it has a selectionUrl spinner in place of a URL text field, plus a second image, imgBottomLogo.
 * inflate builds the layout and passes its root to bind, which finds every child by ID and returns
 * an instance only when none is missing. getRoot returns the ConstraintLayout root, and the public
 * final fields hold the children.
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

public final class ActivityLoginHiteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnLogin;

  @NonNull
  public final CheckBox chkLogin;

  @NonNull
  public final ImageView imgBottomLogo;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final Spinner printerSpinner;

  @NonNull
  public final Spinner selectionUrl;

  @NonNull
  public final EditText txtId;

  @NonNull
  public final EditText txtPw;

  @NonNull
  public final TextView txtVersion;

  private ActivityLoginHiteBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnLogin,
      @NonNull CheckBox chkLogin, @NonNull ImageView imgBottomLogo, @NonNull ImageView imgLogo,
      @NonNull Spinner printerSpinner, @NonNull Spinner selectionUrl, @NonNull EditText txtId,
      @NonNull EditText txtPw, @NonNull TextView txtVersion) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.chkLogin = chkLogin;
    this.imgBottomLogo = imgBottomLogo;
    this.imgLogo = imgLogo;
    this.printerSpinner = printerSpinner;
    this.selectionUrl = selectionUrl;
    this.txtId = txtId;
    this.txtPw = txtPw;
    this.txtVersion = txtVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginHiteBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a root with no parent that is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginHiteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater give the root matching layout params while attachment
    // is left to the addView call below. That call needs a non-null parent whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_login_hite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginHiteBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so on a break it holds the first missing view's ID,
    // checked in the order written here. The NullPointerException message then uses that ID's
    // resource name.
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

      id = R.id.img_bottomLogo;
      ImageView imgBottomLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgBottomLogo == null) {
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

      id = R.id.selectionUrl;
      Spinner selectionUrl = ViewBindings.findChildViewById(rootView, id);
      if (selectionUrl == null) {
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

      id = R.id.txtVersion;
      TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtVersion == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout, and any other root type throws
      // ClassCastException here.
      return new ActivityLoginHiteBinding((ConstraintLayout) rootView, btnLogin, chkLogin,
          imgBottomLogo, imgLogo, printerSpinner, selectionUrl, txtId, txtPw, txtVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
