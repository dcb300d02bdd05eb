/*
 * Shows a modal dialog with a title, a message and one neutral button.
 */
package com.alsara.hrvtrain.utils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class InfoAlertUtils {

    public static void infoAlertDialog(AppCompatActivity activity, String title, String message, String buttonText){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        // With a null listener, the button only closes the dialog.
        alertBuilder.setNeutralButton(buttonText, null);
        alertBuilder.create().show();
    }
}
