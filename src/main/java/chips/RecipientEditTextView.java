package chips;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.util.Patterns;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import java.util.ArrayList;

/**
 * The app's recipient field (its fork of the "chips" recipient editor): an auto-complete text view
 * whose comma-separated e-mail addresses are sorted, whenever the text changes or the field loses
 * focus, into the valid addresses (chipList, at most maxChips of them) and the rejected ones
 * (invalidChipList). An address beyond the maximum is reported to the ChipNotCreatedListener.
 * The two lists are static, as the share screen reads and clears them.
 */
public class RecipientEditTextView extends AppCompatMultiAutoCompleteTextView {

	public static ArrayList<String> chipList = null;
	public static ArrayList<String> invalidChipList = null;

	private int maxChips = Integer.MAX_VALUE;
	private boolean shrinkOnFocusLoss = false;
	private ChipNotCreatedListener chipNotCreatedListener;

	public interface ChipNotCreatedListener {
		void chipNotCreated(String chipText);
	}

	public RecipientEditTextView(Context context) {
		super(context);
	}

	public RecipientEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecipientEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setMaxChips(int maxChips) {
		this.maxChips = maxChips;
	}

	public void setChipNotCreatedListener(ChipNotCreatedListener listener) {
		this.chipNotCreatedListener = listener;
	}

	/**
	 * When set, leaving the field also drops the addresses over the maximum from the text.
	 */
	public void setOnFocusListShrinkRecipients(boolean shrink) {
		this.shrinkOnFocusLoss = shrink;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		sortAddresses(false);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused) {
			sortAddresses(true);
		}
	}

	/**
	 * Rebuilds both lists from the text. Only when the field is left is the listener told about
	 * addresses beyond the maximum (and, with shrinking, the text cut to the accepted ones).
	 */
	private void sortAddresses(boolean leaving) {
		ArrayList<String> valid = new ArrayList<String>();
		ArrayList<String> invalid = new ArrayList<String>();
		ArrayList<String> overflow = new ArrayList<String>();
		CharSequence text = getText();
		if (text != null) {
			for (Rfc822Token token : Rfc822Tokenizer.tokenize(text)) {
				String address = token.getAddress();
				if (TextUtils.isEmpty(address))
					continue;
				address = address.trim();
				if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
					invalid.add(address);
				} else if (valid.size() >= maxChips && !valid.contains(address)) {
					overflow.add(address);
				} else if (!valid.contains(address)) {
					valid.add(address);
				}
			}
		}
		chipList = valid;
		invalidChipList = invalid;
		if (leaving && !overflow.isEmpty()) {
			if (chipNotCreatedListener != null) {
				chipNotCreatedListener.chipNotCreated(overflow.get(0));
			}
			if (shrinkOnFocusLoss) {
				setText(TextUtils.join(", ", valid));
			}
		}
	}
}
