/*
 * Combines an EditText and one button inside a RelativeLayout, set up from the android-namespace
 * XML attributes given to the wrapper. For normal fields the button clears the text. A text
 * watcher shows the button only while there is text and tells an OnClearListener, taken from a
 * HomescreenActivity context, whenever the text becomes empty. For password fields the same button
 * instead switches the text between masked and plain, and visibilityMode records which is showing.
 * Child view state is kept inside this view's own SavedState, not in the shared state container.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dordero.android.idriveonline.HomescreenActivity;
import com.dordero.android.idriveonline.R;

public class ClearableEditText extends RelativeLayout {

    public EditText editText;
    public RelativeLayout container;
    public Button clearButton;
    LayoutInflater inflater = null;
    String androidNamespace = "http://schemas.android.com/apk/res/android";
    /**
     * Holds "hidden" or "show" for password fields. The toggle listener reads it to tell a masked
     * field from a plain one, because both states keep the same input type.
     */
    public String visibilityMode = "hidden";

    /**
     * Set once from the password attribute. It chooses the toggle behaviour in the constructor and
     * stops onClear from firing for password fields.
     */
    private boolean isPassword;

    /**
     * Stays null unless the hosting context is a HomescreenActivity; the watcher checks for null
     * before calling it.
     */
    private OnClearListener clearListener = null;

    /**
     * Called each time a non-password field's text becomes empty, whether through the button,
     * setText("") or the user deleting the last character.
     */
    public interface OnClearListener {
        void onClear();
    }

    /**
     * Adds textWatcher to the edittext widget
     */
    public void addTextWatcher(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    /**
     * Setup the click listener for the button
     * <p>
     * Clears the text from the box and notifies the listener for non-password fields
     * </p>
     */
    void setupClearButton() {
        // Setting "" also fires the visibility watcher, which notifies the listener for a
        // non-password field.
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
    }

    /**
     * Any value other than "hidden" (ignoring case) shows the text in clear with the email-address
     * input type. Both paths put the cursor after the last character and swap the button icon to
     * match.
     */
    public void setPasswordMode(String pwdMode) {
        if(pwdMode.equalsIgnoreCase("hidden")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            editText.setSelection(editText.getText().length());
            clearButton.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.hide_password_icon));
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            editText.setSelection(editText.getText().length());
            clearButton.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.show_password_icon));
        }
    }

    /**
     * Removes textWatcher from the edittext widget
     */
    public void removeTextWatcher(TextWatcher textWatcher) {
        editText.removeTextChangedListener(textWatcher);
    }

    /**
     * Decided for the button to be visible we check there is some text in the
     * box
     */
    void addClearVisibilityWatcher() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text shows the button. Empty text makes it INVISIBLE, which keeps
                // its space, unlike the GONE state it starts in.
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                    // For password fields the button is the visibility toggle, so it still hides
                    // when the field is empty, but no clear is reported.
                    if (!isPassword) {
                        if (clearListener != null) {
                            clearListener.onClear();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void setHint(int hint) {
        editText.setHint(hint);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    @SuppressWarnings("all")
    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        //
        // Initialise your custom view and pull out the user defined attributes
        //

        if (context instanceof HomescreenActivity) {
            // The cast throws ClassCastException unless the activity implements OnClearListener.
            clearListener = (OnClearListener) context;
        }

        // A literal maxLength is used as is. When this gives -1, the value is resolved as an
        // integer resource, and -1 after both lookups means no limit.
        int maxLength = attrs.getAttributeIntValue(androidNamespace, "maxLength", -1);
        if (maxLength == -1) {
            maxLength = attrs.getAttributeResourceValue(androidNamespace, "maxLength", maxLength);
            if (maxLength != -1)
                maxLength = getContext().getResources().getInteger(maxLength);
        }

        final int hint = attrs.getAttributeResourceValue(androidNamespace, "hint", -1);
        final int imeOptions = attrs.getAttributeIntValue(androidNamespace, "imeOptions", -1);
        final int background = attrs.getAttributeResourceValue(androidNamespace, "background", -1);
        final int textColor = attrs.getAttributeIntValue(androidNamespace, "textColor", -1);
        isPassword = attrs.getAttributeBooleanValue(androidNamespace, "password", false);
        final boolean editable = attrs.getAttributeBooleanValue(androidNamespace, "editable", true);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's children are placed under this view, so the tag
        // lookups below can find them.
        inflater.inflate(R.layout.clearable_edit_text, this, true);

        // Children are found by tag, so the layout must tag the field "edittext" and the button
        // "button". A missing tag leaves null here, and the next call on it throws.
        editText = (EditText) findViewWithTag("edittext");
        editText.setCursorVisible(true);
        editText.setTypeface(Typeface.DEFAULT);

        container = (RelativeLayout) findViewById(R.id.relative_layout);

        if (!editable) {
            editText.setKeyListener(null);
        }
        // Password fields keep the layout's input type until setPasswordMode sets it further down.
        if (!isPassword) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        if (hint != -1)
            editText.setHint(hint);
        if (background != -1)
            editText.setBackgroundResource(background);
        if (textColor != -1)
            editText.setTextColor(textColor);
        else
            editText.setTextColor(Color.BLACK);

        if (maxLength != -1) {
            InputFilter.LengthFilter filter = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(new InputFilter[]{filter});
        }
        if (imeOptions != -1) {
            editText.setImeOptions(imeOptions);
        } else {
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }

        //
        // Find the button subview and attach our listeners
        //

        clearButton = (Button) findViewWithTag("button");
        // The button stays hidden and takes no space until the first text change, when the watcher
        // sets it to VISIBLE or INVISIBLE.
        clearButton.setVisibility(View.GONE);

        // Installs the clear action first. For password fields the listener set below replaces it,
        // because a view keeps only one click listener.
        setupClearButton();

        boolean hasPassword = isPassword;
        //
        // Wire up the text change listener
        //

        addClearVisibilityWatcher();
        //
        // Password fields use the button to toggle password visibility
        //

        if (hasPassword) {
            // visibilityMode starts as "hidden", so password fields open masked and show the hide
            // icon.
            setPasswordMode(visibilityMode);
            clearButton.setOnClickListener(new OnClickListener() {
                // Trace from the start: the field has the text-class password type and mode
                // "hidden", so the first tap falls through to the last branch and shows the text
                // with the show icon. The second tap matches the middle branch and masks the text
                // again with the hide icon.
                public void onClick(View v) {
                    // Every branch sets the text-class password type. Whether the text
                    // shows is carried by visibilityMode and the transformation method.
                    if (editText.getInputType() == InputType.TYPE_CLASS_TEXT) {
                        // Reached only when the input type is exactly TYPE_CLASS_TEXT with no
                        // variation, for example after setRawInputType(InputType.TYPE_CLASS_TEXT).
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        editText.setSelection(editText.getText().length());
                        visibilityMode = "hidden";
                    } else if ((editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) && (visibilityMode.equalsIgnoreCase("show"))) {
                        visibilityMode = "hidden";
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        editText.setSelection(editText.getText().length());
                    } else {
                        visibilityMode = "show";
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        editText.setSelection(editText.getText().length());
                        clearButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.show_password_icon));
                        // Returns early because the hide-icon line below belongs only to the two
                        // masking branches.
                        return;
                    }
                    clearButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.hide_password_icon));
                }
            });
        }
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Restores only this view's own entry; the children get theirs from SavedState.viewStates.
        // Each instance inflates the same layout, so its children share ids with the children of
        // other instances, and keeping them out of the shared container stops two instances on one
        // screen from overwriting each other.
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Freezes only this view, which keeps the children out of the shared container keyed by
        // view id.
        dispatchFreezeSelfOnly(container);
    }

    public Editable getText() {
        return editText.getText();
    }

    @Override
    public void onRestoreInstanceState(Parcelable baseState) {
        //start restore...
        if (!(baseState instanceof SavedState)) {
            super.onRestoreInstanceState(baseState);
            return;
        }

        SavedState savedState = (SavedState) baseState;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Each child restores from the private array that onSaveInstanceState filled, using the
        // same child loop.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).restoreHierarchyState(savedState.viewStates);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Capturing our view states to persist them in our savedState.
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(parcelable);

        // A fresh array is made on every save. Children add entries keyed by their own ids, so
        // those ids only need to be unique within this view.
        savedState.viewStates = new SparseArray();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).saveHierarchyState(savedState.viewStates);
        }

        return savedState;
    }

    public void setEllipsize(TextUtils.TruncateAt ellipsisMode) {
        editText.setEllipsize(ellipsisMode);
    }

    public void setError(CharSequence errorText) {
        editText.setError(errorText);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        editText.setOnFocusChangeListener(onFocusChangeListener);
    }

    /**
     * Unlike setInputType, this does not change how the text is displayed. An exact
     * TYPE_CLASS_TEXT value here sends the next password tap into its first branch.
     */
    public void setRawInputType(int type) {
        editText.setRawInputType(type);
    }

    public void setText(String text) {
        // Takes effect at once, unlike the delayed setText of the auto-complete field. An empty
        // string also sends the clear notification for non-password fields.
        editText.setText(text);
    }

    /**
     * Persist our text view states
     */
    static class SavedState extends BaseSavedState {
        /**
         * The ClassLoaderCreator form receives a class loader, which readSparseArray needs to
         * rebuild the child Parcelables. The plain form passes null.
         */
        public static final ClassLoaderCreator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return createFromParcel(in, null);
            }

            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new ClearableEditText.SavedState(in, loader);
            }

            public SavedState[] newArray(int size) {
                return new ClearableEditText.SavedState[size];
            }
        };
        /**
         * Null until onSaveInstanceState fills it or a parcel is read into it.
         */
        SparseArray viewStates;

        private SavedState(Parcel in, ClassLoader loader) {
            super(in);
            this.viewStates = in.readSparseArray(loader);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The write order, base state and then the array, matches the read order in the Parcel
         * constructor.
         */
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSparseArray(this.viewStates);
        }
    }
}
