/*
 * Provides a compound view for picking a phone country code from a fixed list. Both constructors
 * inflate the same layout into this view and fill a Spinner from a list built in code. The
 * spinner's listener stores the chosen entry in a field and mirrors it into a separate text view,
 * and getSelectedCountryCode reads that field.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

public class CountryCodeDropdown extends ConstraintLayout {

    /**
     * Null until the spinner reports a selection and again after onNothingSelected, so callers of
     * getSelectedCountryCode must handle null.
     */
    private CountryCode selectedCountryCode;
    private TextView selectedCountryCodeTextView; // TextView to display the selected country code

    public CountryCodeDropdown(Context context) {
        super(context);
        init();
    }

    public CountryCodeDropdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.country_code_dropdown, this);

        Spinner countryCodeSpinner = findViewById(R.id.country_code_spinner);
        selectedCountryCodeTextView = findViewById(R.id.selected_country_code_text_view); // Initialize the TextView

        List<CountryCode> countryCodeList = new ArrayList<>();
        // Added first so it sits at position 0, which the spinner starts out selecting.
        CountryCode defaultCountryCode = new CountryCode("44", "GB");
        countryCodeList.add(defaultCountryCode);
        countryCodeList.add(new CountryCode("61", "AU"));
        countryCodeList.add(new CountryCode("1", "CA"));
        countryCodeList.add(new CountryCode("49", "DE"));
        countryCodeList.add(new CountryCode("34", "ES"));
        countryCodeList.add(new CountryCode("33", "FR"));
        countryCodeList.add(new CountryCode("91", "IN"));
        countryCodeList.add(new CountryCode("39", "IT"));
        countryCodeList.add(new CountryCode("64", "NZ"));
        countryCodeList.add(new CountryCode("351", "PT"));
        // Codes are not unique: CA and US both use "1", so the two entries differ only by
        // abbreviation.
        countryCodeList.add(new CountryCode("1", "US"));

        // ArrayAdapter shows each item's toString(), so spinner rows read like "44 (GB)", the same
        // text the listener writes into the text view.
        ArrayAdapter<CountryCode> countryCodeAdapter = new ArrayAdapter<>(
                getContext(), android.R.layout.simple_spinner_item, countryCodeList);
        countryCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryCodeSpinner.setAdapter(countryCodeAdapter);

        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedCountryCode = (CountryCode) parent.getItemAtPosition(position);
                selectedCountryCodeTextView.setText(selectedCountryCode.getCode() + " (" + selectedCountryCode.getAbbreviation() + ")");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Only the field is cleared; the text view keeps showing the last chosen code.
                selectedCountryCode = null;
            }
        });
    }

    public CountryCode getSelectedCountryCode() {
        return selectedCountryCode;
    }

    public static class CountryCode {
        private String code;
        private String abbreviation;

        public CountryCode(String code, String abbreviation) {
            this.code = code;
            this.abbreviation = abbreviation;
        }

        public String getCode() {
            return code;
        }

        public String getAbbreviation() {
            return abbreviation;
        }

        @Override
        public String toString() {
            return code + " (" + abbreviation + ")";
        }
    }
}
