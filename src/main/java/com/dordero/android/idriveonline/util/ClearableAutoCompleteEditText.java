/*
 * Wraps an AutoCompleteTextView, inflated from its own layout, inside a RelativeLayout and sets it
 * up from the android-namespace attributes given in XML, because those attributes are handed to
 * the wrapper's constructor rather than to the inner field. Most public methods pass straight
 * through to the inner field, while setText delays its write by half a second. Instance state adds
 * one int to the base view state through the nested SavedState, which writes and reads its fields
 * in the same order.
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
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;

public class ClearableAutoCompleteEditText extends RelativeLayout {
    /**
     * Holds the application context rather than the context passed in, so keeping this reference
     * does not hold on to an activity.
     */
    public Context appContext;
    public AutoCompleteTextView editText;
    LayoutInflater inflater = null;
    final LayoutParams wrapContentParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
    final LayoutParams wrapWidthMatchHeightParams = new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    /**
     * Every attribute lookup below matches on this namespace URI; an attribute written without it
     * is not found, and the lookup's default applies.
     */
    String androidNamespace = "http://schemas.android.com/apk/res/android";

    private int savedValue;

    public void setHint(Spanned hint) {
        this.editText.setHint(hint);
    }

    public void setHint(String hint) {
        this.editText.setHint(hint);
    }

    public ClearableAutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context.getApplicationContext();

        // A literal such as maxLength="20" comes back here as 20. When this lookup gives -1, the
        // value is tried again as a resource id and resolved with getInteger. A result of -1 after
        // both lookups means no length filter is added.
        int maxLength = attrs.getAttributeIntValue(androidNamespace, "maxLength",
                -1);
        if (maxLength == -1) {
            maxLength = attrs.getAttributeResourceValue(androidNamespace,
                    "maxLength", maxLength);
            if (maxLength != -1)
                maxLength = getContext().getResources().getInteger(maxLength);
        }
        // Each lookup uses -1 to mean the attribute is absent, and the checks further down test
        // for it before applying a value.
        final int hint = attrs.getAttributeResourceValue(androidNamespace,
                "hint", -1);
        final int imeOptions = attrs.getAttributeIntValue(androidNamespace,
                "imeOptions", -1);

        final int background = attrs.getAttributeResourceValue(androidNamespace,
                "background", -1);

        final int textColor = attrs.getAttributeIntValue(androidNamespace,
                "textColor", -1);

        final boolean password = attrs.getAttributeBooleanValue(
                androidNamespace, "password", false);

        final boolean editable = attrs.getAttributeBooleanValue(
                androidNamespace, "editable", true);
        inflater = (LayoutInflater) context.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's children are added under this RelativeLayout, which
        // is why findViewById on the next line can find the inner field.
        inflater.inflate(R.layout.clearable_edit_autofilltext, this, true);
        editText = (AutoCompleteTextView) findViewById(R.id.id_edittextauto);
        editText.setTypeface(Typeface.DEFAULT);
        // The suggestion list opens after a single typed character, once an adapter has been set
        // through setListToPopuplate.
        editText.setThreshold(1);
        if (!editable) {
            // With a null key listener the keyboard cannot edit the field, but the field still
            // shows its text and still takes clicks.
            editText.setKeyListener(null);
        }
        if (!password) {
            // Password fields keep the input type from the inflated layout. All other fields get
            // plain text with no keyboard suggestions and the email-address variation.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        if (hint != -1)
            editText.setHint(hint);
        if (background != -1)
            editText.setBackgroundResource(background);
        // Without a textColor attribute the text falls back to black.
        if (textColor != -1)
            editText.setTextColor(textColor);
        else
            editText.setTextColor(Color.BLACK);
        if (maxLength != -1) {
            InputFilter.LengthFilter filter = new InputFilter.LengthFilter(
                    maxLength);
            // setFilters replaces the whole filter list, so this length filter is the only one on
            // the field.
            editText.setFilters(new InputFilter[]{filter});
        }
        if (imeOptions == -1) {
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        } else {
            editText.setImeOptions(imeOptions);
        }
        // Turns the cursor on whenever the field is tapped; nothing in this class turns it off
        // again.
        this.editText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                ClearableAutoCompleteEditText.this.editText.setCursorVisible(true);
            }
        });
    }

    public Editable getText() {
        return this.editText.getText();
    }

    public void onRestoreInstanceState(Parcelable state) {
        // State that this class's onSaveInstanceState did not produce, such as a plain base state,
        // goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());
        this.savedValue = ss.savedValue;
    }

    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);
        ss.savedValue = this.savedValue;
        return ss;
    }

    public void setEllipsize(TextUtils.TruncateAt ellipsisMode) {
        this.editText.setEllipsize(ellipsisMode);
    }

    public void setError(CharSequence errorText) {
        this.editText.setError(errorText);
    }

    public void setListToPopuplate(ArrayAdapter<String> adapter) {
        this.editText.setAdapter(adapter);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        this.editText.setOnEditorActionListener(listener);
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        this.editText.setOnFocusChangeListener(onFocusChangeListener);
    }

    /**
     * The write runs 500 ms later on the view's message queue, so getText called straight after
     * this still returns the previous text. Two calls made close together run in the order they
     * were posted, so the later text is the one that stays.
     */
    public void setText(final String textValue) {
        this.editText.postDelayed(new Runnable() {
            public void run() {
                ClearableAutoCompleteEditText.this.editText.setText(textValue);
            }
        }, 500L);
    }

    /**
     * Parcels the base view state followed by one int. The Parcel constructor has to read the
     * fields in the same order that writeToParcel writes them.
     */
    static class SavedState extends View.BaseSavedState {
        /**
         * The framework uses this creator to rebuild SavedState from a parcel when state is
         * restored.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public ClearableAutoCompleteEditText.SavedState createFromParcel(Parcel in) {
                return new ClearableAutoCompleteEditText.SavedState(in);
            }

            public ClearableAutoCompleteEditText.SavedState[] newArray(int size) {
                return new ClearableAutoCompleteEditText.SavedState[size];
            }
        };
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            this.savedValue = in.readInt();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedValue);
        }
    }
}
