/*
 * Checks three listener helpers on real widgets. A phone-number TextWatcher regroups digits as
 * they are set and also offers static cleanup and validation. A clear-button handler ties a
 * button's visibility and click to a field's text. An OnCheckedPositionListener reports the
 * checked button's index within its RadioGroup.
 */
package jalnenia.util.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lormelin.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ListenerTest extends AppTestBase {

    @Test
    public void phoneNumbersAreFormattedWhileTyped() {
        EditText field = new EditText(app);
        field.addTextChangedListener(new TextWatcherPhoneNumber());

        // The dash is dropped and the nine digits are regrouped in threes: "712 345 678".
        field.setText("712-345678");
        assertEquals("712 345 678", field.getText().toString());
        // The +420 prefix is kept, and digits beyond nine after it are cut, so "999" disappears.
        field.setText("+420 712345678999");
        assertEquals("+420 712 345 678", field.getText().toString());

        // Spaces and dashes are removed and the leading + is kept.
        assertEquals("+420712345678", TextWatcherPhoneNumber.getPhoneNumber("+420 712-345 678"));
        // A 00 prefix and a star/hash code pass, while eight plain digits fail.
        assertTrue(TextWatcherPhoneNumber.validatePhoneNumber("00420712345678"));
        assertTrue(TextWatcherPhoneNumber.validatePhoneNumber("*712345678#"));
        assertFalse(TextWatcherPhoneNumber.validatePhoneNumber("12345678"));
    }

    @Test
    public void clearButtonShowsWithTextAndEmptiesTheField() {
        EditText field = new EditText(app);
        Button clear = new Button(app);
        // Building the handler hides the button at once, because the field is empty.
        TextFieldClearButtonHandler handler = new TextFieldClearButtonHandler(field, clear);
        assertEquals(View.GONE, clear.getVisibility());

        field.setText("abc");
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Clicking empties the field, and the now empty field hides the button again.
        clear.performClick();
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());

        // Turning hiding off shows the button even though the field is empty.
        handler.hideWhenEmpty(false);
        assertEquals(View.VISIBLE, clear.getVisibility());
    }

    @Test
    public void checkedButtonIsReportedWithItsPosition() {
        RadioGroup group = new RadioGroup(app);
        RadioButton first = new RadioButton(app);
        RadioButton second = new RadioButton(app);
        // Each button gets a generated id, because RadioGroup tracks the checked button by id; the
        // listener adds the position.
        first.setId(View.generateViewId());
        second.setId(View.generateViewId());
        group.addView(first);
        group.addView(second);
        List<Integer> positions = new ArrayList<>();
        group.setOnCheckedChangeListener(new OnCheckedPositionListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId, int checkedPosition) {
                positions.add(checkedPosition);
            }
        });

        second.performClick();
        // Only the latest report is checked, so the result doesn't depend on how many changes one
        // click reports.
        assertEquals(1, (int) positions.get(positions.size() - 1));
        first.performClick();
        assertEquals(0, (int) positions.get(positions.size() - 1));
    }
}
