package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Feedback to the developer.
 */
public class FeedbackHelper {

    /**
     * Opens an e-mail composer addressed to email with the given subject.
     */
    public static void showSendEmailView(Context ctx, String email, String subject) {
        // ACTION_SENDTO with a mailto: URI resolves only to apps that handle e-mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Needed because ctx may be the application context, which is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
