/*
 * Builds ACTION_SEND intents aimed at one chosen component to share file links or a referral link.
 * Each public send method builds a subject from stored profile preferences. It uses an HTML body,
 * filled from an asset template, when the target package can receive text/html and is not in the
 * isBoxApp list. Otherwise it falls back to plain text. If no activity handles the intent, a toast
 * is shown instead.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.Html;

import com.dordero.android.idriveonline.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.ListIterator;

public class ShareHelper {

    /**
     * The plain-text body is just the link padded with one space on each side.
     */
    private static String formatShareText(Context ctx, String link) {
        String shareText = " " + link + " ";
        return shareText;
    }

    private static String formatReferText(Context ctx, String link) {
        String shareText = " \n " + link + " \n ";
        return shareText;
    }

    /**
     * Entries are read as pairs and only the odd indices are taken as links. For example,
     * ["a","L1","b","L2"] gives " L1  L2 ".
     */
    private static String formatMultiShareText(Context ctx, String[] rstrings) {
        StringBuilder sbShareText = new StringBuilder();
        for (int i = 1; i < rstrings.length; i = i + 2) {
            sbShareText.append(" " + rstrings[i].toString() + " ");
        }
        return sbShareText.toString();
    }

    /**
     * String.replace swaps every literal occurrence of each placeholder. If the asset cannot be
     * read, the result is an empty string.
     */
    private static String buildShareHtml(Context ctx, String link) {
        String htmlTextVal = readAssetText("reshare.html", ctx);
        StringBuilder html = new StringBuilder();
        html.append(htmlTextVal);
        String shareHtml = html.toString()
                .replace("$USERNAME$", getUsername(ctx))
                .replace("$filelink$", link)
                .replace("$file0$", link);
        return shareHtml;
    }

    /**
     * The username parameter fills $USERNAME$. sendReferLink passes the first name, or the
     * username if the first name is empty.
     */
    private static String buildReferHtml(Context ctx, String username, String link) {
        String htmlTextVal = readAssetText("refer1.html", ctx);
        StringBuilder html = new StringBuilder();
        html.append(htmlTextVal);
        String referHtml = html.toString().replace("$USERNAME$", username)
                .replace("$RLINK$", link)
                .replace("$referlink$", link);
        return referHtml;
    }

    /**
     * Only rstrings[1] is inserted into the template, so rstrings needs at least two entries, and
     * further links appear only in the plain-text body.
     */
    private static String buildMultiShareHtml(Context ctx, String[] rstrings) {
        StringBuilder sbShareText = new StringBuilder();
        String htmlTextval = readAssetText("share1.html", ctx);
        sbShareText.append(htmlTextval);
        String referHtml = sbShareText
                .toString()
                .replace("$USERNAME$", getUsername(ctx))
                .replace("$filelink$", rstrings[1])
                .replace("$file0$", rstrings[1]);
        return referHtml;
    }

    private static String getUsername(Context ctx) {
        SharedPreferences settings = AppPrefs.getPreferences();
        String username = settings.getString("username", "");
        return username;
    }

    /**
     * A null ctx makes the call do nothing.
     */
    public static void sendShareLink(ComponentName cn, Context ctx, String link) {
        if (ctx != null) {
            SharedPreferences settings = AppPrefs.getPreferences();
            String fname = settings.getString("firstname", "");
            String lname = settings.getString("lastname", "");
            // Create the share intent
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setComponent(cn);

            // Set the subject header
            String subjText = "";
            // Both names must be empty for the username to be used. For example, first name "Ann"
            // with an empty last name gives "Ann  " followed by the subject string, with two
            // spaces.
            if (fname.equalsIgnoreCase("") && lname.equalsIgnoreCase("")) {
                subjText = settings.getString("username", "") + " "
                        + ctx.getResources().getString(R.string.MAIL_SUBJECT_FOR_SHARE);
            } else {
                subjText = fname + " " + lname + " "
                        + ctx.getResources().getString(R.string.MAIL_SUBJECT_FOR_SHARE);
            }
            share.putExtra(Intent.EXTRA_SUBJECT, subjText);
            // HTML body for targets that accept text/html, plain text otherwise
            if (isHandledByPackage(cn, ctx) && !isBoxApp(cn)) {
                // Html.fromHtml turns the filled template into styled text, so the extra carries a
                // Spanned rather than the raw markup.
                share.setType("text/html");
                share.putExtra(Intent.EXTRA_TEXT,
                        Html.fromHtml(buildShareHtml(ctx, link)));

            } else {
                share.setType("text/*");
                share.putExtra(Intent.EXTRA_TEXT, formatShareText(ctx, link));

            }
            try {
                // This method sets FLAG_ACTIVITY_CLEAR_TASK, whereas the refer and multi-file
                // methods set FLAG_ACTIVITY_NEW_TASK.
                share.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ctx.startActivity(share);
            } catch (ActivityNotFoundException e) {
                AppUtils.showToast2(ctx, ctx.getResources().getString(R.string.NO_EMAIL_CLIENTS_INSTALLED));
                return;
            }
        }
    }

    /**
     * Unlike the share methods, there is no null check on ctx here.
     */
    public static void sendReferLink(ComponentName cn, Context ctx, String link) {

        SharedPreferences settings = AppPrefs.getPreferences();
        String fname = settings.getString("firstname", "");
        if (fname.equals("")) {
            fname = settings.getString("username", "");
        }
        // Create the share intent
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setComponent(cn);

        // Set the subject header
        String subjText = fname + " "
                + ctx.getResources().getString(R.string.MAIL_SUBJECT_FOR_REFER);

        share.putExtra(Intent.EXTRA_SUBJECT, subjText);
        // Uses the same HTML-or-plain-text rule as sendShareLink.
        if (isHandledByPackage(cn, ctx) && !isBoxApp(cn)) {
            share.setType("text/html");
            share.putExtra(Intent.EXTRA_TEXT,
                    Html.fromHtml(buildReferHtml(ctx, fname, link))
            );

        } else {
            share.setType("text/*");
            share.putExtra(Intent.EXTRA_TEXT,
                    formatReferText(ctx, link));

        }
        try {
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(share);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast2(ctx, ctx.getResources().getString(R.string.NO_EMAIL_CLIENTS_INSTALLED));
        }

    }

    /**
     * rstrings holds pairs in which the odd indices are links, as formatMultiShareText expects.
     */
    public static void sendShareFiles(ComponentName cn, Context ctx, String[] rstrings) {

        if (ctx != null) {
            SharedPreferences settings = AppPrefs.getPreferences();
            String fname = settings.getString("firstname", "");
            String lname = settings.getString("lastname", "");
            // Create the share intent
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setComponent(cn);

            // Set the subject header
            String subjText = "";
            if (fname.equalsIgnoreCase("") && lname.equalsIgnoreCase("")) {
                subjText = settings.getString("username", "") + " "
                        + ctx.getResources().getString(R.string.MAIL_SUBJECT_FOR_SHARE);
            } else {
                subjText = fname + " " + lname + " "
                        + ctx.getResources().getString(R.string.MAIL_SUBJECT_FOR_SHARE);
            }
            share.putExtra(Intent.EXTRA_SUBJECT, subjText);
            // HTML body for targets that accept text/html, plain text otherwise
            if (isHandledByPackage(cn, ctx) && !isBoxApp(cn)) {
                share.setType("text/html");

                share.putExtra(Intent.EXTRA_TEXT,
                        Html.fromHtml(buildMultiShareHtml(ctx, rstrings)));

            } else {
                share.setType("text/*");
                share.putExtra(Intent.EXTRA_TEXT, formatMultiShareText(ctx, rstrings));

            }
            try {
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(share);
            } catch (ActivityNotFoundException e) {
                AppUtils.showToast2(ctx, ctx.getResources().getString(R.string.NO_EMAIL_CLIENTS_INSTALLED));
                return;
            }
        }
    }

    /**
     * Returns whatever text was read before an IOException, which is empty if the open itself
     * failed.
     */
    private static String readAssetText(String filename, Context ctx) {
        InputStream is = null;
        StringBuilder buf = new StringBuilder();
        try {
            is = ctx.getAssets().open(filename);
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String str;
            // readLine drops line terminators, so the lines are joined with no separator.
            // Templates must not rely on newlines.
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }
        }
        return buf.toString();
    }

    /**
     * Matches by package-name prefix, so any package that starts with an entry in boxapps counts.
     */
    private static boolean isBoxApp(ComponentName cn) {
        String[] boxapps = new String[]{"com.box.android"};
        for (String bApp : boxapps) {
            if (cn.getPackageName().startsWith(bApp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queries the package manager on every call and returns true if any activity registered for
     * ACTION_SEND with text/html belongs to the target's package.
     */
    private static boolean isHandledByPackage(ComponentName cn, Context context) {
        String shareContentType = "text/html";
        PackageManager pm = context.getPackageManager();
        Intent shareIntent = new Intent();
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(shareContentType);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(shareIntent, 0);
        ListIterator<ResolveInfo> itResInfos = resolveInfos.listIterator();

        while (itResInfos.hasNext()) {
            ApplicationInfo appInfo = itResInfos.next().activityInfo.applicationInfo;
            if (appInfo.packageName.equals(cn.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
