/*
 * Builds a date and time dialog from five NumberPicker wheels. The constructor fixes the month,
 * hour and minute ranges and links the year and month wheels to updateDays. It ends by calling
 * setSelectedItem with the current time, which sets the year range and the day maximum that the
 * constructor leaves open. setSelectedItem may be called again to preset another moment. The
 * confirm button closes the dialog and reports the wheels to the listener registered with
 * setOnDateTimePickListener.
 */
package com.zaldeto.jclock.picker;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;

import com.zaldeto.jclock.R;

import java.util.Calendar;

/**
 * 日期时间选择: a dialog with year, month, day and hour wheels (and minute in HOUR_MINUTE mode).
 * 确定 hands the picked values to the listener as plain numbers ("2026", "8", "5", "9"); in HOUR
 * mode the minute is always "00".
 */
public class DateTimePicker extends Dialog {
    /**
     * Whole hours: no minute wheel.
     */
    public static final int HOUR = 0;
    public static final int HOUR_MINUTE = 1;

    /**
     * The year wheel reaches this many years past the later of the current and the selected year;
     * with both equal to Y, the range is Y to Y+10.
     */
    private static final int YEARS = 10;

    /**
     * HOUR or HOUR_MINUTE; read on confirm to decide the minute string.
     */
    private int mode;
    private NumberPicker yearPicker, monthPicker, dayPicker, hourPicker, minutePicker;
    private OnYearMonthDayTimePickListener listener;

    public interface OnYearMonthDayTimePickListener {
        void onDateTimePicked(String year, String month, String day, String hour, String minute);
    }

    public DateTimePicker(Activity activity, int mode) {
        super(activity, R.style.myDialoge);
        this.mode = mode;
        View v = getLayoutInflater().inflate(R.layout.view_date_time_picker, null);
        yearPicker = (NumberPicker) v.findViewById(R.id.picker_year);
        monthPicker = (NumberPicker) v.findViewById(R.id.picker_month);
        dayPicker = (NumberPicker) v.findViewById(R.id.picker_day);
        hourPicker = (NumberPicker) v.findViewById(R.id.picker_hour);
        minutePicker = (NumberPicker) v.findViewById(R.id.picker_minute);
        // In HOUR mode the minute wheel is only hidden: setSelectedItem still sets it, but its
        // value is ignored on confirm.
        if (mode == HOUR) {
            v.findViewById(R.id.picker_minute_layout).setVisibility(View.GONE);
        }
        NumberPicker[] pickers = {yearPicker, monthPicker, dayPicker, hourPicker, minutePicker};
        for (NumberPicker picker : pickers) {
            // Values are chosen by scrolling only, no keyboard.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        }
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        dayPicker.setMinValue(1);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        // The days follow the month shown: 28 to 31.
        NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        yearPicker.setOnValueChangedListener(changeListener);
        monthPicker.setOnValueChangedListener(changeListener);

        v.findViewById(R.id.picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        v.findViewById(R.id.picker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes even without a listener, and in that case the pick is dropped.
                dismiss();
                if (listener != null) {
                    // Only the minute is zero-padded: month 8 and minute 5 are reported as "8" and
                    // "05".
                    String minute = DateTimePicker.this.mode == HOUR ? "00" : String.format("%02d", minutePicker.getValue());
                    listener.onDateTimePicked(String.valueOf(yearPicker.getValue()), String.valueOf(monthPicker.getValue()),
                            String.valueOf(dayPicker.getValue()), String.valueOf(hourPicker.getValue()), minute);
                }
            }
        });
        setContentView(v);

        // Must come after the ranges above are set; it also gives the year wheel and the day wheel
        // their bounds for the first time.
        Calendar c = Calendar.getInstance();
        setSelectedItem(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * Month is 1 to 12. Values past the end roll over as on a calendar, so hour 24 is 0 o'clock of
     * the next day.
     */
    public void setSelectedItem(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // clear() above removes the current time's fields, so only the given values count. The
        // lenient Calendar then normalises them, so month 13 day 1 becomes January of the next
        // year.
        c.set(year, month - 1, day, hour, minute);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        int selectedYear = c.get(Calendar.YEAR);
        // The lower bound drops to the selected year when that year is in the past, so a preset
        // earlier year still fits the wheel.
        yearPicker.setMinValue(Math.min(thisYear, selectedYear));
        yearPicker.setMaxValue(Math.max(thisYear, selectedYear) + YEARS);
        yearPicker.setValue(selectedYear);
        monthPicker.setValue(c.get(Calendar.MONTH) + 1);
        // The day maximum must match the selected month before the day is set, or day 31 would not
        // fit a wheel still sized for a shorter month.
        updateDays();
        dayPicker.setValue(c.get(Calendar.DAY_OF_MONTH));
        hourPicker.setValue(c.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(c.get(Calendar.MINUTE));
    }

    public void setOnDateTimePickListener(OnYearMonthDayTimePickListener listener) {
        this.listener = listener;
    }

    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Day 1 keeps the calendar from rolling into the next month, since only the year and month
        // matter here; month 2 of a leap year gives 29.
        c.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }
}
