/*
 * Stand-in for an obfuscated support-library dialog builder that no registry serves under this
 * name. It hands every call on to android.app.AlertDialog.Builder.
 */
package android.support.v7.app.c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class a_2 {

    private final AlertDialog.Builder builder;

    public a_2(Context context) {

        this.builder = new AlertDialog.Builder(context);
    }

    /** Sets the message. */
    public a_2 b(String message) {

        this.builder.setMessage(message);

        return this;
    }

    /** Sets the positive (OK) button. */
    public a_2 a(DialogInterface.OnClickListener listener) {

        this.builder.setPositiveButton(android.R.string.ok, listener);

        return this;
    }

    /** Sets the negative (Cancel) button. */
    public a_2 b(DialogInterface.OnClickListener listener) {

        this.builder.setNegativeButton(android.R.string.cancel, listener);

        return this;
    }

    public a_2 a(DialogInterface.OnCancelListener listener) {

        this.builder.setOnCancelListener(listener);

        return this;
    }

    /** Sets the content view. */
    public a_2 a(View view) {

        this.builder.setView(view);

        return this;
    }

    /** Shows the info icon. */
    public a_2 a() {

        this.builder.setIcon(android.R.drawable.ic_dialog_info);

        return this;
    }

    /** Builds the dialog. */
    public Dialog b() {

        return this.builder.create();
    }
}
