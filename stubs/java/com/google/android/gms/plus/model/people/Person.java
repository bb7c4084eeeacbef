// Stands in for Google Play services' Google+ Person: a profile's name and gender.
package com.google.android.gms.plus.model.people;

public interface Person {

    public static final class Gender {
        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;
    }

    String getDisplayName();

    int getGender();
}
