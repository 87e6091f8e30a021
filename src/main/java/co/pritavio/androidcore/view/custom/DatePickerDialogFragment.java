/*
 * Shows a spinner-themed DatePickerDialog. The caller sets the listener and the starting date
 * through setters before showing it, and the title comes from ARG_TITLE in the arguments. Both
 * buttons are tinted with the app's primary colour once the dialog is shown.
 */
package co.pritavio.androidcore.view.custom;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment {
  public static final String ARG_TITLE = "DatePickerDialogFragment.Title";
  private DatePickerDialog.OnDateSetListener mListener;
  private Calendar mInitCal;

  public DatePickerDialogFragment() {
    // Defaults to the current date when setInitialDate is never called.
    mInitCal = Calendar.getInstance();
  }

  public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
    mListener = listener;
  }

  public void setInitialDate(Calendar calendar) {
    mInitCal = calendar;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String title = "";
    Bundle args = getArguments();
    if (args != null) {
      title = args.getString(ARG_TITLE);
    }

    // Calendar.MONTH is zero-based, matching what DatePickerDialog expects.
    DatePickerDialog dpd = new DatePickerDialog(getActivity(),
        R.style.DialogSpinnerTheme, mListener, mInitCal.get(Calendar.YEAR), mInitCal.get(Calendar.MONTH), mInitCal.get(Calendar.DAY_OF_MONTH));

    dpd.setTitle(title);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      dpd.getDatePicker().setLayoutMode(ViewGroup.LAYOUT_MODE_OPTICAL_BOUNDS);
    }
    return dpd;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The buttons are tinted only after super.onStart has shown the dialog, so they exist by then.
    AlertDialog alertDialog = (AlertDialog) getDialog();
    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorHelper.getPrimaryColor(getActivity()));
    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorHelper.getPrimaryColor(getActivity()));
  }
}
