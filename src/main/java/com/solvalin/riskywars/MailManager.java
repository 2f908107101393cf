/*
 * Opens the system chooser to send mail to a single recipient. The plain sendMail uses a mailto:
 * ACTION_SENDTO intent. The attachment overload first writes each JSON-described attachment to a
 * file in the app's external files directory. It then builds an ACTION_SEND_MULTIPLE intent and
 * narrows the offered apps to those whose activity or package name contains "mail". Both overloads
 * return false only when startActivity throws ActivityNotFoundException.
 */
package com.solvalin.riskywars;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailManager {

    private VAActivity mActivity;

    public MailManager(VAActivity activity) {
        mActivity = activity;
    }

    /**
     * Declaration order matters, because the JSON "Type" value is used as an index into values():
     * 0 is binary, 1 is text, 2 is image. An index out of range throws, and the outer catch then
     * ends processing.
     */
    private enum VAAttachmentType
    {
        TypeBinary,
        TypeText,
        TypeImage
    };

    /**
     * Each element needs "Type", "Data" and "Name". Any failure silently ends the loop, and
     * attachments already added stay in the list, so the caller sends whatever was written before
     * the error.
     */
    private void getAttachments(String attachmentJson, ArrayList<Uri> attachmentList,
                                 ArrayList<VAAttachmentType> attachmentTypes)
    {
        VAAttachmentType attachmentType = VAAttachmentType.TypeBinary;

        try
        {
            JSONArray jsonArray = new JSONArray(attachmentJson);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonData = jsonArray.getJSONObject(i);

                int type = jsonData.getInt("Type");
                final VAAttachmentType mailAttachmentType = VAAttachmentType.values()[type];
                String data = jsonData.getString("Data");
                String fileName = jsonData.getString("Name");
                // The name from the JSON is used as given, relative to the external files
                // directory. An existing file with that name is overwritten.
                File file = new File(mActivity.getExternalFilesDir(null), fileName);
                FileOutputStream fOut = new FileOutputStream(file);

                // Keep the last non-binary type, unless an image was already seen
                if (attachmentType != VAAttachmentType.TypeImage) {
                    if (mailAttachmentType != VAAttachmentType.TypeBinary) {
                        attachmentType = mailAttachmentType;
                    }
                }

                try {
                    // Get content: text is stored as UTF-8, everything else is Base64 encoded
                    byte[] bytes;
                    // Invalid Base64 in a binary or image entry throws IllegalArgumentException,
                    // which the outer catch swallows.
                    if (mailAttachmentType == VAAttachmentType.TypeText) {
                        bytes = data.getBytes(StandardCharsets.UTF_8);
                    } else {
                        bytes = Base64.decode(data, Base64.DEFAULT);
                    }

                    fOut.write(bytes);
                    fOut.flush();
                } finally {
                    fOut.close();
                }
                // The file is made readable by everyone and referenced by a file: Uri, so the
                // receiving mail app can read it.
                file.setReadable(true, false);
                final Uri attachment = Uri.fromFile(file);
                attachmentList.add(attachment);
            }
        }
        catch (Exception e)
        {}
    }

    /**
     * Because of the mailto: data, only apps that handle that scheme are offered. CC is given as
     * an array holding one empty string.
     */
    public boolean sendMail(String mailAddress, String subject, String body) {

        FirebaseCrashlyticsManager.logCrashlytics("Send email to " + mailAddress);
        boolean retVal = true;

        String[] mailAddresses = new String[1];
        mailAddresses[0] = mailAddress;

        String[] mailParams = new String[1];
        mailParams[0] = "";

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

        emailIntent.putExtra(Intent.EXTRA_EMAIL, mailAddresses);
        emailIntent.putExtra(Intent.EXTRA_CC, mailParams);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        FirebaseCrashlyticsManager.logCrashlytics("To " + mailAddress + " subject " + subject + " body " + body);

        try {
            mActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            FirebaseCrashlyticsManager.logCrashlytics("Finished sending email...");
        }
        catch (ActivityNotFoundException ex) {
            FirebaseCrashlyticsManager.logException(ex, true);
            FirebaseCrashlyticsManager.logCrashlytics("There is no email client installed." + ex.toString());
            retVal = false;
        }
        return retVal;
    }

    public boolean sendMail(String mailAddress, String subject, String body,
                             String attachmentJson)
    {

        FirebaseCrashlyticsManager.logCrashlytics("Send email");

        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<VAAttachmentType> attachmentTypes = new ArrayList<>();

        getAttachments(attachmentJson, uris, attachmentTypes);

        try
        {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
            share.setType("message/rfc822");

            String[] recipients = {mailAddress};
            share.putExtra(Intent.EXTRA_EMAIL, recipients);
            String[] params = {""};
            share.putExtra(Intent.EXTRA_CC, params);
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, body);
            // The stream extra and the read-permission grant are added only when at least one
            // attachment was written.
            if (!uris.isEmpty()) {
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // Offer only apps that look like mail clients
            List<ResolveInfo> resInfos = mActivity.getPackageManager().queryIntentActivities(share, 0);
            if (!resInfos.isEmpty()) {
                for (ResolveInfo resInfo : resInfos) {

                    FirebaseCrashlyticsManager.logCrashlytics("VA: Found intent (name = " + resInfo.activityInfo.name + ", packageName = " + resInfo.activityInfo.packageName + ")");

                    String resInfoName = resInfo.activityInfo.name.toLowerCase();
                    String packageName = resInfo.activityInfo.packageName.toLowerCase();
                    // The match is a case-insensitive substring test. For example, the package
                    // "org.sample.Mailer" becomes "org.sample.mailer" and matches. Each match gets
                    // a copy of the share intent pinned to its package.
                    if (resInfoName.contains("mail") || packageName.contains("mail")) {
                        Intent intent = new Intent(share);
                        intent.setPackage(resInfo.activityInfo.packageName);
                        targetedShareIntents.add(intent);
                    }
                }
            }

            // With at least one match and an SDK above Lollipop, the matched intents are passed as
            // EXTRA_INITIAL_INTENTS of a chooser wrapped around an empty Intent. Otherwise the
            // chooser lists every handler of the share intent.
            if(targetedShareIntents.size() > 0 && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {

                final Intent intent = new Intent();

                Intent chooserIntent = Intent.createChooser(intent, "Select email app:");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));

                mActivity.startActivity(chooserIntent);
            } else {
                mActivity.startActivity(Intent.createChooser(share, "Select email app:"));
            }

            FirebaseCrashlyticsManager.logCrashlytics("Finished sending email...");
        }
        catch (ActivityNotFoundException ex)
        {
            FirebaseCrashlyticsManager.logCrashlytics("There is no email client installed." + ex.toString());
            FirebaseCrashlyticsManager.logException(ex, true);
            return false;
        }

        return true;
    }
}
