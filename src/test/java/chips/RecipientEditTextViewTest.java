package chips;

import static org.junit.Assert.assertEquals;

import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The collaborator screen sends the addresses the recipient field accepted (at most five) and
 * warns about rejected ones: the field sorts its text into valid and invalid addresses and reports
 * an address over the maximum when it is left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecipientEditTextViewTest {

    private RecipientEditTextView field() {
        RecipientEditTextView view = new RecipientEditTextView(RuntimeEnvironment.getApplication());
        view.setTokenizer(new Rfc822Tokenizer());
        return view;
    }

    @Test
    public void addressesAreSortedIntoValidAndInvalid() {
        RecipientEditTextView view = field();
        view.setText("ann@example.com, not-an-address, bob@example.org");
        assertEquals(Arrays.asList("ann@example.com", "bob@example.org"), RecipientEditTextView.chipList);
        assertEquals(Arrays.asList("not-an-address"), RecipientEditTextView.invalidChipList);
    }

    @Test
    public void anAddressOverTheMaximumIsReportedWhenTheFieldIsLeft() {
        RecipientEditTextView view = field();
        view.setMaxChips(1);
        final ArrayList<String> reported = new ArrayList<String>();
        view.setChipNotCreatedListener(new RecipientEditTextView.ChipNotCreatedListener() {
            @Override
            public void chipNotCreated(String chipText) {
                reported.add(chipText);
            }
        });
        view.setOnFocusListShrinkRecipients(true);
        view.setText("ann@example.com, bob@example.org");
        view.onFocusChanged(false, 0, null);
        assertEquals(Arrays.asList("bob@example.org"), reported);
        assertEquals(Arrays.asList("ann@example.com"), RecipientEditTextView.chipList);
        assertEquals("ann@example.com", view.getText().toString());
    }
}
