package com.google.android.gms.plus.model.people;

/** Stand-in for Google Play services' Person: a Google+ profile, of which only the gender is read. */
public interface Person {
    int getGender();

    /** Gender values of a Person. */
    final class Gender {
        public static final int MALE = 0;
        /**
         * Play services also defines Gender.OTHER; this stub does not.
         */
        public static final int FEMALE = 1;

        private Gender() {
        }
    }
}
