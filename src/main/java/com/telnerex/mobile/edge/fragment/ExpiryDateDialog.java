/*
 * Date picker for an expiry time held in seconds. It opens on the passed time, or on today when
 * that time is 0. It returns the chosen day, or 0, to the target fragment through onActivityResult
 * with result code 23.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import java.util.Calendar;

public class ExpiryDateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener{

    private int year,month,day;
    private long expiryTime;

    public static final String TAG = ExpiryDateDialog.class.getSimpleName();
    public static String EXTRA_EXPIRY_DATE = "expiry_date";

    public static ExpiryDateDialog newInstance(long expiryDate){
        ExpiryDateDialog instance = new ExpiryDateDialog();
        Bundle args = new Bundle();
        args.putLong(EXTRA_EXPIRY_DATE, expiryDate);
        instance.setArguments(args);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        expiryTime = getArguments().getLong(EXTRA_EXPIRY_DATE, 0);

        final Calendar c = Calendar.getInstance();

        if(expiryTime != 0) {
            // The argument is in seconds, so it is scaled to milliseconds; 1000 seconds becomes
            // 1000000 ms.
            c.setTimeInMillis(expiryTime * 1000);
        }

        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // The minimum date is the current time, so a preset expiry can be moved earlier, down to
        // today.
        final long todaysTime = System.currentTimeMillis();
        dialog.getDatePicker().setMinDate(todaysTime);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // The negative button's listener is replaced in onShow, once the button exists, so
                // that it sends 0 before closing; onCreateDialog reads 0 as no preset expiry.
                dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendResult(23, 0);
                        dialog.dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        final Calendar c = Calendar.getInstance();
        // Setting the time to 23:59:59 puts the expiry at the end of the chosen day.
        c.set(year, month, day, 23, 59, 59);

        // The picker's month is zero-based, so 1 is added and January shows as 1.
        Toast.makeText(getActivity(), "Date set is - " + (month + 1) + "-" + day + "-" + year, Toast.LENGTH_SHORT).show();
        // Dividing by 1000 returns seconds and drops the leftover milliseconds that
        // Calendar.getInstance carried over from the current time.
        sendResult(23, c.getTimeInMillis()/1000);
    }

    private void sendResult(int resultCode, long data) {

        Intent i = new Intent();
        i.putExtra(EXTRA_EXPIRY_DATE, data);
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
    }
}
