/*
 * A yes/no AlertDialog configured through the ARG_* arguments. With a target fragment, a click
 * calls that fragment's onActivityResult with the target request code and RESULT_OK or
 * RESULT_CANCELED. Without one, it calls the host activity if that activity implements
 * OnDialogResultListener, passing ARG_REQUEST_CODE and whether yes was clicked. Both button labels
 * are recoloured for contrast in onStart.
 */
package co.pritavio.androidcore.view.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;

public class MyDialog extends DialogFragment {
  public static final String ARG_TITLE = "MyDialog.Title";
  public static final String ARG_MESSAGE = "MyDialog.Message";
  public static final String ARG_REQUEST_CODE = "MyDialog.RequestCode";
  public static final String ARG_YES_MESSAGE = "MyDialog.YesMessage";
  public static final String ARG_NO_MESSAGE = "MyDialog.NoMessage";
  private static final String TAG = MyDialog.class.getName();
  /**
   * Set only in onAttach when there is no target fragment; it stays null if the activity does not
   * implement the interface.
   */
  private OnDialogResultListener mListener;

  public interface OnDialogResultListener {
    void onDialogResult(int requestCode, boolean positiveClicked, Intent data);
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);

    // A target fragment takes precedence, so the activity is cast only without one; a failed cast
    // is logged and results are then not delivered.
    if (getTargetFragment() == null) {
      try {
        mListener = (OnDialogResultListener) activity;
      } catch (ClassCastException e) {
        Log.e(TAG, e.getMessage());
      }
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    String title = "";
    String message = "";
    String yesText = "";
    String noText = "";
    // Final so the click listeners can capture it; it is 0 when there are no arguments.
    final int requestCode;

    Bundle args = getArguments();
    // Missing keys give null strings and a request code of 0.
    if (args != null) {
      title = args.getString(ARG_TITLE);
      message = args.getString(ARG_MESSAGE);
      yesText = args.getString(ARG_YES_MESSAGE);
      noText = args.getString(ARG_NO_MESSAGE);
      requestCode = args.getInt(ARG_REQUEST_CODE);
    } else {
      requestCode = 0;
    }

    return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // The target is checked again at click time; the result data is always null on both
            // paths.
            if (getTargetFragment() != null) {
              getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            } else if (mListener != null) {
              mListener.onDialogResult(requestCode, true, null);
            }
          }
        }).setNegativeButton(noText, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            if (getTargetFragment() != null) {
              getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            } else if (mListener != null) {
              mListener.onDialogResult(requestCode, false, null);
            }
          }
        }).create();
  }

  @Override
  public void onStart() {
    super.onStart();

    final AlertDialog alertDialog = (AlertDialog) getDialog();

    // Returns early when there is no dialog to style.
    if (alertDialog == null) {
      return;
    }

    Button positiveBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    Button negativeBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    // One contrast-adjusted colour is applied to both buttons.
    int color = ColorHelper.improvedTextColorContrast(getContext());
    positiveBtn.setTextColor(color);
    negativeBtn.setTextColor(color);
  }
}
