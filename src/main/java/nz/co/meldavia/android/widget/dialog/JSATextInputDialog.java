/*
 * Shows a dialog that asks the user for one line or block of text and returns it through getText.
 * Settings made before the dialog is created are kept in fields and copied into the inflated
 * EditText in onCreate; settings made afterwards go straight to the view as well. Unless the
 * caller supplies its own configurator, DefaultTextInputDialogConfigurator is installed in
 * onCreate. It keeps the positive button disabled while the input is empty and makes the
 * keyboard's Go action click that button. The nested DialogFragment stores its settings in an
 * arguments Bundle and builds the dialog from them through the static create methods.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.JSAClearableEditText;

public class JSATextInputDialog extends JSADialog
{
    /**
     * Zero in mInputType, mImeOptions and mMaxLines means "not set": onCreate skips zero values
     * and leaves the layout's own attribute in place, so 0 cannot be applied before creation.
     */
    protected int mInputType;
    protected int mImeOptions;
    protected String mHint;
    /**
     * Holds only the initial text; typing does not update it, so once the view exists getText
     * reads the view instead.
     */
    protected String mText;
    protected boolean mSingleLine = true;
    /**
     * Read by DefaultTextInputDialogConfigurator.updateDialogView; false by default, so empty
     * input disables the positive button.
     */
    protected boolean mEmptyStringPermitted;
    /**
     * Null until onCreate inflates the layout; every setter checks it to decide whether to push
     * its value to the view.
     */
    protected EditText mInputTextView;
    protected int mMaxLines;
    protected InputFilter[] mFilters;
    protected int mTextClearMode = JSAClearableEditText.CLEAR_MODE_WHILE_EDITING;

    protected JSATextInputDialog(Context context)
    {
        super(context);
    }

    protected JSATextInputDialog(Context context, int theme)
    {
        super(context, theme);
    }

    /**
     * Passes the configurator to the base dialog at construction, so onCreate finds it and does
     * not install the default one.
     */
    protected JSATextInputDialog(Context context, TextInputDialogConfigurator dialogConfigurator)
    {
        super(context, true, null, dialogConfigurator);
    }

    protected JSATextInputDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener onCancelListener)
    {
        super(context, cancelable, onCancelListener);
    }

    public static JSATextInputDialog create(Context context, String title)
    {
        JSATextInputDialog dialog = new JSATextInputDialog(context);
        dialog.setTitle(title);
        return dialog;
    }

    /**
     * Setters called here, before onCreate, only store their values; onCreate applies them to the
     * view later.
     */
    public static JSATextInputDialog create(Context context, String title, String text, String hint)
    {
        JSATextInputDialog dialog = new JSATextInputDialog(context);
        dialog.setTitle(title);
        dialog.setText(text);
        dialog.setHint(hint);
        return dialog;
    }

    public static JSATextInputDialog create(Context context, String title, String text, String hint, int inputType)
    {
        JSATextInputDialog dialog = new JSATextInputDialog(context);
        dialog.setTitle(title);
        dialog.setText(text);
        dialog.setHint(hint);
        dialog.setInputType(inputType);
        return dialog;
    }

    public static JSATextInputDialog create(Context context, String title, String text, String hint, int inputType, int imeOptions)
    {
        JSATextInputDialog dialog = new JSATextInputDialog(context);
        dialog.setTitle(title);
        dialog.setText(text);
        dialog.setHint(hint);
        dialog.setInputType(inputType);
        dialog.setImeOptions(imeOptions);
        return dialog;
    }

    /**
     * Text, hint and input type are not set here; the configurator can set them on the dialog in
     * its own onCreate.
     */
    public static JSATextInputDialog create(Context context, String title, TextInputDialogConfigurator dialogConfigurator)
    {
        JSATextInputDialog dialog = new JSATextInputDialog(context, dialogConfigurator);
        dialog.setTitle(title);
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Stays null unless the layout's input_edittext is a JSAClearableEditText, in which case
        // the clear mode is applied below.
        JSAClearableEditText clearableTextView = null;
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.jsa__text_input_dialog, null);
        mInputTextView = (EditText) view.findViewById(R.id.input_edittext);
        if (mInputTextView instanceof JSAClearableEditText)
        {
            clearableTextView = (JSAClearableEditText) mInputTextView;
        }

        // Each zero or null check keeps the layout's own attribute when the caller never set a
        // value.
        if (mImeOptions != 0)
        {
            mInputTextView.setImeOptions(mImeOptions);
        }

        if (mInputType != 0)
        {
            mInputTextView.setInputType(mInputType);
        }

        if (mText != null)
        {
            mInputTextView.setText(mText);
        }

        if (mHint != null)
        {
            mInputTextView.setHint(mHint);
        }

        // Applied unconditionally because mSingleLine already has a meaningful default of true.
        mInputTextView.setSingleLine(mSingleLine);

        if (mMaxLines != 0)
        {
            mInputTextView.setMaxLines(mMaxLines);
        }

        if (mFilters != null)
        {
            mInputTextView.setFilters(mFilters);
        }

        if (clearableTextView != null)
        {
            clearableTextView.setClearMode(mTextClearMode);
        }

        setView(view);

        // A configurator supplied through create(..., configurator) is kept; only a missing one is
        // replaced with the default.
        if (getDialogConfigurator() == null)
        {
            setDialogConfigurator(new DefaultTextInputDialogConfigurator());
        }

        super.onCreate(savedInstanceState);
        // Runs last, after the view has been filled in and super.onCreate has returned.
        getDialogConfigurator().onCreate(this);
    }

    public String getText()
    {
        // Before onCreate this returns the stored initial text (possibly null); afterwards it
        // returns the live contents of the input, never null.
        return mInputTextView == null ? mText : mInputTextView.getText().toString();
    }

    @Override
    protected TextInputDialogConfigurator getDialogConfigurator()
    {
        // Any configurator set on this dialog must implement TextInputDialogConfigurator, or this
        // cast throws ClassCastException.
        return (TextInputDialogConfigurator) super.getDialogConfigurator();
    }

    /**
     * Like the other setters, this stores the value, pushes it to the view only if the view
     * exists, and returns this so calls can be chained.
     */
    public JSATextInputDialog setImeOptions(int imeOptions)
    {
        if (imeOptions != mImeOptions)
        {
            mImeOptions = imeOptions;
            if (mInputTextView != null)
            {
                mInputTextView.setImeOptions(imeOptions);
            }
        }

        return this;
    }

    public JSATextInputDialog setInputType(int inputType)
    {
        if (inputType != mInputType)
        {
            mInputType = inputType;
            if (mInputTextView != null)
            {
                mInputTextView.setInputType(inputType);
            }
        }

        return this;
    }

    public JSATextInputDialog setHint(String hint)
    {
        if (!JSAObjectUtil.equals(hint, mHint))
        {
            mHint = hint;
            if (mInputTextView != null)
            {
                mInputTextView.setHint(hint);
            }
        }

        return this;
    }

    public JSATextInputDialog setText(String text)
    {
        if (!JSAObjectUtil.equals(text, mText))
        {
            mText = text;
            if (mInputTextView != null)
            {
                mInputTextView.setText(text);
            }
        }

        return this;
    }

    public JSATextInputDialog setSingleLine(boolean value)
    {
        if (value != mSingleLine)
        {
            mSingleLine = value;
            if (mInputTextView != null)
            {
                mInputTextView.setSingleLine(value);
            }
        }

        return this;
    }

    /**
     * Only stores the flag; the positive button reflects it the next time updateDialogView runs,
     * on a text change or in the configurator's onCreate.
     */
    public JSATextInputDialog setEmptyStringPermitted(boolean value)
    {
        if (value != mEmptyStringPermitted)
        {
            mEmptyStringPermitted = value;
        }

        return this;
    }

    public JSATextInputDialog setMaxLines(int value)
    {
        if (value != mMaxLines)
        {
            mMaxLines = value;
            if (mInputTextView != null)
            {
                mInputTextView.setMaxLines(value);
            }
        }

        return this;
    }

    public JSATextInputDialog setFilters(InputFilter[] value)
    {
        // Compares array references, so passing the same array again after changing its contents
        // does not re-apply it.
        if (value != mFilters)
        {
            mFilters = value;
            if (mInputTextView != null)
            {
                mInputTextView.setFilters(value);
            }
        }

        return this;
    }

    public JSATextInputDialog setMaxLength(int length)
    {
        // Replaces the whole filter array: after setFilters with two filters, setMaxLength(20)
        // leaves only the length filter.
        return setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    public JSATextInputDialog setClearMode(int mode)
    {
        if (mode != mTextClearMode)
        {
            mTextClearMode = mode;
            // Only clearable inputs support a clear mode; for a plain EditText the mode is stored
            // but has no effect.
            if (mInputTextView instanceof JSAClearableEditText)
            {
                JSAClearableEditText clearableTextView = (JSAClearableEditText) mInputTextView;
                clearableTextView.setClearMode(mode);
            }
        }

        return this;
    }

    @Override
    public JSATextInputDialog addButtonClickHandler(JSAOnEventListener<JSADialog.DialogEvent> handler)
    {
        // Narrows the return type so chained calls keep the JSATextInputDialog setters.
        return (JSATextInputDialog) super.addButtonClickHandler(handler);
    }

    /**
     * Keeps its settings in the fragment arguments, which survive fragment recreation, and
     * rebuilds the dialog from them each time.
     */
    public static class DialogFragment extends JSADialog.DialogFragment
    {
        private static final String TITLE = "title";
        private static final String INPUT_TYPE = "input_type";
        private static final String IME_OPTIONS = "ime_options";
        private static final String TEXT = "text";
        private static final String HINT = "hint";
        private static final String DIALOG_CONFIGURATOR = "dialog_configurator";

        public static DialogFragment create(String title)
        {
            // The cast picks the String overload over create(String, TextInputDialogConfigurator);
            // the chain fills in null text and hint and 0 for input type and IME options.
            return create(title, (String) null);
        }

        public static DialogFragment create(String title, String text)
        {
            return create(title, text, null);
        }

        public static DialogFragment create(String title, String text, String hint)
        {
            return create(title, text, hint, 0);
        }

        public static DialogFragment create(String title, String text, String hint, int inputType)
        {
            return create(title, text, hint, inputType, 0);
        }

        public static DialogFragment create(String title, String text, String hint, int inputType, int imeOptions)
        {
            Bundle arguments = new Bundle();
            arguments.putString(TITLE, title);
            arguments.putString(TEXT, text);
            arguments.putString(HINT, hint);
            arguments.putInt(INPUT_TYPE, inputType);
            arguments.putInt(IME_OPTIONS, imeOptions);
            DialogFragment fragment = new DialogFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        /**
         * The configurator goes into the Bundle with putSerializable, so DialogConfigurator must
         * be Serializable for this to compile.
         */
        public static DialogFragment create(String title, TextInputDialogConfigurator dialogConfigurator)
        {
            Bundle arguments = new Bundle();
            arguments.putString(TITLE, title);
            arguments.putSerializable(DIALOG_CONFIGURATOR, dialogConfigurator);
            DialogFragment fragment = new DialogFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public JSADialog onCreateDialogInternal(Bundle savedInstanceState)
        {
            Bundle arguments = getArguments();
            String title = arguments.getString(TITLE);
            String text = arguments.getString(TEXT);
            String hint = arguments.getString(HINT);
            // The default of 0 covers the configurator path, which stores no INPUT_TYPE or
            // IME_OPTIONS; onCreate then treats 0 as not set.
            int inputType = arguments.getInt(INPUT_TYPE, 0);
            int imeOptions = arguments.getInt(IME_OPTIONS, 0);
            TextInputDialogConfigurator configurator = (TextInputDialogConfigurator) arguments.getSerializable(DIALOG_CONFIGURATOR);
            // When a configurator is present, TEXT and HINT are ignored; that path never stores
            // them anyway.
            return configurator != null
                    ? JSATextInputDialog.create(getActivity(), title, configurator)
                    : JSATextInputDialog.create(getActivity(), title, text, hint, inputType, imeOptions);
        }

        @Override
        public JSATextInputDialog getDialog()
        {
            // The cast holds because onCreateDialogInternal always builds a JSATextInputDialog.
            return (JSATextInputDialog) super.getDialog();
        }
    }

    public interface TextInputDialogConfigurator extends DialogConfigurator
    {
        /**
         * Called at the end of JSATextInputDialog.onCreate, after the input view exists.
         */
        void onCreate(JSATextInputDialog dialog);
    }

    public static class DefaultTextInputDialogConfigurator extends DecisionDialogConfigurator implements TextInputDialogConfigurator
    {
        private static final long serialVersionUID = -145428351711271871L;

        public DefaultTextInputDialogConfigurator()
        {
        }

        /**
         * Stores the button labels in fields inherited from DecisionDialogConfigurator.
         */
        public DefaultTextInputDialogConfigurator(String positiveButtonText, String negativeButtonText)
        {
            mPositiveButtonText = positiveButtonText;
            mNegativeButtonText = negativeButtonText;
        }

        @Override
        public void configure(final JSADialog dialog)
        {
            // Uses mInputTextView directly, so it must run after onCreate has inflated the view;
            // earlier it would throw NullPointerException.
            final JSATextInputDialog textInputDialog = (JSATextInputDialog) dialog;

            textInputDialog.mInputTextView.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Clicks the positive button only while it is enabled, so the keyboard follows
                    // the same empty-input rule. Go is consumed even when the button is disabled;
                    // other actions return false and keep their default handling.
                    if (actionId == EditorInfo.IME_ACTION_GO)
                    {
                        Button button = textInputDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (button != null && button.isEnabled())
                        {
                            button.performClick();
                        }
                        return true;
                    }

                    return false;
                }
            });

            textInputDialog.mInputTextView.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Re-evaluates after every edit: deleting the last character disables the
                    // positive button, and typing one enables it again.
                    updateDialogView(textInputDialog);
                }
            });

            // Sets the initial button state from the current text before the base configurator
            // runs.
            updateDialogView(textInputDialog);
            super.configure(dialog);
        }

        @Override
        public void onCreate(JSATextInputDialog dialog)
        {
            updateDialogView(dialog);
        }

        // Disables the positive button while the input is empty, unless empty text is permitted,
        // and enables it otherwise.
        protected void updateDialogView(JSATextInputDialog dialog)
        {
            // getButton can return null before the dialog's buttons exist, and then nothing is
            // changed.
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null)
            {
                // With mEmptyStringPermitted false, text "" gives false (disabled) and "a" gives
                // true; with it true, the button stays enabled even for "".
                button.setEnabled(dialog.mEmptyStringPermitted || dialog.mInputTextView.getText().toString().length() != 0);
            }
        }
    }
}
