/*
 * Full-screen dialog that lists what is still missing before a BLE device can connect: Bluetooth
 * on, location permission and location services. Each button is shown only while its condition is
 * unmet and hands the request to the hosting activity, which calls updatedUI again once the
 * results arrive so that fixed items disappear. Dismissal is passed on to the host when the host
 * implements OnDismissListener, as BTDeviceActivity does. The button handlers and updatedUI cast
 * the host to BTDeviceActivity, so this dialog must be shown from one.
 */
package com.ralnevio.documentreader.api;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ralnevio.documentreader.api.utils.PermissionsHelper;

public class BTDeviceHelpFragment extends DialogFragment {
    /**
     * Set in onAttach only when the host listens for dismissal; cleared in onDetach so a detached
     * host is not called.
     */
    private DialogInterface.OnDismissListener callback;
    private Button enableBtBtn;
    private Button permissionBtn;
    private Button enableLocationBtn;

    public BTDeviceHelpFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.help_bt_device_fragment, container);

        final TextView bleEnableTxt = v.findViewById(R.id.bleEnableTxt);
        final TextView torchOnPhoneTxt = v.findViewById(R.id.torchOnPhoneTxt);
        final TextView torchOnTxt = v.findViewById(R.id.torchOnTxt);

        enableBtBtn = v.findViewById(R.id.enableBtBtn);
        // getActivity is null after detach, so a late click is ignored.
        enableBtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if(activity != null)
                    ((BTDeviceActivity)activity).requestEnableBle();
            }
        });

        permissionBtn = v.findViewById(R.id.permissionBtn);
        permissionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if(activity != null)
                    PermissionsHelper.requestLocationPermission(activity);
            }
        });

        enableLocationBtn = v.findViewById(R.id.enableLocationBtn);
        enableLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if(activity != null)
                    ((BTDeviceActivity)activity).requestEnableLocationService();
            }
        });

        // Runs only after all three button fields are assigned, because updatedUI dereferences
        // each of them.
        updatedUI();

        ImageButton skipHelpBtn = v.findViewById(R.id.skipHelpBtn);
        skipHelpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Each of these three texts gets a bullet on its first character.
        showBullet(bleEnableTxt);
        showBullet(torchOnPhoneTxt);
        showBullet(torchOnTxt);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        final Window window = dialog.getWindow();
        if (window != null) {
            // Stretches the dialog window to fill the screen; getDialog is null when the fragment
            // is not shown as a dialog, so there is then nothing to size.
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final View v = getView();
        if (v == null) {
            return;
        }

        // Hides the status and navigation bars while the dialog is in front; the sticky immersive
        // flag is added only on KitKat and later, where it exists.
        v.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            v.setSystemUiVisibility(
                    v.getSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof DialogInterface.OnDismissListener) {
            callback = (DialogInterface.OnDismissListener) getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    protected void showBullet(TextView tv) {
        final BulletSpanWithRadius bullet = new BulletSpanWithRadius(10, 20, getContext().getResources().getColor(R.color.reg_purple));
        final SpannableStringBuilder ssBuilder = new SpannableStringBuilder(tv.getText());
        // The span covers only the first character, so the text must not be empty; an empty text
        // makes setSpan throw an IndexOutOfBoundsException.
        ssBuilder.setSpan(bullet, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ssBuilder);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) {
            // Lets the host restore its system bars when the dialog closes.
            callback.onDismiss(dialog);
        }
    }

    /**
     * Returns early when detached and needs onCreateView to have run, since the buttons are null
     * before that. Example: Bluetooth on, location services off and permission granted leaves only
     * enableLocationBtn visible.
     */
    public void updatedUI() {
        if (getActivity() == null)
            return;

        enableBtBtn.setVisibility(
                ((BTDeviceActivity) getActivity()).isBleEnabled()
                        ? View.GONE
                        : View.VISIBLE);

        enableLocationBtn.setVisibility(
                ((BTDeviceActivity) getActivity()).isLocationServiceEnabled()
                        ? View.GONE
                        : View.VISIBLE);

        permissionBtn.setVisibility(
                !PermissionsHelper.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        ? View.VISIBLE
                        : View.GONE);

    }
}
