package nz.co.meldavia.android.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.Serializable;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAObjectEvent;

/**
 * An AlertDialog that a DialogConfigurator sets up as it is created, and that reports its buttons
 * and its cancel to listeners as DialogEvents: "ok" for the positive button, "cancel" for the
 * negative button and for a cancel.
 */
public class JSADialog extends AlertDialog {

    public static final String EVENT_OK = "ok";
    public static final String EVENT_CANCEL = "cancel";

    private DialogConfigurator mDialogConfigurator;
    private final JSACompositeEventListener<DialogEvent> mListener = new JSACompositeEventListener<DialogEvent>();

    /**
     * The listener the configurator's buttons are given.
     */
    protected final DialogInterface.OnClickListener mButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mListener.onEvent(new DialogEvent(JSADialog.this, which == BUTTON_POSITIVE ? EVENT_OK : EVENT_CANCEL));
        }
    };

    protected JSADialog(Context context) {
        super(context);
    }

    protected JSADialog(Context context, int theme) {
        super(context, theme);
    }

    protected JSADialog(Context context, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        super(context, cancelable, onCancelListener);
    }

    protected JSADialog(Context context, boolean cancelable, DialogInterface.OnCancelListener onCancelListener,
            DialogConfigurator dialogConfigurator) {
        super(context, cancelable, onCancelListener);
        mDialogConfigurator = dialogConfigurator;
    }

    /**
     * The configurator runs before AlertDialog builds its views, so the buttons it adds show.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (mDialogConfigurator != null) {
            mDialogConfigurator.configure(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void cancel() {
        super.cancel();
        mListener.onEvent(new DialogEvent(this, EVENT_CANCEL));
    }

    protected DialogConfigurator getDialogConfigurator() {
        return mDialogConfigurator;
    }

    public void setDialogConfigurator(DialogConfigurator dialogConfigurator) {
        mDialogConfigurator = dialogConfigurator;
    }

    public boolean registerListener(JSAOnEventListener<DialogEvent> listener) {
        return mListener.registerListener(listener);
    }

    public JSADialog addButtonClickHandler(JSAOnEventListener<DialogEvent> handler) {
        registerListener(handler);
        return this;
    }

    /**
     * Sets up a dialog as it is created; serializable so that a DialogFragment can keep it in its
     * arguments.
     */
    public interface DialogConfigurator extends Serializable {
        void configure(JSADialog dialog);
    }

    /**
     * Adds a positive and a negative button; without texts they read OK and Cancel.
     */
    public static class DecisionDialogConfigurator implements DialogConfigurator {
        private static final long serialVersionUID = 4209931425087167003L;
        protected String mPositiveButtonText;
        protected String mNegativeButtonText;

        public DecisionDialogConfigurator() {
        }

        public DecisionDialogConfigurator(Context context, int positiveText, int negativeText) {
            mPositiveButtonText = context.getString(positiveText);
            mNegativeButtonText = context.getString(negativeText);
        }

        @Override
        public void configure(JSADialog dialog) {
            Context context = dialog.getContext();
            dialog.setButton(BUTTON_POSITIVE, mPositiveButtonText != null ? mPositiveButtonText
                    : context.getString(android.R.string.ok), dialog.mButtonClickListener);
            dialog.setButton(BUTTON_NEGATIVE, mNegativeButtonText != null ? mNegativeButtonText
                    : context.getString(android.R.string.cancel), dialog.mButtonClickListener);
        }
    }

    /**
     * @see #getType()
     */
    public static class DialogEvent extends JSAObjectEvent {
        public DialogEvent(JSADialog dialog, String type) {
            super(dialog, type);
        }

        /**
         * @return "ok" or "cancel"
         */
        public String getType() {
            return (String) getDetails();
        }
    }

    /**
     * A DialogFragment that shows the JSADialog that onCreateDialogInternal builds.
     */
    public static abstract class DialogFragment extends android.support.v4.app.DialogFragment {

        public abstract JSADialog onCreateDialogInternal(Bundle savedInstanceState);

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return onCreateDialogInternal(savedInstanceState);
        }

        @Override
        public JSADialog getDialog() {
            return (JSADialog) super.getDialog();
        }
    }
}
