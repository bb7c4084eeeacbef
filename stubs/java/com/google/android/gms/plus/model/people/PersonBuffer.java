// Stands in for Google Play services' PersonBuffer: the people that a load returned.
package com.google.android.gms.plus.model.people;

import java.util.List;

public class PersonBuffer {
    private List<Person> mPeople;

    public PersonBuffer(List<Person> people) {
        mPeople = people;
    }

    public Person get(int position) {
        return mPeople.get(position);
    }

    // Releases the people; the buffer is empty afterwards.
    public void close() {
        mPeople = java.util.Collections.emptyList();
    }
}
