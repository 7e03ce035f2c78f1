package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Google Play services' AppInviteInvitation (no invitation service here): the
 * invitation becomes a plain share intent (subject, message, call to action and deep link as text,
 * the custom image as a stream), which any app on the device that shares text can send.
 */
public final class AppInviteInvitation {
    /** Extra of a result intent that lists the ids of the invitations sent. */
    public static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.INVITATION_IDS";

    private AppInviteInvitation() {
    }

    /** The ids of the invitations sent, from a result intent; empty when there are none. */
    public static String[] getInvitationIds(int resultCode, Intent data) {
        String[] ids = data != null ? data.getStringArrayExtra(EXTRA_INVITATION_IDS) : null;
        return ids != null ? ids : new String[0];
    }

    /** Builds the invitation intent. */
    public static final class IntentBuilder {
        private final String mTitle;
        private String mMessage = "";
        private Uri mDeepLink;
        private Uri mCustomImage;
        private String mCallToActionText;

        public IntentBuilder(String title) {
            mTitle = title;
        }

        public IntentBuilder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            mDeepLink = deepLink;
            return this;
        }

        public IntentBuilder setCustomImage(Uri customImage) {
            mCustomImage = customImage;
            return this;
        }

        public IntentBuilder setCallToActionText(String callToActionText) {
            mCallToActionText = callToActionText;
            return this;
        }

        public Intent build() {
            StringBuilder text = new StringBuilder(mMessage);
            if (mCallToActionText != null) {
                text.append("\n").append(mCallToActionText);
            }
            if (mDeepLink != null) {
                text.append("\n").append(mDeepLink);
            }
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, mTitle)
                    .putExtra(Intent.EXTRA_TEXT, text.toString());
            if (mCustomImage != null) {
                intent.putExtra(Intent.EXTRA_STREAM, mCustomImage);
            }
            return intent;
        }
    }
}
