package com.jaldeza.ruler.helper;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;

public class Feedback {
    /**
     * Shows the message briefly at the bottom of the screen that holds view.
     */
    public static void show(String message, View view, Context context) {
        // Snackbar walks up from view to find its own parent.
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }
}
