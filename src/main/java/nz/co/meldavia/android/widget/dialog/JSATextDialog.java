/*
 * Builds a cancelable JSADialog with the given title and body text, and leaves its buttons to the
 * given configurator, which runs as the dialog is created.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;

/**
 * A JSADialog showing a title and a body of text.
 */
public class JSATextDialog extends JSADialog {

    protected JSATextDialog(Context context, DialogConfigurator dialogConfigurator) {
        super(context, true, null, dialogConfigurator);
    }

    /**
     * With a null configurator, onCreate skips configuration, so the dialog has no buttons.
     */
    public static JSATextDialog create(Context context, String title, String body, DialogConfigurator dialogConfigurator) {
        JSATextDialog dialog = new JSATextDialog(context, dialogConfigurator);
        dialog.setTitle(title);
        dialog.setMessage(body);
        return dialog;
    }
}
