/*
 * Collects a file name, comment, trace choice and calibration flag, and hands them to a listener
 * with the caller's request code. showSaveDialog sets the listener, code and suggested name.
 * onCreateDialog inflates the form, keeps references to its widgets and enables options from the
 * activity's current state. Pressing Save calls saveFile, which reads those widgets and calls
 * onSave, while Cancel shares the same click handler but is ignored there.
 */
package eu.draveto.sounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class FileSaveDialog extends DialogFragment implements DialogInterface.OnClickListener {
    SaveListener listener;
    int requestCode;
    RadioGroup traceGroup;
    RadioButton peakButton, valleyButton;
    CheckBox calibrateCheck;
    EditText nameEdit, commentEdit;
    String fileName;

    interface SaveListener {
        public void onSave(int code, String name, String comment, int trace, boolean calibrated);
    }

    static void showSaveDialog(final Activity activity, SaveListener listener, int code, String fileName) {
        FileSaveDialog dialog = new FileSaveDialog();
        dialog.listener = listener;
        dialog.requestCode = code;
        dialog.fileName = fileName;
        dialog.show(activity.getFragmentManager(), "file");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button saves. Any other button just lets the dialog close.
        if (which == DialogInterface.BUTTON_POSITIVE)
            saveFile();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fields are only set by showSaveDialog, so a recreated fragment takes its activity as
        // listener; the dialog's saved state brings back what was typed and picked.
        if (listener == null)
            listener = (Sounds) getActivity();
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_file, null);
        traceGroup = (RadioGroup) dialogLayout.findViewById(R.id.file_trace);
        peakButton = (RadioButton) dialogLayout.findViewById(R.id.file_peak);
        valleyButton = (RadioButton) dialogLayout.findViewById(R.id.file_valley);
        // Peak and valley can be chosen only when the activity's trace 1 or 2 already holds data.
        peakButton.setEnabled(((Sounds)getActivity()).soundView.traces[1].hasData);
        valleyButton.setEnabled(((Sounds)getActivity()).soundView.traces[2].hasData);
        calibrateCheck = (CheckBox) dialogLayout.findViewById(R.id.file_cal);
        // Calibration is offered only when the activity's showMode is above zero.
        calibrateCheck.setEnabled(((Sounds)getActivity()).showMode > 0);
        nameEdit = (EditText) dialogLayout.findViewById(R.id.file_name);
        // The field is prefilled with the suggested name, and the Prefs input filters limit what
        // can be typed.
        nameEdit.setText(fileName);
        nameEdit.setFilters(Prefs.nameFilters);
        commentEdit = (EditText) dialogLayout.findViewById(R.id.file_comment);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle("Save to file")
            .setView(dialogLayout)
            .setPositiveButton("Save", this)
            .setNegativeButton("Cancel", this)
            .create();
        Window window = dialog.getWindow();
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On non-tablet screens the window is stretched to full width. This is done in onStart
        // because the dialog's window exists by then.
        if (!Prefs.isTablet) {
            Window dialogWindow = getDialog().getWindow();
            if (dialogWindow != null)
                dialogWindow.setGravity(Gravity.FILL_HORIZONTAL);
        }
    }

    void saveFile() {
        String fileName = nameEdit.getText().toString();
        // An empty name returns without calling the listener. The dialog still closes, so nothing
        // is saved.
        if (fileName.length() == 0)  // TODO better validation to check for forbidden chars?
            return;
        int traceType = traceGroup.getCheckedRadioButtonId();
        // Maps the checked button to a trace index: peak 1, valley 2, and 0 for any other choice
        // or when none is checked (the group then reports -1).
        int trace = traceType == R.id.file_peak? 1 : traceType == R.id.file_valley? 2 : 0;
        listener.onSave(requestCode, fileName, commentEdit.getText().toString(), trace, calibrateCheck.isChecked());
    }
}
