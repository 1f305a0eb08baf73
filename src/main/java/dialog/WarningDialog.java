/*
 * Shows a warning whose message is chosen by an int code kept in the fragment's arguments, so the
 * choice survives re-creation of the fragment. create stores the code, and onCreateDialog maps it
 * to a message: 1 gives the list message, 2 the VPN message, and any other value the config
 * message.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.ovpnspider.R;

/**
 * A warning: 1 the list can't be fetched, 2 the VPN can't start, 3 the config can't be written
 */
public class WarningDialog extends DialogFragment {

    public static WarningDialog create(int code) {
        WarningDialog dialog = new WarningDialog();
        Bundle args = new Bundle();
        args.putInt("code", code);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int message;
        switch (getArguments().getInt("code")) {
            case 1:
                message = R.string.warning_list;
                break;
            case 2:
                message = R.string.warning_vpn;
                break;
            // Any code other than 1 or 2, including 3, lands here.
            default:
                message = R.string.warning_config;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.warning)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
