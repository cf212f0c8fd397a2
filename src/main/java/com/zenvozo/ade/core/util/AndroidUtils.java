package com.zenvozo.ade.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.zenvozo.ade.core.Result;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.util.file.FileUtils;

import java.io.File;

public final class AndroidUtils {

    /**
     * An intent that opens the address in a browser; an address without a scheme is taken as
     * http. An empty address gives an error.
     */
    public static Result<Intent> openWebsite(String url) {
        if (url == null || url.trim().isEmpty()) {
            return new Result<>(new Message(com.zenvozo.ade.R.string.ade_header_error, com.zenvozo.ade.R.string.ade_msg_wrong_address));
        }
        Uri uri = Uri.parse(url.trim());
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + url.trim());
        }
        return new Result<>(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * An intent for an e-mail client, with an optional attached file. Without recipients it gives
     * an error.
     */
    public static Result<Intent> sendEmail(String[] to, String subject, String text, Uri attachment) {
        if (to == null || to.length == 0) {
            return new Result<>(new Message(com.zenvozo.ade.R.string.ade_header_error, com.zenvozo.ade.R.string.ade_msg_wrong_address));
        }
        Intent intent;
        if (attachment == null) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return new Result<>(intent);
    }

    /**
     * An intent that shares the text.
     */
    public static Intent share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * A chooser that shares the file through the app's FileProvider (authority
     * "&lt;package&gt;.provider").
     */
    public static Intent share(File file, Context context, String title) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(file.getName()));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, title);
    }

    public static CharSequence getColoredString(String text, int color) {
        SpannableString string = new SpannableString(text);
        string.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * The MIME type of a file name by its extension, or any type when it is not known.
     */
    public static String getMimeType(String fileName) {
        String extension = FileUtils.getExtension(fileName);
        String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type == null ? "*/*" : type;
    }
}
