/*
 * Shows an alert built from up to four strings and reports the pressed button to a caller's
 * listener together with the caller's request code. showConfirm fills the fields and shows the
 * fragment, and onCreateDialog then builds the AlertDialog from them. The positive button, a
 * custom negative button and the neutral button all route through onClick to the listener.
 */
package eu.draveto.sounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * These texts are set only by showConfirm. message, negativeText and neutralText stay null
     * when fewer strings are passed.
     */
    String title, message, negativeText, neutralText;
    ConfirmListener listener;
    int requestCode;   // for listener


    interface ConfirmListener {
        /**
         * which is the DialogInterface constant of the pressed button: BUTTON_POSITIVE,
         * BUTTON_NEGATIVE or BUTTON_NEUTRAL.
         */
        public void onChoice(int code, int which);
    }

    /**
     * strings must hold at least the title. Further entries are taken in order as message,
     * negative text and neutral text, and anything past the fourth is ignored.
     */
    static void showConfirm(Activity activity, ConfirmListener listener, int code, String... strings) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.listener = listener;
        dialog.requestCode = code;
        dialog.title = strings[0];
        if (strings.length > 1)
            dialog.message = strings[1];
        if (strings.length > 2)
            dialog.negativeText = strings[2];
        if (strings.length > 3)
            dialog.neutralText = strings[3];
        dialog.show(activity.getFragmentManager(), "confirm");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener is only set by showConfirm. A fragment recreated by the system has no
        // listener and no texts, so it stays without a dialog and the question is dropped.
        if (listener == null) {
            setShowsDialog(false);
            return null;
        }
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);
        ((TextView) dialogView.findViewById(android.R.id.message)).setText(message);
        // the positive button shows the first word of the title
        String yesText = title.substring(0, title.indexOf(' '));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(title)
                    .setView(dialogView)
                    .setPositiveButton(yesText, this);
            // Without a custom negative text the dialog gets a Cancel button whose handler does
            // nothing, so cancelling closes the dialog without calling the listener.
            if (negativeText != null)
                builder.setNegativeButton(negativeText, this);
            else
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            if (neutralText != null)
                builder.setNeutralButton(neutralText, this);
            AlertDialog dialog = builder.create();
        // ADJUST_RESIZE lets the window shrink rather than be covered when a soft keyboard opens.
        Window window = dialog.getWindow();
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.onChoice(requestCode, which);
    }
}
